/*
 * Shows a grid of player face tiles under a search field and reports clicks on them. setEntries
 * sorts the full list, and refilter narrows it into the shown list and returns to the top row.
 * Drawing, hit testing and wheel scrolling all read that shown list through the same geometry
 * (cols, gridTop, visibleRows, scrollRows), so the tile drawn at a spot is the one a click there
 * resolves to. Until setEntries is first called, only a loading message is drawn. A left click
 * passes the entry to onPick, and a right click passes its UUID to onToggleFavorite.
 */
package kr.zallenex.mod.client.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import kr.zallenex.mod.net.PlayerListPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** 스킨 얼굴 아이콘 그리드 유저 피커 (칸 22px, 위쪽 검색창). */
public class PlayerPicker extends AbstractWidget {

    /**
     * Tile pitch in pixels; each tile is drawn 2px smaller, which leaves a gap between neighbours.
     */
    private static final int CELL = 22;
    /**
     * Height of the search field; the grid starts 6px below it.
     */
    private static final int SEARCH_H = 16;

    private final UtopiaTextField search;
    private final Consumer<PlayerListPackets.Entry> onPick;
    private final Consumer<UUID> onToggleFavorite;

    /**
     * Sorted source list; shown is either this same list (blank query) or a filtered copy of it.
     */
    private List<PlayerListPackets.Entry> all = List.of();
    private List<PlayerListPackets.Entry> shown = List.of();
    /**
     * Tells "nothing received yet" apart from an empty list.
     */
    private boolean loaded;
    /**
     * Whole rows scrolled off the top, kept within 0..maxScroll by the wheel handler.
     */
    private int scrollRows;

    public PlayerPicker(int x, int y, int w, int h, Consumer<PlayerListPackets.Entry> onPick,
                        Consumer<UUID> onToggleFavorite) {
        super(x, y, w, h, Component.m_237119_());
        Font font = Minecraft.m_91087_().f_91062_;
        this.search = new UtopiaTextField(font, x, y, w, SEARCH_H)
                .placeholder(Component.m_237115_("utopia.picker.search"));
        // Every text change re-filters, which also jumps back to the first row.
        search.m_94151_(s -> refilter());
        this.onPick = onPick;
        this.onToggleFavorite = onToggleFavorite;
    }

    public UtopiaTextField search() {
        return search;
    }

    public void setEntries(List<PlayerListPackets.Entry> entries) {
        // Sorting a copy leaves the caller's list untouched.
        this.all = new ArrayList<>(entries);
        // Favourites come first (false sorts before true, hence the negation). Then comes
        // ascending recentRank, with negative ranks pushed after every ranked entry. Then online
        // before offline, then name ignoring case. For example, a rank-0 offline player precedes
        // an online player with rank -1.
        all.sort(Comparator
                .comparing((PlayerListPackets.Entry e) -> !e.favorite())
                .thenComparingInt(e -> e.recentRank() < 0 ? Integer.MAX_VALUE : e.recentRank())
                .thenComparing(e -> !e.online())
                .thenComparing(e -> e.name().toLowerCase(java.util.Locale.ROOT)));
        this.loaded = true;
        refilter();
    }

    private void refilter() {
        // The query is trimmed and lowercased, and entries match when their lowercased name
        // contains it anywhere.
        String q = search.m_94155_().strip().toLowerCase(java.util.Locale.ROOT);
        this.shown = q.isEmpty() ? all
                : all.stream().filter(e -> e.name().toLowerCase(java.util.Locale.ROOT).contains(q)).toList();
        // Without this reset, an old offset could point past the end of a shorter filtered list.
        this.scrollRows = 0;
    }

    private int cols() {
        // At least one column even when the widget is narrower than a tile; for a width of 100
        // this gives 4 columns (88px), and the rest stays unused.
        return Math.max(1, f_93618_ / CELL);
    }

    private int gridTop() {
        return m_252907_() + SEARCH_H + 6;
    }

    private int visibleRows() {
        // Counts whole rows between the grid top and the widget bottom, at least one; a height of
        // 100 gives (100 - 22) / 22 = 3.
        return Math.max(1, (m_252907_() + f_93619_ - gridTop()) / CELL);
    }

