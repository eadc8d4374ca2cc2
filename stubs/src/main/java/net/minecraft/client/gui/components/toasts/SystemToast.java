// Stand-in for Minecraft SystemToast: only what Utopia calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A title and a message, shown for five seconds; a new one of the same id replaces the shown one's text. */
public class SystemToast implements Toast {
    public enum SystemToastIds { TUTORIAL_HINT }

    private final SystemToastIds id;
    private Component title;
    private Component message;
    private boolean restart;

    public SystemToast(SystemToastIds id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void m_94869_(ToastComponent toasts, SystemToastIds id, Component title, Component message) {
        for (Toast t : toasts.toasts()) {
            if (t instanceof SystemToast s && s.id == id) {
                s.title = title;
                s.message = message;
                s.restart = true;
                return;
            }
        }
        toasts.m_94922_(new SystemToast(id, title, message));
    }

    private long shownFrom;

    @Override
    public Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long time) {
        if (restart) { shownFrom = time; restart = false; }
        // A flat fill stands in for the background texture that Minecraft draws behind a system
        // toast.
        g.m_280509_(0, 0, m_7828_(), m_94899_(), 0xFF202020);
        g.m_280614_(toasts.m_94929_().f_91062_, title, 18, 7, 0xFFFFFF00, false);
        if (message != null) g.m_280614_(toasts.m_94929_().f_91062_, message, 18, 18, 0xFFFFFFFF, false);
        return time - shownFrom < 5000L ? Visibility.SHOW : Visibility.HIDE;
    }
}
