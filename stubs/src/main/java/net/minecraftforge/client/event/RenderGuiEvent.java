// Stand-in for Forge RenderGuiEvent: only what Utopia calls.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Fired around drawing the whole in-game HUD. */
public abstract class RenderGuiEvent extends Event {
    /**
     * Only the graphics are kept; Forge's event also carries the window and the partial tick.
     */
    private final GuiGraphics graphics;

    protected RenderGuiEvent(GuiGraphics graphics) { this.graphics = graphics; }

    public GuiGraphics getGuiGraphics() { return graphics; }

    @Cancelable
    public static class Pre extends RenderGuiEvent {
        public Pre(GuiGraphics g) { super(g); }
    }

    public static class Post extends RenderGuiEvent {
        public Post(GuiGraphics g) { super(g); }
    }
}
