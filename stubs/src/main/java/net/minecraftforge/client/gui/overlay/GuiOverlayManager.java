// Stand-in for Forge GuiOverlayManager: only what Utopia calls.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

/** The HUD overlays in drawing order: the game's, then those registered above all. */
public final class GuiOverlayManager {
    private static final List<NamedGuiOverlay> OVERLAYS = new ArrayList<>();

    static {
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) OVERLAYS.add(v.type());
    }

    private GuiOverlayManager() {}

    public static synchronized List<NamedGuiOverlay> getOverlays() { return List.copyOf(OVERLAYS); }

    /**
     * Overlays can be added at any time in this stub; Forge builds its list once from the
     * registration event.
     */
    public static synchronized void add(NamedGuiOverlay overlay) { OVERLAYS.add(overlay); }
}
