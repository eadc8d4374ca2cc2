/*
 * Multi-line text input that keeps its text in one string field, shared with a TextFieldHelper
 * through getter and setter lambdas. Each render and input step recomputes the wrapped line ranges
 * with lines(). lineOf and indexAt convert between a character index and a line and pixel
 * position, which clicks, drags and Up/Down moves rely on. Every cursor-moving path except wheel
 * scrolling ends in keepCursorVisible, which adjusts the first visible line. Rendering then draws
 * only the lines from scroll onward that fit the height.
 */
package kr.zallenex.mod.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.font.TextFieldHelper;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 여러 줄 입력창. Minecraft의 TextFieldHelper 로 편집하고, 줄바꿈, 선택, 위/아래 커서
 * 이동, 마우스 클릭 배치, 스크롤을 제공한다.
 */
public class UtopiaTextArea extends AbstractWidget {
    private static final int PAD = 4;

    private final Font font;
    private final Component placeholder;
    private final TextFieldHelper helper;

    private String value = "";
    /**
     * Integer.MAX_VALUE means no limit. The helper's filter lambda reads this field on each check,
     * so setCharacterLimit takes effect without rebuilding the helper, and the counter is drawn
     * only when the limit is below this value.
     */
    private int limit = Integer.MAX_VALUE;
    private int scroll; // first visible line
    /**
     * Time the widget last gained focus; the caret blink phase is measured from it.
     */
    private long focusedAt;

    public UtopiaTextArea(Font font, int x, int y, int w, int h, Component placeholder) {
        super(x, y, w, h, Component.m_237119_());
        this.font = font;
        this.placeholder = UtopiaText.small(placeholder);
        Minecraft mc = Minecraft.m_91087_();
        this.helper = new TextFieldHelper(() -> value, s -> value = s,
                TextFieldHelper.m_95153_(mc),
                TextFieldHelper.m_95182_(mc),
                s -> s.length() <= limit);
    }

    public String getValue() { return value; }

    public void setValue(String v) {
        // A value longer than the limit is cut to its first limit characters before the cursor and
        // scroll are updated.
        value = v.length() > limit ? v.substring(0, limit) : v;
        helper.m_95193_();
        keepCursorVisible();
    }

    public void setCharacterLimit(int max) {
        // Negative limits become 0, and text already over the new limit is cut by passing it back
        // through setValue.
        this.limit = Math.max(0, max);
        if (value.length() > limit) setValue(value);
    }

    private int textWidth() { return f_93618_ - PAD * 2; }

    /**
     * Rows that fit inside the padding, never fewer than 1, so later divisions and ranges stay
     * valid; e.g. a height of 40 with a row step of 9 gives (40 - 8) / 9 = 3.
     */
    private int visibleLines() { return Math.max(1, (f_93619_ - PAD * 2) / font.f_92710_); }

    // ── 줄 분할 ──────────────────────────────────────────────────────────────
    //
    // 줄은 한계 폭에서 나뉘고, 가능하면 마지막 공백 뒤에서 자른다. 결과는 렌더와
    // 입력 처리 때마다 다시 계산된다.

