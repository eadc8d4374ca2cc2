// Stand-in for Minecraft AbstractContainerScreen: only what Utopia calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A screen over a menu: a centred image (background, then widgets, then slot items and labels
 * relative to its corner), the slot under the mouse, and closing the menu with the screen.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected final T f_97732_;
    protected int f_97735_;
    protected int f_97736_;
    private Slot hovered;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
    }

    @Override
    protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    protected abstract void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY);

    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        // Only the title is drawn here; Minecraft also draws the player inventory label.
        g.m_280614_(f_96547_, f_96539_, 8, 6, 0xFF404040, false);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_7286_(g, partialTick, mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(f_97735_, f_97736_, 0);
        hovered = null;
        if (f_97732_ != null) {
            for (Slot s : f_97732_.f_38839_) {
                g.m_280480_(s.m_7993_(), s.f_40220_, s.f_40221_);
                if (mouseX >= f_97735_ + s.f_40220_ && mouseX < f_97735_ + s.f_40220_ + 16
                        && mouseY >= f_97736_ + s.f_40221_ && mouseY < f_97736_ + s.f_40221_ + 16) hovered = s;
            }
        }
        m_280003_(g, mouseX, mouseY);
        g.m_280168_().m_85849_();
    }

    /** The hovered slot's item tooltip, when nothing is carried. */
    protected void m_280072_(GuiGraphics g, int mouseX, int mouseY) {
        if (f_97732_ == null || hovered == null || !f_97732_.m_142621_().m_41619_() || !hovered.m_6657_()) return;
        ItemStack stack = hovered.m_7993_();
        g.m_280153_(f_96547_, stack, mouseX, mouseY);
    }

    protected void m_181908_() {}

    @Override
    public void m_86600_() { m_181908_(); }

    @Override
    public void m_7379_() {
        if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_6915_();
        else super.m_7379_();
    }

    @Override public boolean m_7043_() { return false; }

    public int getGuiLeft() { return f_97735_; }
    public int getGuiTop() { return f_97736_; }
    public int getXSize() { return f_97726_; }
    public int getYSize() { return f_97727_; }
    public Slot getSlotUnderMouse() { return hovered; }
}
