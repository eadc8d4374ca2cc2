// Stand-in for Forge RenderLevelStageEvent: only what Utopia calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;

/** Fired at each stage of drawing the world (the stand-in draws no world; a launcher may fire it). */
public class RenderLevelStageEvent extends Event {
    public static final class Stage {
        /**
         * This is the only stage defined here; Forge defines a stage for each pass of drawing the
         * world.
         */
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage();

        private Stage() {}
    }

    private final Stage stage;
    private final PoseStack poseStack;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.camera = camera;
    }

    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public Camera getCamera() { return camera; }
}
