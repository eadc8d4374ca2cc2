package kr.zallenex.mod.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Minecraft 한 줄 입력창과 같은 IME/선택/이동 동작을 유지하되, 바깥 경계는 다른
 * Utopia widget과 같은 Panel sprite로 그린다.
 */
public class UtopiaTextField extends EditBox {
    private static final int PAD_X = 4;
    private final int outerX;
    private final int outerY;
    private final int outerW;
    private final int outerH;

    private Component placeholder = Component.m_237119_();
    public UtopiaTextField(Font font, int x, int y, int w, int h) {
        // EditBox 자체 경계는 끄고 내부만 남긴 채, outer 는 직접 그린다.
        super(font, x + PAD_X, y + (h - 8) / 2, w - PAD_X * 2, 9, Component.m_237119_());
        this.outerX = x;
        this.outerY = y;
        this.outerW = w;
        this.outerH = h;
        m_94182_(false);
        m_94202_(UtopiaTheme.TEXT);
    }

    public UtopiaTextField placeholder(Component text) {
        this.placeholder = text;
        return this;
    }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;

        // The panel is drawn first, so the box text renders on top of it.
        Panel.draw(g, m_93696_() ? UtopiaTheme.BUTTON_HOVER_SPRITE : UtopiaTheme.BUTTON_SPRITE,
                outerX, outerY, outerW, outerH);
        super.m_87963_(g, mouseX, mouseY, partialTick);

        // The placeholder shows only when the field is empty and unfocused. Its x is the inner
        // text start.
        if (m_94155_().isEmpty() && !m_93696_()) {
            UtopiaText.drawSmallCentered(g, Minecraft.m_91087_().f_91062_, placeholder,
                    m_252754_(), outerY + 1, outerH - 2, UtopiaTheme.MUTED);
        }
    }

    /** 상위 EditBox 는 내부 영역 기준으로 히트 테스팅하므로, 바깥쪽 경계 전체를 클릭 영역으로 쓴다. */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        // The bounds are half-open. A hidden field never reports a hit.
        return f_93624_ && mouseX >= outerX && mouseX < outerX + outerW
                && mouseY >= outerY && mouseY < outerY + outerH;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!m_5953_(mouseX, mouseY)) return false;
        // 패딩 영역 클릭도 상위 처리가 받도록 좌표를 내부 영역 안으로 당긴다.
        double innerY = Math.max(m_252907_(), Math.min(m_252907_() + m_93694_() - 1, mouseY));
        double innerX = Math.max(m_252754_(), Math.min(m_252754_() + m_5711_() - 1, mouseX));
        return super.m_6375_(innerX, innerY, button);
    }
}
