// Stand-in for Minecraft Toast: only what Utopia calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

/** A pop-up in the top right corner that draws itself and says when it is done. */
public interface Toast {
    enum Visibility { SHOW, HIDE }

    Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long timeSinceLastVisible);

    default int m_7828_() { return 160; }

    default int m_94899_() { return 32; }
}
