// Stand-in for Minecraft EditBox: only what Utopia calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field: a value kept within a maximum length and a filter, a cursor and a
 * selection (highlight) end, typing, deleting, moving, clipboard keys, and a responder told of
 * every change.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int cursorPos;
    private int highlightPos;
    private int displayPos;
    private int textColor = 0xE0E0E0;
    private int frame;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() { return value; }

    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = highlightPos = value.length();
        changed();
    }

    public void m_94199_(int max) {
        maxLength = max;
        if (value.length() > max) {
            value = value.substring(0, max);
            changed();
        }
        m_94196_(cursorPos);
    }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; }
    public void m_94153_(Predicate<String> filter) { this.filter = filter; }
    public void m_94182_(boolean bordered) { this.bordered = bordered; }
    public void m_94202_(int color) { this.textColor = color; }
    public void m_94186_(boolean editable) { this.editable = editable; }
    public int m_94207_() { return cursorPos; }
    public void m_94208_(int pos) { highlightPos = Math.max(0, Math.min(value.length(), pos)); }
    public void m_94196_(int pos) { cursorPos = Math.max(0, Math.min(value.length(), pos)); }
    public void m_94120_() { frame++; }

    public String m_94173_() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    public boolean m_94204_() { return f_93624_ && m_93696_() && editable; }

    private int innerWidth() { return bordered ? f_93618_ - 8 : f_93618_; }

    private void changed() { if (responder != null) responder.accept(value); }

    /** Replaces the selection with text, cut to the room left under the maximum length; the filter may refuse it. */
    private void insert(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String add = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String next = value.substring(0, start) + add + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = highlightPos = start + add.length();
        changed();
    }

    private void delete(int dir) {
        if (!m_94173_().isEmpty()) { insert(""); return; }
        int to = Math.max(0, Math.min(value.length(), cursorPos + dir));
        int a = Math.min(cursorPos, to), b = Math.max(cursorPos, to);
        if (a == b) return;
        String next = value.substring(0, a) + value.substring(b);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = highlightPos = a;
        changed();
    }

    private void move(int pos) {
        m_94196_(pos);
        if (!Screen.m_96638_()) highlightPos = cursorPos;
    }

    /**
     * Ctrl with Left, Right, Backspace or Delete still moves or deletes one character here, unlike
     * Minecraft's EditBox, where Ctrl makes these keys jump over or delete whole words.
     */
    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (!m_94204_()) return false;
        boolean ctrl = Screen.m_96637_();
        Minecraft mc = Minecraft.m_91087_();
        switch (key) {
            case 65 -> { if (!ctrl) return false; cursorPos = value.length(); highlightPos = 0; }
            case 67 -> { if (!ctrl) return false; mc.f_91068_.m_90911_(m_94173_()); }
            case 86 -> { if (!ctrl) return false; insert(mc.f_91068_.m_90876_()); }
            case 88 -> { if (!ctrl) return false; mc.f_91068_.m_90911_(m_94173_()); insert(""); }
            case 259 -> delete(-1);
            case 261 -> delete(1);
            case 262 -> move(cursorPos + 1);
            case 263 -> move(cursorPos - 1);
            case 268 -> move(0);
            case 269 -> move(value.length());
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!m_94204_() || c < 32 || c == 127 || c == '\u00a7') return false;
        insert(String.valueOf(c));
        return true;
    }

    /** A click puts the cursor at the nearest character boundary and clears the selection. */
    @Override
    public void m_5716_(double mx, double my) {
        int inner = (int) mx - m_252754_() - (bordered ? 4 : 0);
        String shown = value.substring(Math.min(displayPos, value.length()));
        int pos = displayPos + font.m_92834_(shown, Math.max(0, inner)).length();
        m_94196_(pos);
        highlightPos = cursorPos;
    }

    /**
     * Only the border and text are drawn, unlike Minecraft, which also draws a blinking cursor
     * (timed by the frame counter) and a highlight over the selected text; here the frame counter
     * only counts.
     */
    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        int x = m_252754_(), y = m_252907_();
        if (bordered) {
            g.m_280509_(x - 1, y - 1, x + f_93618_ + 1, y + f_93619_ + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.m_280509_(x, y, x + f_93618_, y + f_93619_, 0xFF000000);
        }
        displayPos = Math.min(displayPos, cursorPos);
        while (displayPos < cursorPos && font.m_92895_(value.substring(displayPos, cursorPos)) > innerWidth()) displayPos++;
        String shown = font.m_92834_(value.substring(Math.min(displayPos, value.length())), innerWidth());
        int tx = bordered ? x + 4 : x, ty = bordered ? y + (f_93619_ - 8) / 2 : y;
        g.m_280056_(font, shown, tx, ty, editable ? textColor : 0x707070, true);
    }

    @Override
    public String toString() { return super.toString() + " \"" + value + "\"" + (m_93696_() ? " (focused)" : ""); }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, Component.m_237113_(value));
    }
}
