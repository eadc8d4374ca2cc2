/*
 * A text field that tracks mouse-drag selection and lets apply wrap the selected text in an
 * ampersand code followed by &r, or insert the code at the caret when nothing is selected. Press,
 * drag, release and key handling each call remember, which stores the selection span in
 * lastStart/lastEnd, and apply reads that stored span rather than the live selection.
 */
package kr.zallenex.mod.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

/** &amp;코드를 보여주는 rich 텍스트 상자 + 드래그 선택(선택 영역을 &amp;로 감싸기). */
public class RichTextField extends UtopiaTextField {

    private final Font font;
    /**
     * Caret index at mouse press, or -1 when no drag is in progress.
     */
    private int anchor = -1;
    private int lastStart;
    private int lastEnd;

    public RichTextField(Font font, int x, int y, int w, int h) {
        super(font, x, y, w, h);
        this.font = font;
        m_94199_(400);
    }

    /**
     * Estimates the scrolled start by dropping leading characters until the text up to the caret
     * fits the width. It then counts how many characters fit between that start and the pointer.
     */
    private int indexAt(double mouseX) {
        String v = m_94155_();
        int start = 0;
        int cursor = m_94207_();
        while (start < cursor && font.m_92895_(v.substring(start, cursor)) > m_5711_()) {
            start++;
        }
        int px = (int) mouseX - m_252754_();
        return start + font.m_92834_(v.substring(start), Math.max(0, px)).length();
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        super.m_5716_(mouseX, mouseY);
        anchor = m_94207_();
        remember();
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dx, double dy) {
        if (anchor < 0) {
            return;
        }
        // Clamped so the selection end never passes the text length.
        int at = Math.max(0, Math.min(m_94155_().length(), indexAt(mouseX)));
        m_94208_(anchor);
        m_94196_(at);
        remember();
    }

    @Override
    public void m_7691_(double mouseX, double mouseY) {
        anchor = -1;
        remember();
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        boolean r = super.m_7933_(key, scan, mods);
        remember();
        return r;
    }

    /**
     * A selection that ends at the caret gives the span [c - length, c). Otherwise the span is
     * taken to start at the caret. With "abcdef", "cd" selected and the caret at 4, the span is
     * 2..4.
     */
    private void remember() {
        String h = m_94173_();
        String v = m_94155_();
        int c = Math.min(m_94207_(), v.length());
        if (h.isEmpty()) {
            lastStart = lastEnd = c;
        } else if (c >= h.length() && v.substring(c - h.length(), c).equals(h)) {
            lastStart = c - h.length();
            lastEnd = c;
        } else {
            lastStart = c;
            lastEnd = Math.min(v.length(), c + h.length());
        }
    }

    /** 선택 영역을 {@code &code ... &r} 로 감싼다(선택 없으면 {@code &code} 삽입). */
    public void apply(String code) {
        String v = m_94155_();
        int s = Math.min(lastStart, v.length());
        int e = Math.min(lastEnd, v.length());
        String nv;
        int cursor;
        // With "hello", span 1..3 and "&l", the result is "h&lel&rlo", and the caret goes to 3 + 2
        // + 2 = 7, just after &r.
        if (e > s) {
            nv = v.substring(0, s) + code + v.substring(s, e) + "&r" + v.substring(e);
            cursor = e + code.length() + 2;
        } else {
            nv = v.substring(0, s) + code + v.substring(s);
            cursor = s + code.length();
        }
        m_94144_(nv);
        m_94196_(cursor);
        m_94208_(cursor);
        lastStart = lastEnd = cursor;
        // Puts focus back on the field so typing continues there after a palette button was
        // pressed.
        Minecraft.m_91087_().f_91080_.m_7522_(this);
        m_93692_(true);
    }
}
