/*
 * Themed button that draws a sprite panel, an optional accent stripe and a centred small label,
 * and runs onPress when pressed. Labels are wrapped in small-text formatting both at construction
 * and whenever the message is replaced. The hover sprite and gold text appear only while the
 * button is active; an inactive one gets a dark overlay, a faded stripe and grey text.
 */
package kr.zallenex.mod.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** 테마 스프라이트 버튼 — 호버 시 다른 타일을 쓰고, 강조색이 있으면 아래쪽에 줄무늬를 그린다. */
public class UtopiaButton extends AbstractButton {

    private final Runnable onPress;
    /**
     * 0 means no stripe.
     */
    private final int accent;

    public UtopiaButton(int x, int y, int w, int h, Component label, Runnable onPress) {
        this(x, y, w, h, label, onPress, 0);
    }

    public UtopiaButton(int x, int y, int w, int h, Component label, Runnable onPress, int accent) {
        super(x, y, w, h, UtopiaText.small(label));
        this.onPress = onPress;
        this.accent = accent;
    }

    @Override
    public void m_93666_(Component label) {
        super.m_93666_(UtopiaText.small(label)); // 바꾼 라벨도 작은 글씨 서식으로 감싼다
    }

    @Override
    public void m_5691_() {
        onPress.run();
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Hover styling needs the button to be active as well.
        boolean hot = f_93623_ && m_198029_();
        Panel.draw(g, hot ? UtopiaTheme.BUTTON_HOVER_SPRITE : UtopiaTheme.BUTTON_SPRITE,
                m_252754_(), m_252907_(), f_93618_, f_93619_);
        if (!f_93623_) {
            // 비활성이면 어둡게 덮는다
            g.m_280509_(m_252754_() + 1, m_252907_() + 1,
                    m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, 0x80141B2E);
        }
        if (accent != 0) {
            // 줄무늬는 덮개 뒤에 그려지므로 비활성일 때 따로 반투명하게 한다
            int stripe = f_93623_ ? accent : (accent & 0xFFFFFF) | 0x70000000;
            g.m_280509_(m_252754_() + 4, m_252907_() + f_93619_ - 4,
                    m_252754_() + f_93618_ - 4, m_252907_() + f_93619_ - 2, stripe);
        }
        Font font = Minecraft.m_91087_().f_91062_;
        int color = !f_93623_ ? 0xFF8A93A8 : hot ? 0xFFF2C94C : 0xFFE8ECF5;
        Component label = m_6035_();
        // X that centres the label by its measured width.
        int labelX = m_252754_() + (f_93618_ - font.m_92852_(label)) / 2;
        UtopiaText.drawSmallCentered(g, font, label, labelX, m_252907_() + 1, f_93619_ - 2, color);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        this.m_168802_(output);
    }
}
