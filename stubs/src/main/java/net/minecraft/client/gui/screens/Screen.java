// Stand-in for Minecraft Screen: only what Utopia calls.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * A screen: init(Minecraft, w, h) sizes it and builds its widgets (Forge's Init.Pre/Post around
 * the subclass init), widgets render in the order added, a click goes to the first child under
 * the point and focuses it, keys and typed characters go to the focused child, Escape closes.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_;
    public Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private boolean focusedSelf;
    private List<FormattedCharSequence> deferredTooltip;

    protected Screen(Component title) { this.f_96539_ = title; }

    public Component m_96636_() { return f_96539_; }

    /** Sizes the screen and (re)builds its widgets. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        build();
    }

    private void build() {
        m_169413_();
        m_7522_(null);
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this, this::addEventWidget))) {
            m_7856_();
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::addEventWidget));
        }
    }

    protected void m_7856_() {}

    protected void m_232761_() { build(); }

    private void addEventWidget(GuiEventListener l) {
        if (l instanceof Renderable r) renderables.add(r);
        children.add(l);
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener & NarratableEntry> T m_7787_(T widget) {
        children.add(widget);
        return widget;
    }

    protected void m_169413_() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> m_6702_() { return children; }

    public GuiEventListener m_7222_() { return focused; }

    public void m_7522_(GuiEventListener l) {
        if (focused != null && focused != l) focused.m_93692_(false);
        if (l != null) l.m_93692_(true);
        focused = l;
    }

    protected void m_264313_(GuiEventListener l) { m_7522_(l); }

    @Override public void m_93692_(boolean f) { focusedSelf = f; }
    @Override public boolean m_93696_() { return focusedSelf; }

    public void m_86600_() {}
    public void m_7861_() {}
    public boolean m_7043_() { return true; }
    public boolean m_6913_() { return true; }
    public void m_7379_() { f_96541_.m_91152_(null); }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : List.copyOf(renderables)) r.m_88315_(g, mouseX, mouseY, partialTick);
    }

    public void m_280264_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_88315_(g, mouseX, mouseY, partialTick);
        if (deferredTooltip != null) {
            g.m_280245_(f_96547_, deferredTooltip, mouseX, mouseY);
            deferredTooltip = null;
        }
    }

    /**
     * The dimming gradient is always drawn here, unlike Minecraft, which draws it only with a
     * world loaded and otherwise draws the dirt background.
     */
    public void m_280273_(GuiGraphics g) {
        g.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
    }

    public void m_257959_(List<FormattedCharSequence> lines) { deferredTooltip = lines; }
    /**
     * The text wraps at half the screen width when that is over 170, unlike Minecraft, which
     * always wraps these tooltips at 170 pixels.
     */
    public void m_257404_(Component text) { m_257959_(f_96547_.m_92923_(text, Math.max(f_96543_ / 2, 170))); }

    private Optional<GuiEventListener> childAt(double x, double y) {
        for (GuiEventListener l : List.copyOf(children)) if (l.m_5953_(x, y)) return Optional.of(l);
        return Optional.empty();
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        for (GuiEventListener l : List.copyOf(children)) {
            if (l.m_6375_(x, y, button)) {
                m_7522_(l);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        dragging = false;
        return childAt(x, y).filter(l -> l.m_6348_(x, y, button)).isPresent();
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.m_7979_(x, y, button, dx, dy);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        return childAt(x, y).filter(l -> l.m_6050_(x, y, delta)).isPresent();
    }

    /**
     * Apart from Escape, a key goes only to the focused child, unlike Minecraft, where Tab and the
     * arrow keys also move focus between widgets.
     */
    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_7920_(int key, int scan, int modifiers) {
        return focused != null && focused.m_7920_(key, scan, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }

    /** Ctrl held: the hologram shortcut (ClientEvents) is Ctrl+Shift+use. */
    public static boolean m_96637_() { return down(341) || down(345); }
    /** Shift held. */
    public static boolean m_96638_() { return down(340) || down(344); }
    /** Alt held. */
    public static boolean m_96639_() { return down(342) || down(346); }

    /**
     * The window handle is always 0, unlike Minecraft, which passes the game window's handle;
     * m_96637_ also always reads the Ctrl keys, where Minecraft reads the Command keys on macOS.
     */
    private static boolean down(int key) { return InputConstants.m_84830_(0L, key); }
}
