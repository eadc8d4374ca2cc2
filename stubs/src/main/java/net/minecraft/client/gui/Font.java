// Stand-in for Minecraft Font: only what Utopia calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Measures text one character at a time: space 4, other ASCII 6, anything wider (Hangul...) 9 pixels. */
public class Font {
    /**
     * Only NORMAL exists here; the game's DisplayMode also has SEE_THROUGH and POLYGON_OFFSET.
     */
    public enum DisplayMode { NORMAL }

    /** Line height. */
    public final int f_92710_ = 9;
    /** Line height, under the name the shop hologram reads it by. */
    public final int f_92718_ = 9;

    public static int width(char c) {
        return c == ' ' ? 4 : c < 0x80 ? 6 : 9;
    }

    public int m_92895_(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) != '\n') w += width(s.charAt(i));
        return w;
    }

    public int m_92852_(FormattedText text) { return m_92895_(text.getString()); }

    /** The longest start of s that fits in width. */
    public String m_92834_(String s, int width) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += width(s.charAt(i));
            if (w > width) return s.substring(0, i);
        }
        return s;
    }

    public FormattedText m_92854_(FormattedText text, int width) {
        String cut = m_92834_(text.getString(), width);
        return Component.m_237113_(cut);
    }

    /** Word-wraps at spaces (or mid-word when one word is too wide) and at line breaks. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            String rest = para;
            while (m_92895_(rest) > width) {
                String fit = m_92834_(rest, width);
                int cut = fit.lastIndexOf(' ');
                if (cut <= 0) cut = Math.max(1, fit.length());
                String line = rest.substring(0, cut);
                out.add(() -> line);
                rest = rest.substring(cut).stripLeading();
            }
            String last = rest;
            out.add(() -> last);
        }
        return out;
    }

    /** World-space text (shop holograms): recorded with its transformed position when the buffers keep a log. */
    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        String s = text.getString();
        // Text is logged only into a BufferSource that keeps a log; any other buffers get nothing,
        // where the game writes glyph quads into whatever buffers it is given.
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            Vector3f p = pose.transformPosition(new Vector3f(x, y, 0));
            source.drawn().add(new GuiGraphics.Drawn("world-text", Math.round(p.x), Math.round(p.y),
                    Math.round(p.x), Math.round(p.y), s, color));
        }
        return (int) x + m_92895_(s);
    }
}
