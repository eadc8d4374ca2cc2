// Stand-in for Minecraft AbstractWidget: only what Utopia calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/** A rectangle on a screen with a label: hover, focus, left clicks, and a tooltip shown while hovered. */
public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    protected int f_93618_;
    protected int f_93619_;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    protected boolean f_93622_;
    private int x;
    private int y;
    private Component message;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        g.place(this, x, y, x + f_93618_, y + f_93619_);
        m_87963_(g, mouseX, mouseY, partialTick);
        Minecraft mc = Minecraft.m_91087_();
        // The tooltip shows only on mouse hover and at once; the game also shows it for a widget
        // focused from the keyboard and can hold it back for a set delay.
        if (tooltip != null && f_93622_ && mc.f_91080_ != null) mc.f_91080_.m_257959_(tooltip.lines(mc.f_91062_));
    }

    protected abstract void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    public int m_252754_() { return x; }
    public int m_252907_() { return y; }
    public void m_252865_(int x) { this.x = x; }
    public void m_253211_(int y) { this.y = y; }
    public void m_264152_(int x, int y) { this.x = x; this.y = y; }
    public int m_5711_() { return f_93618_; }
    public int m_93694_() { return f_93619_; }

    public Component m_6035_() { return message; }
    public void m_93666_(Component message) { this.message = message; }
    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }

    @Override public boolean m_93696_() { return focused; }
    @Override public void m_93692_(boolean focused) { this.focused = focused; }
    public boolean m_198029_() { return f_93622_ || focused; }

    private boolean inside(double mx, double my) {
        return f_93623_ && f_93624_ && mx >= x && my >= y && mx < x + f_93618_ && my < y + f_93619_;
    }

    @Override
    public boolean m_5953_(double mx, double my) { return inside(mx, my); }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (button != 0 || !inside(mx, my)) return false;
        m_7435_(Minecraft.m_91087_().m_91106_());
        m_5716_(mx, my);
        return true;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (button != 0) return false;
        m_7691_(mx, my);
        return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (button != 0) return false;
        m_7212_(mx, my, dx, dy);
        return true;
    }

    public void m_5716_(double mx, double my) {}
    public void m_7691_(double mx, double my) {}
    protected void m_7212_(double mx, double my, double dx, double dy) {}

    /** The click sound goes to the sound manager's log. */
    public void m_7435_(SoundManager sounds) { sounds.played().add("ui.button.click"); }

    protected abstract void m_168797_(NarrationElementOutput output);

    protected void m_168802_(NarrationElementOutput output) { output.m_169146_(NarratedElementType.TITLE, message); }

    @Override
    public String toString() {
        String label = message == null ? "" : message.getString();
        if (label.isEmpty() && tooltip != null) label = tooltip.message().getString();
        return getClass().getSimpleName() + "[" + label + "]" + (f_93623_ ? "" : " (inactive)")
                + (f_93624_ ? "" : " (hidden)");
    }
}
