/*
 * layout turns a release's sections into a flat, immutable list of rows: wrapped text, bullets,
 * code, notes, rules and gaps, each with its own height. Text rows are LINE pixels high, rules 7
 * and gaps whatever was asked. height is their sum and fixes the scroll range. draw walks the same
 * list and adds up the heights to place each row, so it must be given the width the view was laid
 * out with.
 */
package kr.zallenex.mod.client.update;

import java.util.ArrayList;
import java.util.List;

import kr.zallenex.mod.client.ui.UtopiaText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Release notes laid out as wrapped lines for drawing.
 *
 * <p>Headings ({@code #### }) become bold lines, and each table row is joined into one line;
 * separator rows are skipped.
 */
final class ReleaseNotesView {
	/**
	 * Height of every text row.
	 */
	static final int LINE = 10;
	/**
	 * Vertical offset of the text inside its row.
	 */
	static final int TEXT_Y = 3;
	/**
	 * Horizontal room left for the bullet dot before bullet text.
	 */
	private static final int BULLET_W = 8;

	private enum Kind { TEXT, BULLET, CODE, NOTE, RULE, GAP }
	private record Line(FormattedCharSequence text, int x, int color, Kind kind, int height) { }

	private final List<Line> lines;
	private final int width;
	/**
	 * Sum of all row heights.
	 */
	final int height;

	private ReleaseNotesView(List<Line> lines, int width) {
		this.lines = lines;
		this.width = width;
		int h = 0;
		for (Line l : lines) h += l.height();
		this.height = h;
	}

	static ReleaseNotesView layout(Font font, ReleaseNotes notes, int width) {
		List<Line> out = new ArrayList<>();
		for (ReleaseNotes.Section section : notes.sections()) {
			// No gap before the first section; 8 pixels before every later one.
			gap(out, out.isEmpty() ? 0 : LINE - 2);
			// Green for "add", red for "del", blue for any other kind, including an empty one.
			int color = switch (section.kind()) {
				case "add" -> 0xFF46A758;
				case "del" -> 0xFFE5484D;
				default -> 0xFF3E7BFA;
			};
			wrap(out, font, Component.m_237113_("■ " + section.name())
					.m_130948_(Style.f_131099_.m_131136_(true)), 0, width, color, Kind.TEXT);
			gap(out, 3);
			boolean code = false;
			for (String raw : section.lines()) {
				String line = raw.stripTrailing();
				String t = line.strip();
				// A fence line toggles code mode and is never drawn; lines inside are taken
				// stripped and without inline markup.
				if (t.startsWith("```")) { code = !code; continue; }
				if (code) {
					wrap(out, font, Component.m_237113_(t), 6, width, 0xFFF2C94C, Kind.CODE);
					continue;
				}
				// A blank line becomes a 4-pixel gap, which gap merges with any gap right before
				// it.
				if (t.isEmpty()) { gap(out, 4); continue; }
				if (t.equals("---")) {
					gap(out, 2);
					out.add(new Line(null, 0, 0xFF2E3A5C, Kind.RULE, 7));
					continue;
				}
				if (t.startsWith("#### ")) {
					gap(out, 3);
					wrap(out, font, inline(t.substring(5)).m_130948_(Style.f_131099_.m_131136_(true)),
							0, width, 0xFFF2C94C, Kind.TEXT);
					gap(out, 2);
					continue;
				}
				if (t.startsWith("> ")) {
					wrap(out, font, inline(t.substring(2)), 6, width, 0xFFE5484D, Kind.NOTE);
					continue;
				}
				if (t.startsWith("|")) {
					// A row of only pipes, dashes, colons and spaces, such as "| --- | :-: |", is
					// a separator and is skipped.
					if (t.matches("[|\\-:\\s]+")) continue;
					List<String> cells = new ArrayList<>();
					// Blank cells are dropped, so "| a | | b |" becomes "a  ·  b".
					for (String cell : t.split("\\|")) if (!cell.isBlank()) cells.add(cell.strip());
					wrap(out, font, inline(String.join("  ·  ", cells)), 4, width, 0xFF8A93A8, Kind.TEXT);
					continue;
				}
				if (t.startsWith("- ")) {
					// Uses the unstripped line, so every two leading spaces indent 8 pixels: "
					// - x" has 4 spaces, giving indent 16 and text at 24.
					int indent = (line.length() - line.stripLeading().length()) / 2 * BULLET_W;
					// The width never drops below 20, so a very narrow view still wraps.
					List<FormattedCharSequence> parts = font.m_92923_(UtopiaText.small(inline(t.substring(2))),
							Math.max(20, width - indent - BULLET_W));
					// Only the first wrapped row is a BULLET, so only that row gets the dot.
					for (int i = 0; i < parts.size(); i++)
						out.add(new Line(parts.get(i), indent + BULLET_W, 0xFFE8ECF5,
								i == 0 ? Kind.BULLET : Kind.TEXT, LINE));
					continue;
				}
				wrap(out, font, inline(t), 0, width, 0xFFE8ECF5, Kind.TEXT);
			}
		}
		return new ReleaseNotesView(List.copyOf(out), width);
	}

	/** Draws only the lines that intersect the viewport. */
	void draw(GuiGraphics g, Font font, int x, int y, int scroll, int viewHeight) {
		int ly = y - scroll;
		for (Line l : lines) {
			// A row is drawn if any part of it falls between y and y + viewHeight.
			if (ly + l.height() > y && ly < y + viewHeight) {
				switch (l.kind()) {
					// A one-pixel line across the middle of the 7-pixel rule row.
					case RULE -> g.m_280509_(x, ly + l.height() / 2, x + width, ly + l.height() / 2 + 1, l.color());
					case CODE -> {
						g.m_280509_(x, ly, x + width, ly + l.height(), 0x50000000);
						g.m_280649_(font, l.text(), x + l.x(), ly + TEXT_Y, l.color(), false);
					}
					case NOTE -> {
						g.m_280509_(x, ly, x + 2, ly + l.height(), 0xFFE5484D);
						g.m_280649_(font, l.text(), x + l.x(), ly + TEXT_Y, l.color(), false);
					}
					case BULLET -> {
						g.m_280614_(font, UtopiaText.small(Component.m_237113_("•")),
								x + l.x() - BULLET_W + 2, ly + TEXT_Y, 0xFFF2C94C, false);
						g.m_280649_(font, l.text(), x + l.x(), ly + TEXT_Y, l.color(), false);
					}
					case TEXT -> g.m_280649_(font, l.text(), x + l.x(), ly + TEXT_Y, l.color(), false);
					// GAP rows draw nothing but still move ly.
					default -> { }
				}
			}
			ly += l.height();
		}
	}

	private static void wrap(List<Line> out, Font font, Component text, int indent, int width,
			int color, Kind kind) {
		for (FormattedCharSequence part : font.m_92923_(UtopiaText.small(text), Math.max(20, width - indent)))
			out.add(new Line(part, indent, color, kind, LINE));
	}

	private static void gap(List<Line> out, int height) {
		if (height <= 0) return;
		// Back-to-back gaps merge into the larger one: 2 then 4 leaves one 4-pixel gap, and 4 then
		// 2 keeps the 4.
		if (!out.isEmpty() && out.get(out.size() - 1).kind() == Kind.GAP) {
			if (out.get(out.size() - 1).height() >= height) return;
			out.remove(out.size() - 1);
		}
		out.add(new Line(null, 0, 0, Kind.GAP, height));
	}

	/** Turns "**" bold and "`" code markers into styled text. */
	static MutableComponent inline(String s) {
		MutableComponent out = Component.m_237119_();
		StringBuilder buf = new StringBuilder();
		boolean bold = false;
		boolean code = false;
		for (int i = 0; i < s.length(); i++) {
			// "**" counts only outside code; i++ skips the second asterisk. A marker with no
			// closing pair styles the rest of the string.
			if (!code && s.startsWith("**", i)) {
				flush(out, buf, bold, false);
				bold = !bold;
				i++;
			} else if (s.charAt(i) == '`') {
				flush(out, buf, bold, code);
				code = !code;
			} else {
				buf.append(s.charAt(i));
			}
		}
		flush(out, buf, bold, code);
		return out;
	}

	private static void flush(MutableComponent out, StringBuilder buf, boolean bold, boolean code) {
		if (buf.isEmpty()) return;
		Style style = Style.f_131099_.m_131136_(bold);
		// Code spans are yellow; bold is set from the flag either way.
		if (code) style = style.m_178520_(0xF2C94C);
		out.m_7220_(Component.m_237113_(buf.toString()).m_130948_(style));
		buf.setLength(0);
	}
}