    /**
     * Returns an index into shown, or -1 for a point left of or above the grid, right of the used
     * columns, below the last visible row, or on an empty cell after the final entry. With 4
     * columns, scrollRows 2, row 1 and column 3, the result is (1 + 2) * 4 + 3 = 15.
     */
    private int indexAt(double mx, double my) {
        if (mx < m_252754_() || my < gridTop()
                || mx >= m_252754_() + cols() * CELL) {
            return -1;
        }
        int col = (int) ((mx - m_252754_()) / CELL);
        int row = (int) ((my - gridTop()) / CELL);
        if (row >= visibleRows()) {
            return -1;
        }
        int i = (row + scrollRows) * cols() + col;
        return i < shown.size() ? i : -1;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_;
        if (!loaded) {
            g.m_280614_(font, UtopiaText.ui("utopia.picker.loading"),
                    m_252754_(), gridTop() + 4, 0xFF8A93A8, false);
            return;
        }
        if (shown.isEmpty()) {
            // Tells an empty source list apart from a query that matched nothing.
            g.m_280614_(font, UtopiaText.ui(all.isEmpty() ? "utopia.picker.empty" : "utopia.picker.no_match"),
                    m_252754_(), gridTop() + 4, 0xFF8A93A8, false);
            return;
        }
        int hovered = indexAt(mouseX, mouseY);
        int cols = cols();
        // Only the window's rows are drawn; tile positions come from the offset relative to first,
        // so scrolled-off rows take no space.
        int first = scrollRows * cols;
        int last = Math.min(shown.size(), first + visibleRows() * cols);
        for (int i = first; i < last; i++) {
            PlayerListPackets.Entry e = shown.get(i);
            int cx = m_252754_() + ((i - first) % cols) * CELL;
            int cy = gridTop() + ((i - first) / cols) * CELL;
            Panel.draw(g, i == hovered ? UtopiaTheme.TILE_HOVER_SPRITE : UtopiaTheme.TILE_SPRITE,
                    cx, cy, CELL - 2, CELL - 2);
            PlayerFaceRenderer.m_280354_(g, SkinHeads.location(e.uuid(), e.name(), e.skinValue(), e.skinSignature()),
                    cx + 2, cy + 2, CELL - 6);
            // Online players get a green 3px dot at the bottom right, and favourites a yellow one
            // at the top right.
            if (e.online()) {
                g.m_280509_(cx + CELL - 7, cy + CELL - 7, cx + CELL - 4, cy + CELL - 4, 0xFF46A758);
            }
            if (e.favorite()) {
                g.m_280509_(cx + CELL - 7, cy + 2, cx + CELL - 4, cy + 5, 0xFFF2C94C);
            }
        }
        // 스크롤 바
        int maxScroll = maxScroll();
        if (maxScroll > 0) {
            int trackH = visibleRows() * CELL;
            // Bar height is the visible share of all rows, at least 8px. With 3 visible rows and
            // maxScroll 6, the track is 66px and the bar 66 * 3 / 9 = 22px. barY runs from gridTop
            // to gridTop + 44 as scrollRows goes from 0 to 6.
            int barH = Math.max(8, trackH * visibleRows() / (visibleRows() + maxScroll));
            int barY = gridTop() + (trackH - barH) * scrollRows / maxScroll;
            g.m_280509_(m_252754_() + f_93618_ - 2, barY, m_252754_() + f_93618_, barY + barH, 0xFFF2C94C);
        }
        // The tooltip is handed to the open screen only while a tile is hovered.
        if (hovered >= 0 && Minecraft.m_91087_().f_91080_ != null) {
            Minecraft.m_91087_().f_91080_
                    .m_257959_(tooltip(shown.get(hovered)));
        }
    }

    /**
     * Lines are the name in the accent colour, online status or a relative last-seen time, a
     * favourite line when it applies, and a grey hint.
     */
    private List<FormattedCharSequence> tooltip(PlayerListPackets.Entry e) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.add(Component.m_237113_(e.name())
                .m_130938_(s -> s.m_178520_(0xF2C94C)).m_7532_());
        lines.add((e.online()
                ? Component.m_237115_("utopia.picker.online")
                : Component.m_237110_("utopia.picker.last_seen", TimeAgo.of(e.lastSeen()))).m_7532_());
        if (e.favorite()) {
            lines.add(Component.m_237115_("utopia.picker.favorite").m_7532_());
        }
        lines.add(Component.m_237115_("utopia.picker.hint")
                .m_130938_(s -> s.m_178520_(0x8A93A8)).m_7532_());
        return lines;
    }

    private int maxScroll() {
        // Ceiling division: 10 entries in 4 columns make 3 rows, so 3 visible rows leave nothing
        // to scroll.
        int rows = (shown.size() + cols() - 1) / cols();
        return Math.max(0, rows - visibleRows());
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Clicks that miss every tile return false, which leaves them for other widgets.
        int i = indexAt(mx, my);
        if (i < 0) {
            return false;
        }
        m_7435_(Minecraft.m_91087_().m_91106_());
        // Button 1 toggles the favourite and button 0 picks; any other button on a tile is still
        // consumed.
        if (button == 1) {
            onToggleFavorite.accept(shown.get(i).uuid());
        } else if (button == 0) {
            onPick.accept(shown.get(i));
        }
        return true;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (!m_5953_(mx, my)) {
            return false;
        }
        // Each wheel event moves exactly one row whatever its size, since only the sign counts. A
        // positive delta scrolls up, and the result is clamped to 0..maxScroll.
        scrollRows = (int) Math.max(0, Math.min(maxScroll(), scrollRows - Math.signum(delta)));
        return true;
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }
}
