/*
 * Draws a tablet held between a player's hands as an extra layer on every client player renderer.
 * addLayers attaches a separate instance to each player renderer, and each instance builds the
 * mesh once and keeps the parts it needs. Each render call reads the tablet progress and both hand
 * positions from TabletPoses. It places the tablet midway between the hands, tilts it and scales
 * it by that progress. It then draws the coloured parts and two textured quads, a logo on the back
 * and a home button on the front, all inside one pushed pose.
 */
package kr.zallenex.mod.client.tablet;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Subscribed on the mod event bus and on the client only, so addLayers runs once renderers exist
 * and never on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TabletLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Every model part is drawn with this texture, so each part's look comes entirely from the
     * colour passed when it is drawn.
     */
    private static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/misc/white.png");
    private static final ResourceLocation LOGO = new ResourceLocation("utopia", "textures/tablet/logo.png");
    private static final ResourceLocation HOME_BUTTON = new ResourceLocation("utopia", "textures/tablet/home_button.png");
    /**
     * Built once and shared by every instance, since the tilt never changes between frames.
     */
    private static final Quaternionf TILT = Axis.f_252529_.m_252977_(18.0F);

    private final ModelPart body;
    private final ModelPart rim;
    private final ModelPart bezel;
    private final ModelPart glass;
    private final ModelPart display;
    private final ModelPart dock;
    private final ModelPart warmIcons;
    private final ModelPart coolIcons;
    private final ModelPart lightIcons;
    /**
     * Scratch vectors that TabletPoses fills on each render call, reused so drawing a frame
     * creates no new vectors.
     */
    private final Vector3f rightHand = new Vector3f();
    private final Vector3f leftHand = new Vector3f();

    /**
     * The part names looked up here must match the names given in makeModel exactly.
     */
    private TabletLayer(PlayerRenderer renderer) {
        super(renderer);
        ModelPart root = makeModel();
        this.body = root.m_171324_("body");
        this.rim = root.m_171324_("rim");
        this.bezel = root.m_171324_("bezel");
        this.glass = root.m_171324_("glass");
        this.display = root.m_171324_("display");
        this.dock = root.m_171324_("dock");
        this.warmIcons = root.m_171324_("warm_icons");
        this.coolIcons = root.m_171324_("cool_icons");
        this.lightIcons = root.m_171324_("light_icons");
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Only renderers that are PlayerRenderer instances get a layer, and each gets its own
        // TabletLayer with its own copy of the model.
        for (String skin : event.getSkins()) {
            EntityRenderer<? extends Player> candidate = event.getPlayerSkin(skin);
            if (candidate instanceof PlayerRenderer renderer) {
                renderer.m_115326_(new TabletLayer(renderer));
            }
        }
    }

    /**
     * Sizes are in pixel units (16 per block). The depth layers stack from back to front: body
     * from -0.38 to 0.28, rim up to 0.49, bezel up to 0.46, glass up to 0.34, display up to 0.35,
     * then dock and icons up to 0.36, so no two visible faces share a depth.
     */
    private static ModelPart makeModel() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171481_(-5.0F, -3.5F, -0.38F, 10.0F, 7.0F, 0.66F), PartPose.f_171404_);
        root.m_171599_("rim", CubeListBuilder.m_171558_()
                .m_171481_(-5.0F, -3.5F, 0.28F, 0.16F, 7.0F, 0.21F)
                .m_171481_(4.84F, -3.5F, 0.28F, 0.16F, 7.0F, 0.21F)
                .m_171481_(-4.84F, -3.5F, 0.28F, 9.68F, 0.16F, 0.21F)
                .m_171481_(-4.84F, 3.34F, 0.28F, 9.68F, 0.16F, 0.21F), PartPose.f_171404_);
        // The left bezel strip (0.94 wide) is wider than the right one (0.64) to leave room for
        // the home button quad, which spans x -4.77 to -4.03.
        root.m_171599_("bezel", CubeListBuilder.m_171558_()
                .m_171481_(-4.84F, -3.34F, 0.28F, 0.94F, 6.68F, 0.18F)
                .m_171481_(4.2F, -3.34F, 0.28F, 0.64F, 6.68F, 0.18F)
                .m_171481_(-3.9F, -3.34F, 0.28F, 8.1F, 0.42F, 0.18F)
                .m_171481_(-3.9F, 2.92F, 0.28F, 8.1F, 0.42F, 0.18F), PartPose.f_171404_);
        root.m_171599_("glass", CubeListBuilder.m_171558_().m_171481_(-3.9F, -2.92F, 0.28F, 8.1F, 5.84F, 0.06F), PartPose.f_171404_);
        root.m_171599_("display", CubeListBuilder.m_171558_().m_171481_(-3.83F, -2.85F, 0.34F, 7.96F, 5.7F, 0.01F), PartPose.f_171404_);
        root.m_171599_("dock", CubeListBuilder.m_171558_().m_171481_(-2.4F, 1.97F, 0.35F, 5.1F, 0.61F, 0.01F), PartPose.f_171404_);
        // Icons sit on a grid with a 1.4 step: x from -3.15 to 2.45 and rows at y -2.12, -0.72 and
        // 0.68. They are split into three parts only so each group can get its own colour.
        root.m_171599_("warm_icons", CubeListBuilder.m_171558_()
                .m_171481_(-3.15F, -2.12F, 0.35F, 0.7F, 0.7F, 0.01F)
                .m_171481_(1.05F, -2.12F, 0.35F, 0.7F, 0.7F, 0.01F)
                .m_171481_(-1.75F, -0.72F, 0.35F, 0.7F, 0.7F, 0.01F)
                .m_171481_(2.45F, -0.72F, 0.35F, 0.7F, 0.7F, 0.01F), PartPose.f_171404_);
        root.m_171599_("cool_icons", CubeListBuilder.m_171558_()
                .m_171481_(-1.75F, -2.12F, 0.35F, 0.7F, 0.7F, 0.01F)
                .m_171481_(2.45F, -2.12F, 0.35F, 0.7F, 0.7F, 0.01F)
                .m_171481_(-0.35F, -0.72F, 0.35F, 0.7F, 0.7F, 0.01F)
                .m_171481_(-3.15F, 0.68F, 0.35F, 0.7F, 0.7F, 0.01F), PartPose.f_171404_);
        root.m_171599_("light_icons", CubeListBuilder.m_171558_()
                .m_171481_(-0.35F, -2.12F, 0.35F, 0.7F, 0.7F, 0.01F)
                .m_171481_(-3.15F, -0.72F, 0.35F, 0.7F, 0.7F, 0.01F)
                .m_171481_(1.05F, -0.72F, 0.35F, 0.7F, 0.7F, 0.01F)
                .m_171481_(-1.75F, 0.68F, 0.35F, 0.7F, 0.7F, 0.01F), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
    }

    @Override
    public void m_6494_(PoseStack poses, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Nothing is drawn at zero or negative progress, or when either of the two player checks
        // is true.
        float amount = TabletPoses.progress(player);
        if (amount <= 0.0F || player.m_20145_() || player.m_5833_()) return;
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        TabletPoses.restingRightHand(model, player, rightHand);
        TabletPoses.handPosition(model.f_102812_, leftHand);
        // The midpoint of the two hands, then shifted down and back by one pixel. For example,
        // hands at x -5 and 5 give x 0.
        float x = (rightHand.x + leftHand.x) * 0.5F;
        float y = (rightHand.y + leftHand.y) * 0.5F - 1.0F;
        float z = (rightHand.z + leftHand.z) * 0.5F - 1.0F;

        poses.m_85836_();
        // Hand positions are in pixel units, so dividing by 16 converts them to block units for
        // the pose.
        poses.m_252880_(x / 16.0F, y / 16.0F, z / 16.0F);
        poses.m_252781_(TILT);
        // A uniform scale by progress makes the tablet grow from nothing. At 0.5 it is drawn at
        // half size.
        poses.m_85841_(amount, amount, amount);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(WHITE));
        // Colours are RGBA multipliers on the white texture, so these four numbers alone set each
        // part's shade.
        this.body.m_104306_(poses, consumer, light, OverlayTexture.f_118083_, 0.63F, 0.67F, 0.72F, 1.0F);
        this.rim.m_104306_(poses, consumer, light, OverlayTexture.f_118083_, 0.28F, 0.31F, 0.35F, 1.0F);
        this.bezel.m_104306_(poses, consumer, light, OverlayTexture.f_118083_, 0.055F, 0.063F, 0.075F, 1.0F);
        this.glass.m_104306_(poses, consumer, light, OverlayTexture.f_118083_, 0.014F, 0.019F, 0.026F, 1.0F);
        // Screen contents are drawn only while the screen is on; the glass stays dark when it is
        // off.
        if (TabletPoses.screenOn(player)) {
            this.display.m_104306_(poses, consumer, light, OverlayTexture.f_118083_, 0.09F, 0.2F, 0.33F, 1.0F);
            this.dock.m_104306_(poses, consumer, light, OverlayTexture.f_118083_, 0.36F, 0.47F, 0.55F, 1.0F);
            this.warmIcons.m_104306_(poses, consumer, light, OverlayTexture.f_118083_, 0.90F, 0.57F, 0.27F, 1.0F);
            this.coolIcons.m_104306_(poses, consumer, light, OverlayTexture.f_118083_, 0.20F, 0.70F, 0.69F, 1.0F);
            this.lightIcons.m_104306_(poses, consumer, light, OverlayTexture.f_118083_, 0.79F, 0.84F, 0.87F, 1.0F);
        }
        // Both quads use the current pose, so they follow the same translate, tilt and scale as
        // the model parts.
        drawLogo(poses.m_85850_(), buffers.m_6299_(RenderType.m_110458_(LOGO)), light);
        drawHomeButton(poses.m_85850_(), buffers.m_6299_(RenderType.m_110458_(HOME_BUTTON)), light, TabletPoses.buttonAmount(player));
        poses.m_85849_();
    }

    private static void drawLogo(PoseStack.Pose pose, VertexConsumer consumer, int light) {
        // 33/320 is 0.103125 blocks, about 1.65 pixels, giving a square logo about 3.3 pixels
        // wide.
        float half = 33.0F / 320.0F;
        // Equal to -0.385/16, just behind the body's back face at -0.38, so the logo does not
        // share a depth with it. Its normal points backward.
        float back = -0.0240625F;
        vertex(pose, consumer, -half, -half, back, 0.0F, 0.0F, -1.0F, light);
        // Wound the opposite way from the home button so that the quad faces the back.
        vertex(pose, consumer, -half, half, back, 0.0F, 1.0F, -1.0F, light);
        vertex(pose, consumer, half, half, back, 1.0F, 1.0F, -1.0F, light);
        vertex(pose, consumer, half, -half, back, 1.0F, 0.0F, -1.0F, light);
    }

    private static void drawHomeButton(PoseStack.Pose pose, VertexConsumer consumer, int light, float press) {
        // In pixels the quad spans x -4.77 to -4.03 and y -0.37 to 0.37, inside the left bezel
        // strip. Unpressed, its depth is 0.475; at press 1 it is 0.463, still in front of the
        // bezel face at 0.46.
        float left = -0.298125F;
        float right = -0.251875F;
        float top = -0.023125F;
        float bottom = 0.023125F;
        // The button face sinks slightly while pressed
        float front = (0.475F - press * 0.012F) / 16.0F;
        vertex(pose, consumer, left, top, front, 0.0F, 0.0F, 1.0F, light);
        vertex(pose, consumer, right, top, front, 1.0F, 0.0F, 1.0F, light);
        vertex(pose, consumer, right, bottom, front, 1.0F, 1.0F, 1.0F, light);
        vertex(pose, consumer, left, bottom, front, 0.0F, 1.0F, 1.0F, light);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float z,
            float u, float v, float normalZ, int light) {
        // The position and normal are passed through the pose matrices, and the vertex colour is
        // fixed at opaque white so the texture shows unchanged.
        consumer.m_252986_(pose.m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), 0.0F, 0.0F, normalZ).m_5752_();
    }
}
