/*
 * Builds a one-row formatting palette: sixteen colour swatches for codes 0–f, then five labelled
 * buttons for bold, italic, underline, strikethrough and reset, each passed to adder. Each press
 * fetches the field from target, calls its apply with the matching ampersand code, then runs
 * changed. add returns the row's width, so the caller can place whatever follows.
 */
package kr.zallenex.mod.client.ui;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** rich 텍스트 에디터용 B I U S &r + &0..&f 서식 팔레트. */
public final class StyleBar {

    private static final String COLORS = "0123456789abcdef";

    private StyleBar() {
    }

    /**
     * 팔레트 위젯을 한 줄로 추가하고 사용한 폭을 돌려준다.
     *
     * @param adder   만든 버튼을 화면에 추가하는 곳
     * @param target  버튼을 누를 때마다 서식을 적용할 필드를 새로 가져오는 공급자 — null이면 아무것도 하지 않는다
     * @param changed 서식을 적용한 뒤 호출된다
     */
    public static int add(Consumer<AbstractButton> adder,
                          int x, int y, Supplier<RichTextField> target, Runnable changed) {
        int cx = x;
        for (char ch : COLORS.toCharArray()) {
            ChatFormatting f = ChatFormatting.m_126645_(ch);
            // A format with no colour value falls back to white.
            int rgb = f.m_126665_() == null ? 0xFFFFFF : f.m_126665_();
            // The lambda captures ch, so each swatch applies its own code.
            Swatch b = new Swatch(cx, y, rgb, () -> {
                RichTextField t = target.get();
                if (t != null) {
                    t.apply("&" + ch);
                    changed.run();
                }
            });
            b.m_257544_(Tooltip.m_257550_(
                    Component.m_237113_("&" + ch).m_130940_(f)));
            adder.accept(b);
            // A 10px swatch plus a 1px gap.
            cx += 11;
        }
        cx += 4; // 색상 묶음과 서식 버튼 사이 간격
        // Pairs of format code and button label.
        String[][] fmt = {{"l", "B"}, {"o", "I"}, {"n", "U"}, {"m", "S"}, {"r", "\u21ba"}};
        String[] tips = {"굵게 (&l)", "기울임 (&o)", "밑줄 (&n)", "취소선 (&m)", "원래대로 (&r)"};
        for (int i = 0; i < fmt.length; i++) {
            String code = fmt[i][0];
            ChatFormatting f = ChatFormatting.m_126645_(code.charAt(0));
            UtopiaButton b = new UtopiaButton(cx, y, 14, 10,
                    Component.m_237113_(fmt[i][1])
                            .m_130940_(f == ChatFormatting.RESET ? ChatFormatting.WHITE : f),
                    () -> {
                        RichTextField t = target.get();
                        if (t != null) {
                            t.apply("&" + code);
                            changed.run();
                        }
                    });
            b.m_257544_(Tooltip.m_257550_(
                    Component.m_237113_(tips[i])));
            adder.accept(b);
            // A 14px button plus a 2px gap; the total width is 16 * 11 + 4 + 5 * 16 = 260.
            cx += 16;
        }
        return cx - x;
    }

    /**
     * Colour tile drawn as a border, white when hovered and black otherwise, with its colour
     * filled 1px inside.
     */
    private static final class Swatch extends AbstractButton {

        private final int rgb;
        private final Runnable onPress;

        Swatch(int x, int y, int rgb, Runnable onPress) {
            super(x, y, 10, 10, Component.m_237119_());
            this.rgb = rgb;
            this.onPress = onPress;
        }

        @Override
        public void m_5691_() {
            onPress.run();
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            int border = m_198029_() ? 0xFFFFFFFF : 0xFF000000;
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, border);
            g.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1,
                    0xFF000000 | rgb);
        }

        @Override
        protected void m_168797_(NarrationElementOutput out) {
        }
    }
}
