// Stand-in for Forge VanillaGuiOverlay: only what Utopia calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** The game's own HUD parts; the stand-in draws nothing for them, but their events fire. */
public enum VanillaGuiOverlay {
    /**
     * Only the player list entry exists here; Forge lists every part of the game's HUD.
     */
    PLAYER_LIST("player_list");

    private final NamedGuiOverlay overlay;

    VanillaGuiOverlay(String id) {
        this.overlay = new NamedGuiOverlay(new ResourceLocation("minecraft", id), (gui, g, pt, w, h) -> {});
    }

    public ResourceLocation id() { return overlay.id(); }
    public NamedGuiOverlay type() { return overlay; }
}
