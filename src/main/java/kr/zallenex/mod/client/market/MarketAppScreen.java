/*
 * Shows a scrollable, searchable table of market quotes from ClientMarket's cached rows, with
 * columns for buy price, sell price, change and how many of each item the player holds. init lays
 * out the panel, search field, category buttons and list geometry. refilter then narrows
 * ClientMarket.all() by the static category and the search text into the shown list, and render,
 * scrolling and clicks all index into that list through scroll. A Prices packet arriving through
 * receive re-runs refilter so the table follows the newest snapshot, and clicking a row opens
 * MarketItemScreen with this screen as its parent.
 */
package kr.zallenex.mod.client.market;

import java.util.List;
import java.util.Locale;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.market.MarketDefaults;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.MarketPackets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** App-menu entry: each listed item's exact buy/sell price plus the current index, taken from {@link ClientMarket}. */
public class MarketAppScreen extends Screen implements ClientNet.DataReceiver {
    private static final int PAD = 12;
    private static final int ROW = 16;

    /**
     * Screen restored when this one closes.
     */
    private final Screen parent;
    private UtopiaTextField search;
    private List<MarketPackets.PriceRow> shown = List.of();
    private int scroll;
    /**
     * Static, so the chosen category is shared by every instance and survives closing and
     * reopening the screen; "all" turns category filtering off.
     */
    private static String category = "all";

    /**
     * Panel origin and size, list top and visible row count, all recomputed on every init.
     */
    private int px, py, pw, ph, listTop, rows;

    public MarketAppScreen(Screen parent) {
        super(Component.m_237115_("utopia.app.market"));
        this.parent = parent;
    }

    /** The registered item for a quoted id, or air when the id is no longer registered. */
    static Item item(String id) {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
    }

    /** Display name resolved from the registry, so it follows the local client language. */
    static String name(String id) {
        return new ItemStack(item(id)).m_41786_().getString();
    }

    /**
     * Counts items of this id in the player's main inventory list, skipping stacks that carry tag
     * data, so tagged copies stay out of the owned total; gives 0 when there is no player.
     */
    private int have(String id) {
        if (this.f_96541_.f_91074_ == null) return 0;
        Item it = item(id);
        int n = 0;
        for (ItemStack s : this.f_96541_.f_91074_.m_150109_().f_35974_) if (s.m_150930_(it) && !s.m_41782_()) n += s.m_41613_();
        return n;
    }

    @Override
    protected void m_7856_() {
        this.pw = Panel.appWidth(this, Math.min(this.f_96543_ - 16, 340));
        this.ph = Panel.appHeight(this, Math.min(this.f_96544_ - 16, 296));
        this.px = (this.f_96543_ - this.pw) / 2;
        this.py = (this.f_96544_ - this.ph) / 2;

        // init runs again on resize and on category clicks, and each run recreates the field, so
        // the typed query is carried over here.
        String keep = this.search == null ? "" : this.search.m_94155_();
        this.search = new UtopiaTextField(this.f_96547_, this.px + PAD, this.py + 42, this.pw - PAD * 2, 16)
                .placeholder(Component.m_237115_("utopia.market.search"));
        this.search.m_94144_(keep);
        this.search.m_94151_(s -> refilter());
        this.m_142416_(this.search);

        // Category button strip under the search, laid out in two balanced rows.
        List<String> cats = MarketDefaults.CATEGORIES;
        // Half the categories rounded up: 7 categories give 4 per row, so rows of 4 and 3.
        int perRow = (cats.size() + 1) / 2;
        // Buttons share the inner width evenly after 3px gaps between neighbours.
        int tw = (this.pw - PAD * 2 - (perRow - 1) * 3) / perRow;
        for (int i = 0; i < cats.size(); i++) {
            String key = cats.get(i);
            int row = i / perRow;
            int col = i % perRow;
            UtopiaButton b = this.m_142416_(new UtopiaButton(this.px + PAD + col * (tw + 3), this.py + 42 + 20 + row * 17, tw, 14,
                    UtopiaText.small(Component.m_237115_("utopia.market.cat." + key)), () -> { category = key; this.scroll = 0; this.m_232761_(); }));
            // The current category's button is disabled, which marks it as selected.
            b.f_93623_ = !category.equals(key);
        }

        // The offsets are 42 to the search field, 16 for the field, 6 of gap, 36 for the two
        // button rows and 10 for the column headers, so the list starts 110px below the panel top.
        this.listTop = this.py + 42 + 16 + 6 + 36 + 10;
        // Rows that fit above the bottom margin: with ph 296 that is (296 - 38 - 110) / 16 = 9
        // rows, and never fewer than 1.
        this.rows = Math.max(1, (this.py + this.ph - 28 - 10 - this.listTop) / ROW);

        this.m_142416_(new UtopiaButton(this.px + PAD, this.py + this.ph - PAD - 16, 50, 16, Component.m_237115_("utopia.button.back"), this::m_7379_));
        // refilter reads this.rows, so it has to run after the geometry above.
        refilter();
    }