    /** [start,end) 줄의 범위를 돌려준다. \n은 줄 사이에 있고 어떤 줄에도 속하지 않는다. */
    private List<int[]> lines() {
        // Always returns at least one range: empty text gives [0,0], and text ending in \n gets an
        // empty last line; e.g. "ab\ncd" yields [0,2] and [3,5].
        List<int[]> out = new ArrayList<>();
        int w = textWidth();
        int start = 0;
        int lineW = 0;
        int lastSpace = -1;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\n') {
                out.add(new int[]{start, i});
                start = i + 1;
                lineW = 0;
                lastSpace = -1;
                continue;
            }
            int cw = font.m_92895_(String.valueOf(ch));
            // The i > start check puts at least one char on each line, so a char wider than the
            // whole width still gets its own line instead of producing empty lines.
            if (lineW + cw > w && i > start) {
                // 경계 넘김. 공백 뒤에서 잘라 영문 단어를 다음 줄로 넘긴다.
                int cut = lastSpace >= start ? lastSpace + 1 : i;
                // The space stays at the end of the finished line and the next line starts after
                // it; lineW is then remeasured for the chars already passed that move down.
                out.add(new int[]{start, cut});
                start = cut;
                lineW = font.m_92895_(value.substring(start, i));
                lastSpace = -1;
            }
            if (ch == ' ') lastSpace = i;
            lineW += cw;
        }
        out.add(new int[]{start, value.length()});
        return out;
    }

    /**
     * Scans from the end for the last line starting at or before index, so an index on a soft-wrap
     * boundary, where one line ends and the next starts, belongs to the later line.
     */
    private int lineOf(List<int[]> ls, int index) {
        for (int i = ls.size() - 1; i >= 0; i--) {
            if (ls.get(i)[0] <= index) return i;
        }
        return 0;
    }

    /** x(인셋 좌표)에 시각적으로 가장 가까운 [line] 안의 텍스트 인덱스. */
    private int indexAt(int[] line, int x) {
        int best = line[0];
        int bestDist = Math.abs(x);
        // On a soft-wrapped line the last candidate stops one short of line[1], because lineOf
        // maps that index to the next line; lines ended by \n or by the text end may place the
        // cursor at their end.
        int end = line[1] < value.length() && value.charAt(line[1]) != '\n' ? line[1] - 1 : line[1];
        for (int i = line[0] + 1; i <= end; i++) {
            // Each candidate remeasures the prefix from the line start, so cost grows with the
            // square of the line length.
            int d = Math.abs(font.m_92895_(value.substring(line[0], i)) - x);
            if (d < bestDist) { // 엄격한 <: 등거리에서는 더 이른 경계가 이긴다(클릭=시작).
                best = i;
                bestDist = d;
            }
        }
        return best;
    }

    private void keepCursorVisible() {
        List<int[]> ls = lines();
        int line = lineOf(ls, helper.m_95194_());
        if (line < scroll) scroll = line;
        else if (line >= scroll + visibleLines()) scroll = line - visibleLines() + 1;
        // Scroll is kept between 0 and the line count minus the visible rows, so text that fits
        // never scrolls.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, ls.size() - visibleLines())));
    }

    private int indexAtMouse(double mx, double my) {
        List<int[]> ls = lines();
        // The row comes from the y offset below the top padding divided by the row step, plus
        // scroll, then clamped so a click below the last line lands on that line.
        int line = scroll + (int) Math.floor((my - m_252907_() - PAD) / font.f_92710_);
        line = Math.max(0, Math.min(ls.size() - 1, line));
        return indexAt(ls.get(line), (int) mx - m_252754_() - PAD);
    }

    // ── 입력 ────────────────────────────────────────────────────────────────────

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!m_93696_() || !f_93624_ || !f_93623_) return false;
        boolean r = helper.m_95143_(c);
        keepCursorVisible();
        return r;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (!m_93696_() || !f_93624_ || !f_93623_) return false;
        switch (key) {
            case 257, 335 -> { // Enter / KP Enter → 줄바꿈
                helper.m_95158_("\n");
                keepCursorVisible();
                return true;
            }
            case 256 -> { // Esc — 화면에 넘긴다
                return false;
            }
            case 258 -> { // Tab — 화면에 넘긴다
                return false;
            }
            case 265, 264 -> { // Up / Down — 세로 커서 이동
                List<int[]> ls = lines();
                int cursor = helper.m_95194_();
                int line = lineOf(ls, cursor);
                // Up/Down keeps the cursor's pixel x rather than its char count, and on the first
                // or last line leaves the cursor in place while still consuming the key.
                int target = line + (key == 265 ? -1 : 1);
                if (target >= 0 && target < ls.size()) {
                    int x = font.m_92895_(value.substring(ls.get(line)[0], cursor));
                    helper.m_95179_(indexAt(ls.get(target), x), Screen.m_96638_());
                }
                keepCursorVisible();
                return true;
            }
        }
        boolean r = helper.m_95145_(key);
        keepCursorVisible();
        // && binds before ||, so key codes 32 to 96 report handled even when the helper ignores
        // them.
        return r || key >= 32 && key <= 96; // 일반 키는 상위 화면으로 넘기지 않는다
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (!f_93624_ || !f_93623_ || !m_5953_(mx, my)) return false;
        if (button == 0) {
            helper.m_95179_(indexAtMouse(mx, my), Screen.m_96638_());
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (m_93696_() && button == 0) {
            // Passes true as the second argument regardless of modifiers, unlike the click
            // handler, which passes Screen.m_96638_().
            helper.m_95179_(indexAtMouse(mx, my), true);
            keepCursorVisible();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (!m_5953_(mx, my)) return false;
        int max = Math.max(0, lines().size() - visibleLines());
        // Each wheel event moves one line whatever its size, and a positive delta scrolls up; the
        // cursor is not kept visible here.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public void m_93692_(boolean focused) {
        // Reset only on a change from unfocused to focused, so the caret starts each focus in its
        // shown phase.
        if (focused && !m_93696_()) focusedAt = System.currentTimeMillis();
        super.m_93692_(focused);
    }

    // ── 렌더 ─────────────────────────────────────────────────────────────────────

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Panel.draw(g, m_93696_() ? UtopiaTheme.BUTTON_HOVER_SPRITE : UtopiaTheme.BUTTON_SPRITE,
                m_252754_(), m_252907_(), f_93618_, f_93619_);
        int tx = m_252754_() + PAD;
        int ty = m_252907_() + PAD;
        // The placeholder replaces the content only while the text is empty and the widget
        // unfocused; focusing an empty field shows the caret instead.
        if (value.isEmpty() && !m_93696_()) {
            g.m_280614_(font, placeholder, tx, ty + 1, UtopiaTheme.MUTED, false);
            return;
        }

        List<int[]> ls = lines();
        int cursor = helper.m_95194_();
        int sel = helper.m_95197_();
        int selStart = Math.min(cursor, sel);
        int selEnd = Math.max(cursor, sel);
        int cursorLine = lineOf(ls, cursor);

        // 내용을 패널 안으로 잘라 그린다(텍스트가 가장자리를 넘지 않음).
        g.m_280588_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1);
        for (int i = scroll; i < Math.min(ls.size(), scroll + visibleLines()); i++) {
            int[] l = ls.get(i);
            int y = ty + (i - scroll) * font.f_92710_;
            String text = value.substring(l[0], l[1]);
            // 선택 하이라이트(이 줄이 이 범위와 겹칠 때만).
            if (selStart != selEnd && selEnd > l[0] && selStart < l[1]) {
                int a = Math.max(selStart, l[0]);
                int b = Math.min(selEnd, l[1]);
                int x1 = tx + font.m_92895_(value.substring(l[0], a));
                int x2 = tx + font.m_92895_(value.substring(l[0], b));
                // Math.max keeps the highlight at least 1 px wide even when the selected chars
                // measure 0.
                g.m_280509_(x1, y, Math.max(x1 + 1, x2), y + font.f_92710_, 0x803A6EA5);
            }
            g.m_280056_(font, text, tx, y, UtopiaTheme.TEXT, false);
            // Blinks in 500 ms phases from focusedAt: at 1200 ms, 1200 / 500 = 2 is even, so the
            // caret shows; at 1600 ms the phase is 3 and the caret is hidden.
            if (i == cursorLine && m_93696_() && (System.currentTimeMillis() - focusedAt) / 500 % 2 == 0) {
                int cx = tx + font.m_92895_(value.substring(l[0], Math.min(cursor, l[1])));
                g.m_280509_(cx, y - 1, cx + 1, y + font.f_92710_, 0xFFFFFFFF);
            }
        }
        g.m_280618_();

        // 스크롤 막대 — 넘칠 때만.
        if (ls.size() > visibleLines()) {
            int track = f_93619_ - PAD;
            // Thumb size follows the visible share, with a minimum of 6 px; with a height of 40
            // (track 36), 3 of 9 lines visible and scroll 3, the thumb is 12 and top = y + 2 + 24
            // * 3 / 6 = y + 14.
            int thumb = Math.max(6, track * visibleLines() / ls.size());
            int max = ls.size() - visibleLines();
            int top = m_252907_() + 2 + (track - thumb) * scroll / Math.max(1, max);
            g.m_280509_(m_252754_() + f_93618_ - 3, top, m_252754_() + f_93618_ - 2, top + thumb, 0x80ffffff);
        }

        // 글자 수/한계(한계가 있을 때만).
        if (limit < Integer.MAX_VALUE) {
            // The counter counts the chars of value, line breaks included, against limit.
            Component count = UtopiaText.small(Component.m_237113_(value.length() + "/" + limit));
            g.m_280614_(font, count,
                    m_252754_() + f_93618_ - PAD - font.m_92852_(count), m_252907_() + f_93619_ - PAD - 6,
                    UtopiaTheme.MUTED, false);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
        // Narration reads the raw text, including any \n.
        out.m_169146_(NarratedElementType.TITLE, Component.m_237113_(value));
    }
}
