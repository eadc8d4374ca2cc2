// Stand-in for Forge RegisterGuiOverlaysEvent: only what Utopia calls.
package net.minecraftforge.client.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

/** Mod bus, client setup: overlays registered here are drawn on the HUD after the game's own. */
public class RegisterGuiOverlaysEvent extends Event {
    private final String modId;

    public RegisterGuiOverlaysEvent(String modId) { this.modId = modId; }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        // Registering the same id twice adds it twice in this stub; Forge rejects an overlay id
        // that is already registered.
        GuiOverlayManager.add(new NamedGuiOverlay(new ResourceLocation(modId, id), overlay));
    }
}