    private void refilter() {
        // Matching is case-insensitive against both the raw id and the localized display name, so
        // a query works in either form.
        String q = this.search.m_94155_().strip().toLowerCase(Locale.ROOT);
        this.shown = ClientMarket.all().stream()
                .filter(r -> category.equals("all") || MarketDefaults.category(r.itemId()).equals(category))
                .filter(r -> q.isEmpty() || r.itemId().contains(q)
                        || name(r.itemId()).toLowerCase(Locale.ROOT).contains(q))
                .toList();
        // Clamps scroll so the last page stays full: 20 shown rows with 9 visible caps scroll at
        // 11, and a list shorter than the view gives 0.
        this.scroll = Math.min(this.scroll, Math.max(0, this.shown.size() - this.rows));
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof MarketPackets.Prices) refilter();  // fresh snapshot → redraw rows/index
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Clicking a quote row opens the item's trade screen.
        if (x >= this.px + PAD && x < this.px + this.pw - PAD && y >= this.listTop && y < this.listTop + this.rows * ROW) {
            // Maps the click height to a row: with listTop 110, a click at y 150 is row 2, then
            // offset by scroll.
            int i = this.scroll + (int) ((y - this.listTop) / ROW);
            // Clicks below the last filtered row fall through to the widgets.
            if (i < this.shown.size()) {
                this.f_96541_.m_91152_(new MarketItemScreen(this, this.shown.get(i).itemId()));
                return true;
            }
        }
        return super.m_6375_(x, y, button);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Moves three rows per wheel step and uses only the sign of delta; the result is clamped
        // to 0 through shown.size - rows, and the event is always consumed.
        this.scroll = (int) Math.max(0, Math.min(Math.max(0, this.shown.size() - this.rows), this.scroll - Math.signum(delta) * 3));
        return true;
    }

    // Right-aligned column anchors.
    private int colBuy() { return this.px + this.pw - PAD - 150; }     // buy amount
    private int colSell() { return this.px + this.pw - PAD - 100; }    // sell amount
    private int colChange() { return this.px + this.pw - PAD - 52; }   // change %
    // "보유" anchors last, flush to the panel's right inset.

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, this.px, this.py, this.pw, this.ph);
        Panel.header(g, this.f_96547_, UtopiaText.title("utopia.app.market"), this.px, this.py, this.pw);
        // Index badge, right-aligned in the header.
        Component index = UtopiaText.small(Component.m_237110_("utopia.market.index", ClientMarket.percent(ClientMarket.indexBps())));
        // Right-aligned by subtracting the rendered text width from the panel's right inset.
        g.m_280614_(this.f_96547_, index, this.px + this.pw - PAD - this.f_96547_.m_92852_(index), this.py + 12 + 6, 0xFF8A93A8, false);

        int hy = this.listTop - 10;
        g.m_280614_(this.f_96547_, UtopiaText.small("utopia.market.col.item"), this.px + PAD + 2, hy, 0xFF8A93A8, false);
        // Header labels use the same right edges as the row cells below, so each header lines up
        // with its values.
        rightAligned(g, UtopiaText.small("utopia.market.col.buy"), colBuy() + 40, hy, 0xFF8A93A8);
        rightAligned(g, UtopiaText.small("utopia.market.col.sell"), colSell() + 40, hy, 0xFF8A93A8);
        rightAligned(g, UtopiaText.small("utopia.market.col.change"), colChange() + 30, hy, 0xFF8A93A8);
        rightAligned(g, UtopiaText.small("utopia.market.col.have"), this.px + this.pw - PAD - 2, hy, 0xFF8A93A8);

        // Draws at most rows entries starting at scroll, stopping early when the list runs out.
        for (int i = 0; i < this.rows && this.scroll + i < this.shown.size(); i++) {
            MarketPackets.PriceRow r = this.shown.get(this.scroll + i);
            int y = this.listTop + i * ROW;
            boolean hover = mouseX >= this.px + PAD && mouseX < this.px + this.pw - PAD && mouseY >= y && mouseY < y + ROW;
            // Hover tint takes priority over the shading on odd rows.
            if (hover) g.m_280509_(this.px + PAD, y, this.px + this.pw - PAD, y + ROW, 0x30F2C94C);   // row rollover
            else if (i % 2 == 1) g.m_280509_(this.px + PAD, y, this.px + this.pw - PAD, y + ROW, 0x14FFFFFF); // zebra
            g.m_280480_(new ItemStack(item(r.itemId())), this.px + PAD + 2, y);
            // Clip the name to its own column so a long name shortens instead of running under the numbers.
            Component n = UtopiaText.smallClipped(this.f_96547_, Component.m_237113_(name(r.itemId())), colBuy() - (this.px + PAD + 22) - 8);
            UtopiaText.drawSmallCentered(g, this.f_96547_, n, this.px + PAD + 22, y, ROW, 0xFFE8ECF5);
            // BUY in red, SELL in blue.
            cell(g, r.buyEnabled() ? ClientMarket.exact(r.buyExact()) : "-", colBuy() + 40, y, 0xFFE5484D);
            // A side whose trading is disabled shows a dash instead of a price.
            cell(g, r.sellEnabled() ? ClientMarket.exact(r.sellExact()) : "-", colSell() + 40, y, 0xFF3E7BFA);
            Component ch = UtopiaText.small(ClientMarket.change(r.changeBp()));
            // Right-aligned against colChange() + 30 by hand, because the change text is already a
            // Component.
            UtopiaText.drawSmallCentered(g, this.f_96547_, ch, colChange() + 30 - this.f_96547_.m_92852_(ch), y, ROW, 0xFF8A93A8);
            // Inventory is recounted every frame for each visible row.
            int have = have(r.itemId());
            // When the player owns none, the cell stays blank instead of showing 0.
            cell(g, have > 0 ? MoneyText.grouped(have) : "", this.px + this.pw - PAD - 2, y, 0xFFE8ECF5);
        }
        if (this.shown.isEmpty()) {
            g.m_280614_(this.f_96547_, UtopiaText.small("utopia.market.none"), this.px + PAD + 2, this.listTop + 4, 0xFF8A93A8, false);
        }

        UtopiaText.drawSmallCentered(g, this.f_96547_, UtopiaText.small("utopia.market.list_hint"), this.px + PAD + 58, this.py + this.ph - PAD - 16, 16, 0xFF8A93A8);
        // Widgets are drawn last, so they sit above the panel and rows.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void rightAligned(GuiGraphics g, Component c, int right, int y, int color) {
        g.m_280614_(this.f_96547_, c, right - this.f_96547_.m_92852_(c), y, color, false);
    }

    /**
     * Right-aligns text against the given edge and centers it vertically within a row.
     */
    private void cell(GuiGraphics g, String text, int right, int rowY, int color) {
        Component c = UtopiaText.small(Component.m_237113_(text));
        UtopiaText.drawSmallCentered(g, this.f_96547_, c, right - this.f_96547_.m_92852_(c), rowY, ROW, color);
    }

    /**
     * Returns to the parent screen instead of closing straight to the game.
     */
    @Override
    public void m_7379_() { this.f_96541_.m_91152_(this.parent); }

    /**
     * Not pausing keeps the game running while the market is open.
     */
    @Override
    public boolean m_7043_() { return false; }
}
