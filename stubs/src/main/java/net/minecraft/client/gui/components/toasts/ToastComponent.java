// Stand-in for Minecraft ToastComponent: only what Utopia calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Keeps the toasts shown: each renders stacked down the top right corner with the time since it
 * appeared, and is dropped once it answers HIDE. New ones can also be taken for printing.
 */
public class ToastComponent {
    private record Shown(Toast toast, long since) {}

    private final Minecraft minecraft;
    private final List<Shown> visible = new ArrayList<>();
    private final List<Toast> fresh = new ArrayList<>();

    public ToastComponent(Minecraft minecraft) { this.minecraft = minecraft; }

    public Minecraft m_94929_() { return minecraft; }

    /**
     * The toast shows at once, with no limit on how many show together, unlike Minecraft, which
     * queues toasts until a slot in its small fixed set of slots is free.
     */
    public synchronized void m_94922_(Toast toast) {
        visible.add(new Shown(toast, System.currentTimeMillis()));
        fresh.add(toast);
    }

    /** Toasts currently shown, oldest first. */
    public synchronized List<Toast> toasts() { return visible.stream().map(Shown::toast).toList(); }

    /** Toasts added since the last call (for a launcher to print once). */
    public synchronized List<Toast> takeNew() {
        List<Toast> out = List.copyOf(fresh);
        fresh.clear();
        return out;
    }

    public synchronized void m_94920_(GuiGraphics g) {
        long now = System.currentTimeMillis();
        int y = 0;
        for (Shown s : List.copyOf(visible)) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(g.m_280182_() - s.toast().m_7828_(), y, 800);
            Toast.Visibility v = s.toast().m_7172_(g, this, now - s.since());
            g.m_280168_().m_85849_();
            if (v == Toast.Visibility.HIDE) visible.remove(s);
            else y += s.toast().m_94899_();
        }
    }
}
