package kr.zallenex.mod.client.ui;

import kr.zallenex.mod.menu.UtopiaMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** 유토피아 컨테이너 화면 공용 베이스 — 배경/패널/슬롯 베이스, 라벨 없음, 텍스트 필드 키 입력 규칙. */
public abstract class UtopiaContainerScreen<M extends UtopiaMenu> extends AbstractContainerScreen<M> {

    protected UtopiaContainerScreen(M menu, Inventory inv, Component title, int w, int h) {
        super(menu, inv, title);
        this.f_97726_ = w;
        this.f_97727_ = h;
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        ScreenBackdrop.draw(this, g);
        int panelWidth = Panel.appWidth(this, f_97726_);
        int panelHeight = Panel.appHeight(this, f_97727_);
        Panel.draw(g, (this.f_96543_ - panelWidth) / 2, (this.f_96544_ - panelHeight) / 2, panelWidth, panelHeight);
        // 슬롯 베이스 — 메뉴 자체 슬롯은 금색 테두리, 나머지는 어두운 테두리
        for (Slot s : this.f_97732_.f_38839_) {
            // Offset by -1 so the 18px base surrounds the 16px slot. Indices below ownSlots()
            // belong to the menu and get the gold edge.
            slotBg(g, this.f_97735_ + s.f_40220_ - 1, this.f_97736_ + s.f_40221_ - 1,
                    s.f_40219_ < this.f_97732_.ownSlots() ? 0xFFF2C94C : 0xFF2E3A5C);
        }
    }

    /** 18px 슬롯 한 칸의 배경. */
    public static void slotBg(GuiGraphics g, int x, int y, int edge) {
        // The edge colour is drawn at half alpha.
        g.m_280509_(x, y, x + 18, y + 18, (edge & 0xFFFFFF) | 0x80000000);
        g.m_280509_(x + 1, y + 1, x + 17, y + 17, 0xFF0D1220);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        // 라벨을 그리지 않는다
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Called after super so it draws on top of the rest of the screen.
        this.m_280072_(g, mouseX, mouseY);
    }

    /** 텍스트 필드에 포커스가 있으면 Esc 외의 키는 필드가 모두 가져가, 다른 키로 창이 닫히지 않게 한다. */
    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // 256 is the GLFW Escape key. Any other key goes only to the focused box, and true is
        // returned while the box can take input, so keys like the inventory key don't close the
        // screen.
        if (this.m_7222_() instanceof EditBox box && box.m_93696_() && key != 256) {
            return box.m_7933_(key, scan, mods) || box.m_94204_();
        }
        return super.m_7933_(key, scan, mods);
    }
}
