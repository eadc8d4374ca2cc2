// Stand-in for Minecraft TagParser: only what Utopia calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Reads SNBT as written by the tags' toString(). */
public final class TagParser {
    private static final Pattern INT = Pattern.compile("[-+]?\\d+");
    private static final Pattern INT_SUFFIXED = Pattern.compile("[-+]?\\d+[bBsSlL]");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[fFdD]?");
    private final String s;
    private int i;

    private TagParser(String s) { this.s = s; }

    /** parseTag: the compound in the text; throws IllegalArgumentException on malformed input. */
    public static CompoundTag m_129359_(String text) {
        // Malformed text throws the unchecked IllegalArgumentException here, where Minecraft's
        // parseTag throws the checked CommandSyntaxException.
        TagParser p = new TagParser(text);
        Tag t = p.value();
        p.skip();
        if (!(t instanceof CompoundTag c) || p.i != text.length()) throw p.fail("expected one compound");
        return c;
    }

    private IllegalArgumentException fail(String why) { return new IllegalArgumentException(why + " at " + i + ": " + s); }
    private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    private char peek() { skip(); if (i >= s.length()) throw fail("unexpected end"); return s.charAt(i); }
    private void expect(char c) { if (peek() != c) throw fail("expected " + c); i++; }

    private Tag value() {
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return s.startsWith("[B;", i) || s.startsWith("[I;", i) || s.startsWith("[L;", i) ? array() : list();
        if (c == '"' || c == '\'') return StringTag.m_129297_(quoted());
        return scalar(bare());
    }

    private CompoundTag compound() {
        expect('{');
        CompoundTag c = new CompoundTag();
        if (peek() == '}') { i++; return c; }
        do {
            String key = peek() == '"' || peek() == '\'' ? quoted() : bare();
            expect(':');
            c.m_128365_(key, value());
        } while (more('}'));
        return c;
    }

    private ListTag list() {
        expect('[');
        ListTag l = new ListTag();
        if (peek() == ']') { i++; return l; }
        // Elements of different tag types are accepted together here, while Minecraft's parser
        // rejects a list that mixes types.
        do l.add(value()); while (more(']'));
        return l;
    }

    private Tag array() {
        char kind = s.charAt(i + 1);
        i += 3;
        List<Number> vals = new ArrayList<>();
        if (peek() == ']') i++;
        else do vals.add(((NumericTag) scalar(bare())).value); while (more(']'));
        // Numbers of any kind are narrowed to the array's kind, so [B;1,2] reads as two bytes,
        // while Minecraft rejects elements not already of that kind.
        int n = vals.size();
        if (kind == 'B') { byte[] a = new byte[n]; for (int k = 0; k < n; k++) a[k] = vals.get(k).byteValue(); return new ArrayTag(a); }
        if (kind == 'I') { int[] a = new int[n]; for (int k = 0; k < n; k++) a[k] = vals.get(k).intValue(); return new ArrayTag(a); }
        long[] a = new long[n];
        for (int k = 0; k < n; k++) a[k] = vals.get(k).longValue();
        return new ArrayTag(a);
    }

    /** After an element: true on ',', false on the closing bracket. */
    private boolean more(char close) {
        char c = peek();
        i++;
        if (c == ',') return true;
        if (c == close) return false;
        throw fail("expected , or " + close);
    }

    private String quoted() {
        char q = s.charAt(i++);
        StringBuilder b = new StringBuilder();
        while (true) {
            if (i >= s.length()) throw fail("unterminated string");
            char c = s.charAt(i++);
            if (c == q) return b.toString();
            if (c == '\\') { if (i >= s.length()) throw fail("bad escape"); c = s.charAt(i++); }
            b.append(c);
        }
    }

    private String bare() {
        skip();
        // A bare word runs until a delimiter or whitespace, so it can hold characters that
        // Minecraft's parser, which allows only letters, digits and _-.+, would stop at.
        int start = i;
        while (i < s.length() && "{}[],:\"' \t\r\n".indexOf(s.charAt(i)) < 0) i++;
        if (start == i) throw fail("expected a value");
        return s.substring(start, i);
    }

    private static Tag scalar(String t) {
        try {
            if (INT.matcher(t).matches()) return new NumericTag(3, Integer.parseInt(t));
            if (INT_SUFFIXED.matcher(t).matches()) {
                String n = t.substring(0, t.length() - 1);
                return switch (Character.toLowerCase(t.charAt(t.length() - 1))) {
                    case 'b' -> new NumericTag(1, Byte.parseByte(n));
                    case 's' -> new NumericTag(2, Short.parseShort(n));
                    default -> new NumericTag(4, Long.parseLong(n));
                };
            }
            if (DECIMAL.matcher(t).matches()) {
                char last = Character.toLowerCase(t.charAt(t.length() - 1));
                if (last == 'f') return new NumericTag(5, Float.parseFloat(t.substring(0, t.length() - 1)));
                return new NumericTag(6, Double.parseDouble(last == 'd' ? t.substring(0, t.length() - 1) : t));
            }
        } catch (NumberFormatException ignored) {
            // out of range: kept as text, as the game does
        }
        if (t.equals("true") || t.equals("false")) return new NumericTag(1, (byte) (t.equals("true") ? 1 : 0));
        return StringTag.m_129297_(t);
    }
}
