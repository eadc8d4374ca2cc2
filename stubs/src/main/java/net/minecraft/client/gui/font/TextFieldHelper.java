// Stand-in for Minecraft TextFieldHelper: only what Utopia calls.
package net.minecraft.client.gui.font;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Editing over a text held elsewhere (getter/setter): a cursor and a selection end, inserting,
 * deleting, moving and clipboard keys; an edit the validator refuses is dropped.
 */
public class TextFieldHelper {
    private final Supplier<String> getter;
    private final Consumer<String> setter;
    private final Supplier<String> clipboardGetter;
    private final Consumer<String> clipboardSetter;
    private final Predicate<String> validator;
    private int cursorPos;
    private int selectionPos;

    public TextFieldHelper(Supplier<String> getter, Consumer<String> setter, Supplier<String> clipboardGetter,
                           Consumer<String> clipboardSetter, Predicate<String> validator) {
        this.getter = getter;
        this.setter = setter;
        this.clipboardGetter = clipboardGetter;
        this.clipboardSetter = clipboardSetter;
        this.validator = validator;
        m_95193_();
    }

    public static Supplier<String> m_95153_(Minecraft mc) { return () -> mc.f_91068_.m_90876_(); }

    public static Consumer<String> m_95182_(Minecraft mc) { return s -> mc.f_91068_.m_90911_(s); }

    public void m_95193_() { cursorPos = selectionPos = getter.get().length(); }
    public int m_95194_() { return cursorPos; }
    public int m_95197_() { return selectionPos; }

    public void m_95179_(int pos, boolean keepSelection) {
        cursorPos = Math.max(0, Math.min(getter.get().length(), pos));
        if (!keepSelection) selectionPos = cursorPos;
    }

    public boolean m_95143_(char c) {
        if (c < 32 || c == 127 || c == '\u00a7') return false;
        m_95158_(String.valueOf(c));
        return true;
    }

    public void m_95158_(String text) {
        String v = getter.get();
        int a = Math.min(Math.min(cursorPos, selectionPos), v.length());
        int b = Math.min(Math.max(cursorPos, selectionPos), v.length());
        String next = v.substring(0, a) + text + v.substring(b);
        if (!validator.test(next)) return;
        setter.accept(next);
        cursorPos = selectionPos = a + text.length();
    }

    private String selected() {
        String v = getter.get();
        return v.substring(Math.min(Math.min(cursorPos, selectionPos), v.length()), Math.min(Math.max(cursorPos, selectionPos), v.length()));
    }

    private void delete(int dir) {
        if (cursorPos != selectionPos) { m_95158_(""); return; }
        String v = getter.get();
        int to = Math.max(0, Math.min(v.length(), cursorPos + dir));
        int a = Math.min(cursorPos, to), b = Math.max(cursorPos, to);
        String next = v.substring(0, a) + v.substring(b);
        if (a == b || !validator.test(next)) return;
        setter.accept(next);
        cursorPos = selectionPos = a;
    }

    /**
     * Ctrl with Left, Right, Backspace or Delete still acts one character at a time here, unlike
     * Minecraft's TextFieldHelper, where Ctrl makes these keys move or delete by whole words.
     */
    public boolean m_95145_(int key) {
        boolean ctrl = Screen.m_96637_();
        boolean shift = Screen.m_96638_();
        switch (key) {
            case 65 -> { if (!ctrl) return false; selectionPos = 0; cursorPos = getter.get().length(); }
            case 67 -> { if (!ctrl) return false; clipboardSetter.accept(selected()); }
            case 86 -> { if (!ctrl) return false; m_95158_(clipboardGetter.get()); }
            case 88 -> { if (!ctrl) return false; clipboardSetter.accept(selected()); m_95158_(""); }
            case 259 -> delete(-1);
            case 261 -> delete(1);
            case 262 -> m_95179_(cursorPos + 1, shift);
            case 263 -> m_95179_(cursorPos - 1, shift);
            case 268 -> m_95179_(0, shift);
            case 269 -> m_95179_(getter.get().length(), shift);
            default -> { return false; }
        }
        return true;
    }
}
