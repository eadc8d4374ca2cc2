// Stand-in for Forge RenderGuiOverlayEvent: only what Utopia calls.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Fired around drawing one HUD overlay; canceling Pre skips that overlay. */
public abstract class RenderGuiOverlayEvent extends Event {
    /**
     * Only graphics and overlay are kept; Forge's event also carries the window and the partial
     * tick.
     */
    private final GuiGraphics graphics;
    private final NamedGuiOverlay overlay;

    protected RenderGuiOverlayEvent(GuiGraphics graphics, NamedGuiOverlay overlay) {
        this.graphics = graphics;
        this.overlay = overlay;
    }

    public GuiGraphics getGuiGraphics() { return graphics; }
    public NamedGuiOverlay getOverlay() { return overlay; }

    @Cancelable
    public static class Pre extends RenderGuiOverlayEvent {
        public Pre(GuiGraphics g, NamedGuiOverlay o) { super(g, o); }
    }

    public static class Post extends RenderGuiOverlayEvent {
        public Post(GuiGraphics g, NamedGuiOverlay o) { super(g, o); }
    }
}
