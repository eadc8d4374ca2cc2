/*
 * Client screen for a player-to-player item market with three tabs that share one panel. Browse
 * and Mine send a view request through load(). receive() keeps only a Data packet whose tab
 * matches the current one, stores it and calls m_232761_; the layout method then reads page,
 * hasNext and data back into the buttons. Sell draws a 4×9 grid of the player's inventory and
 * tracks the chosen slot, count and price. Buy, list and cancel each open a ConfirmScreen whose
 * callback sends a Request, and Result keys under utopia.pmarket. come back as a coloured status
 * line.
 */
package kr.zallenex.mod.client.pmarket;

import java.util.List;
import java.util.Locale;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.AmountInput;
import kr.zallenex.mod.client.ui.ConfirmScreen;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.PlayerMarketPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Player market screen with three tabs:
 *
 *  - Browse: listings from other players, with a search box; clicking a row asks to buy it.
 *  - Sell:   the player picks an inventory stack, sets a count and a price, and lists it.
 *  - Mine:   the player's own listings; clicking an OPEN one asks to cancel it.
 *
 * Every action is confirmed in a dialog before the request is sent to the server.
 */
public class PlayerMarketScreen extends Screen implements ClientNet.DataReceiver {

    private static final int PAD = 12;
    private static final int ROW = 20;
    private static final int CELL = 18;
    /**
     * Index i in this array is also the value of tab, and the suffix of each tab button's
     * translation key.
     */
    private static final String[] TABS = {"browse", "sell", "mine"};

    private final Screen parent;
    /**
     * Selects both the layout and the view name sent to the server; only tab 2 asks for "mine",
     * and tabs 0 and 1 both ask for "browse".
     */
    private int tab; // 0 browse, 1 sell, 2 mine
    private int page;
    private String query = "";
    /**
     * Set once the player types, so focus returns to the new search field after a rebuild even if
     * the query has been cleared to empty.
     */
    private boolean searching;
    /**
     * Latest page from the server. It is null before the first answer and after a tab switch,
     * which shows the loading text and keeps the list button off.
     */
    private PlayerMarketPackets.Data data;
    /**
     * Status line from the last Result packet; messageOk picks green over red.
     */
    private Component message;
    private boolean messageOk;

    // Sell-tab state: chosen inventory slot, count and AmountInput price.
    private int slot = -1;
    /**
     * Number of items to list, kept between 1 and the selected stack's size by setCount.
     */
    private int count = 1;
    /**
     * -1 means no price entered; listing needs a value above zero.
     */
    private long price = -1L;

    private UtopiaButton listButton;
    private UtopiaButton prev;
    private UtopiaButton next;

    /**
     * Panel position and size, worked out again on each layout pass and read by click, hover and
     * draw code.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;
    /**
     * Y of the first row. It sits 18 pixels lower on Browse to make room for the search field.
     */
    private int listTop;
    private int gridX;
    private int gridY;

    public PlayerMarketScreen(Screen parent) {
        super(Component.m_237115_("utopia.app.pmarket"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 330 by 236 and always keeps a 10-pixel margin from each screen edge
        // before Panel adjusts it.
        pw = Panel.appWidth(this, Math.min(f_96543_ - 20, 330));
        ph = Panel.appHeight(this, Math.min(f_96544_ - 20, 236));
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        // Three tab buttons with 4-pixel gaps share the inner width; for pw 330 that gives
        // (330-24-8)/3 = 99 pixels each.
        int tw = (pw - PAD * 2 - 8) / 3;
        for (int i = 0; i < TABS.length; i++) {
            final int t = i;
            UtopiaButton tabButton = m_142416_(new UtopiaButton(px + PAD + i * (tw + 4), py + 42 - 2, tw, 16,
                    Component.m_237115_("utopia.pmarket.tab." + TABS[i]), () -> showTab(t)));
            // The button for the open tab is inactive, so it cannot be clicked again.
            tabButton.f_93623_ = i != tab;
        }
        int by = py + ph - PAD - 16;
        m_142416_(new UtopiaButton(px + PAD, by, 50, 16, Component.m_237115_("utopia.button.back"),
                this::m_7379_));

        listTop = py + 42 + ROW;
        if (tab == 0) {
            UtopiaTextField search = m_142416_(new UtopiaTextField(f_96547_, px + PAD, listTop, pw - PAD * 2, 14)
                    .placeholder(Component.m_237115_("utopia.pmarket.search")));
            search.m_94144_(query);
            // Each typed letter brings a page and a rebuild; the new field keeps the focus.
            if (!query.isEmpty() || searching) m_7522_(search);
            // Every change resets to page 0 and sends a fresh query; the answer then rebuilds the
            // screen.
            search.m_94151_(s -> {
                query = s;
                searching = true;
                page = 0;
                load();
            });
            listTop += 18;
        } else if (tab == 1) buildSellTab(by);

        // Cleared first so load() and scrolling on the Sell tab do not touch buttons left over
        // from an earlier layout.
        next = null;
        prev = null;
        // Pagination (browse + mine).
        if (tab != 1) {
            m_142416_(new UtopiaButton(px + pw - PAD - 100, by, 54, 16,
                    Component.m_237115_("utopia.pmarket.refresh"), this::load));
            prev = m_142416_(new UtopiaButton(px + pw - PAD - 40, by, 18, 16, Component.m_237113_("<"), () -> { page--; load(); }));
            // Both arrows start from the last known page and hasNext; load() turns them off again
            // while a request is pending.
            prev.f_93623_ = page > 0;
            next = m_142416_(new UtopiaButton(px + pw - PAD - 18, by, 18, 16, Component.m_237113_(">"), () -> { page++; load(); }));
            next.f_93623_ = data != null && data.hasNext();
        }
        // Requests data only when nothing is held or the held page belongs to the other server
        // view, so a rebuild after a packet does not loop.
        if (data == null || !data.tab().equals(serverTab())) load();
    }

    private void buildSellTab(int by) {
        // The grid is nine cells wide and centred; count, price and list controls sit 6 pixels
        // below its four rows.
        int gridW = 9 * CELL;
        gridX = px + (pw - gridW) / 2;
        gridY = listTop;
        int y = gridY + CELL * 4 + 6;
        m_142416_(new UtopiaButton(px + PAD, y, 18, 14, Component.m_237113_("-"), () -> setCount(count - 1)));
        m_142416_(new UtopiaButton(px + PAD + 70, y, 18, 14, Component.m_237113_("+"), () -> setCount(count + 1)));
        // Integer.MAX_VALUE asks setCount for the whole stack.
        m_142416_(new UtopiaButton(px + PAD + 92, y, 34, 14, Component.m_237115_("utopia.pmarket.all"), () -> setCount(Integer.MAX_VALUE)));
        AmountInput amount = new AmountInput(px + PAD, y + 18, pw - PAD * 2, 1_000_000_000L, v -> { price = v; updateList(); });
        amount.widgets().forEach(w -> m_142416_(w));
        // Puts back a price entered before the rebuild; -1 leaves the input at its default.
        if (price > 0) amount.setValue(price);
        listButton = m_142416_(new UtopiaButton(px + pw - PAD - 80, by, 80, 16,
                Component.m_237115_("utopia.pmarket.list"), this::confirmList));
        updateList();
    }

    private String serverTab() { return tab == 2 ? "mine" : "browse"; }

    /**
     * Dropping data makes the next layout pass send a request for the new tab, and clearing the
     * message hides an old result.
     */
    private void showTab(int t) {
        tab = t;
        page = 0;
        message = null;
        data = null;
        m_232761_();
    }

    private void load() {
        // Both arrows stay off until the answer arrives, which stops repeated clicks from stepping
        // past the page in flight.
        if (prev != null) prev.f_93623_ = false;
        if (next != null) next.f_93623_ = false;
        // Row count follows the panel height, so the server is asked for exactly what fits.
        UtopiaNet.sendToServer(PlayerMarketPackets.Request.view(
                serverTab(), query.strip(), page, visibleRows()));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling up presses the previous arrow, and scrolling down presses next. It only acts
        // when that arrow is active, so it can never go below page 0.
        UtopiaButton button = delta > 0 ? prev : next;
        if (tab != 1 && delta != 0 && button != null && button.f_93623_) {
            button.m_5691_();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private ItemStack selected() {
        // Returns the empty stack when no slot is chosen or there is no player, and callers test
        // for that instead of null.
        return slot < 0 || f_96541_.f_91074_ == null ? ItemStack.f_41583_
                : f_96541_.f_91074_.m_150109_().m_8020_(slot);
    }

    private void setCount(int n) {
        ItemStack s = selected();
        // Clamps to 1..stack size. For a stack of 16, n = 20 gives 16 and n = 0 gives 1; an empty
        // selection always gives 1.
        count = s.m_41619_() ? 1 : Math.max(1, Math.min(s.m_41613_(), n));
    }

    private void updateList() {
        // data must be loaded because the confirm dialog needs data.listFee to show the fee.
        if (listButton != null) listButton.f_93623_ = !selected().m_41619_() && price > 0 && data != null;
    }

    private void confirmList() {
        ItemStack s = selected();
        if (s.m_41619_() || price <= 0 || data == null) return;
        int sl = slot; // capture: the screen may rebuild before the dialog answers
        // The stack can have shrunk since count was set, so n is clamped again. For example, count
        // 32 with 20 left sends 20.
        int n = Math.min(count, s.m_41613_());
        long pr = price;
        f_96541_.m_91152_(new ConfirmScreen(this, Component.m_237115_("utopia.pmarket.list"),
                List.of(Component.m_237110_("utopia.pmarket.confirm.list", s.m_41786_(), n,
                                MoneyText.grouped(pr)),
                        Component.m_237110_("utopia.pmarket.confirm.list_fee",
                                MoneyText.grouped(data.listFee(pr)))),
                Component.m_237115_("utopia.pmarket.list"),
                () -> UtopiaNet.sendToServer(new PlayerMarketPackets.Request(
                        "list", "mine", "", 0, visibleRows(), sl, n, pr, 0L))));
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof PlayerMarketPackets.Data d) {
            if (!d.tab().equals(serverTab())) return;
            // An empty page past the first, such as after the last row on it was bought, steps
            // back one page and asks again.
            if (d.rows().isEmpty() && d.page() > 0) { page = d.page() - 1; load(); return; }
            data = d;
            page = d.page();
            m_232761_();
        } else if (packet instanceof CashPackets.Result r && r.key().startsWith("utopia.pmarket.")) {
            // Only keys ending in listed, bought or cancelled count as success; any other
            // utopia.pmarket. key is shown in red.
            messageOk = r.key().endsWith("listed") || r.key().endsWith("bought") || r.key().endsWith("cancelled");
            message = Component.m_237115_(r.key());
            // A finished listing clears the Sell choice so the same slot is not offered twice.
            if (r.key().endsWith("listed")) { slot = -1; price = -1; count = 1; }
            m_232761_();
        }
    }

    private List<PlayerMarketPackets.Row> rows() {
        // The Sell tab never shows rows, even though data holds a browse page for its fees.
        return data == null || tab == 1 ? List.of() : data.rows();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Widgets get the click first, so buttons and fields inside the list area win over row
        // clicks.
        if (super.m_6375_(mx, my, button)) return true;
        // Sell tab: select inventory stack.
        if (tab == 1 && f_96541_.f_91074_ != null && mx >= gridX && mx < gridX + 9 * CELL
                && my >= gridY && my < gridY + CELL * 4) {
            int col = (int) ((mx - gridX) / CELL);
            int row = (int) ((my - gridY) / CELL);
            // Rows 0 to 2 map to inventory indices 9–35 and the bottom row to 0–8. For example,
            // row 2 col 8 gives 9+18+8 = 35, and row 3 col 4 gives 4.
            int s = row < 3 ? 9 + row * 9 + col : col;
            // Clicks on empty cells are taken but leave the choice as it was.
            if (!f_96541_.f_91074_.m_150109_().m_8020_(s).m_41619_()) {
                slot = s;
                setCount(Integer.MAX_VALUE);
                updateList();
            }
            return true;
        }
        // Row click: buy (browse) / cancel (mine-open).
        List<PlayerMarketPackets.Row> rs = rows();
        if (button == 0 && my >= listTop && mx >= px + PAD && mx < px + pw - PAD) {
            // Each row is ROW pixels tall; a click at listTop+45 lands on index 2.
            int i = (int) ((my - listTop) / ROW);
            if (i >= 0 && i < Math.min(rs.size(), visibleRows())) {
                PlayerMarketPackets.Row r = rs.get(i);
                // Your own listings on Browse cannot be bought, so the click falls through and
                // returns false.
                if (tab == 0 && !r.mine() && data != null) {
                    // The dialog shows price, fee and their sum. With price 1,000 and fee 50, for
                    // example, the total line reads 1,050.
                    long fee = data.buyFee(r.price());
                    f_96541_.m_91152_(new ConfirmScreen(this, Component.m_237115_("utopia.pmarket.buy"),
                            List.of(Component.m_237110_("utopia.pmarket.confirm.buy", r.item().m_41786_(),
                                            r.item().m_41613_(), r.seller()),
                                    Component.m_237110_("utopia.pmarket.confirm.buy_total",
                                            MoneyText.grouped(r.price()),
                                            MoneyText.grouped(fee),
                                            MoneyText.grouped(r.price() + fee))),
                            Component.m_237115_("utopia.pmarket.buy"),
                            () -> UtopiaNet.sendToServer(new PlayerMarketPackets.Request(
                                    "buy", "browse", query.strip(), page, visibleRows(), 0, 0, 0L, r.id()))));
                    return true;
                }
                // Only listings with status OPEN can be cancelled; rows with any other status do
                // nothing.
                if (tab == 2 && "OPEN".equals(r.status())) {
                    f_96541_.m_91152_(new ConfirmScreen(this, Component.m_237115_("utopia.pmarket.cancel"),
                            List.of(Component.m_237110_("utopia.pmarket.confirm.cancel", r.item().m_41786_(),
                                    r.item().m_41613_())),
                            Component.m_237115_("utopia.pmarket.cancel"),
                            () -> UtopiaNet.sendToServer(new PlayerMarketPackets.Request(
                                    "cancel", "mine", "", page, visibleRows(), 0, 0, 0L, r.id()))));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Space left after the bottom buttons, divided by ROW and never below 1. With ph 236 Browse
     * fits (236-46-80)/20 = 5 rows and Mine fits (236-46-62)/20 = 6.
     */
    private int visibleRows() { return Math.max(1, (py + ph - 28 - 18 - listTop) / ROW); }

    private static String left(long ms) {
        // Negative times count as zero. Output uses the largest whole unit: 5,400,000 ms is 90
        // minutes and gives 1 with the hour suffix; 3,000 minutes gives 2 with the day suffix.
        long m = Math.max(0, ms) / 60000;
        return m >= 1440 ? (m / 1440) + "일" : m >= 60 ? (m / 60) + "시간" : m + "분";
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, f_96547_, UtopiaText.title("utopia.app.pmarket"), px, py, pw);

        if (data != null && tab != 2) {
            // Fee fields are divided by 100 and shown with one decimal, so 250 appears as 2.5.
            // Mine hides the fees.
            Component fees = UtopiaText.small(Component.m_237110_(
                    "utopia.pmarket.fees", String.format("%.1f", data.listFeeBps() / 100.0),
                    String.format("%.1f", data.buyFeeBps() / 100.0)));
            g.m_280614_(f_96547_, fees, px + pw - PAD - f_96547_.m_92852_(fees), py + PAD + 6, 0xFF8A93A8, false);
        }

        if (tab == 1) {
            renderSell(g, mouseX, mouseY);
        } else if (data == null) {
            g.m_280614_(f_96547_, UtopiaText.small("utopia.picker.loading"), px + PAD + 2, listTop + 4, 0xFF8A93A8, false);
        } else if (rows().isEmpty()) {
            UtopiaText.drawSmallWrapped(g, f_96547_, Component.m_237115_(
                    tab == 0 ? "utopia.pmarket.empty" : "utopia.pmarket.mine_empty"),
                    px + PAD + 2, listTop + 4, pw - PAD * 2 - 4, 0xFF8A93A8);
        } else {
            long now = System.currentTimeMillis();
            List<PlayerMarketPackets.Row> rs = rows();
            for (int i = 0; i < Math.min(rs.size(), visibleRows()); i++) {
                PlayerMarketPackets.Row r = rs.get(i);
                int y = listTop + i * ROW;
                boolean hover = mouseX >= px + PAD && mouseX < px + pw - PAD && mouseY >= y && mouseY < y + ROW;
                g.m_280509_(px + PAD, y, px + pw - PAD, y + ROW - 2, hover ? 0x30F2C94C : 0x18FFFFFF);
                g.m_280480_(r.item(), px + PAD + 2, y + 1);
                g.m_280370_(f_96547_, r.item(), px + PAD + 2, y + 1);
                Component name = UtopiaText.smallClipped(f_96547_, r.item().m_41786_(), pw / 2 - 40);
                UtopiaText.drawSmallCentered(g, f_96547_, name, px + PAD + 22, y, 18, 0xFFE8ECF5);
                Component priceText = UtopiaText.small(Component.m_237113_(MoneyText.grouped(r.price()) + "원"));
                UtopiaText.drawSmallCentered(g, f_96547_, priceText, px + pw - PAD - 4 - f_96547_.m_92852_(priceText), y, 18, 0xFFF2C94C);
                Component meta = tab == 0 ? UtopiaText.small(Component.m_237113_(r.seller() + " · " + left(r.expiresAt() - now)))
                        : UtopiaText.small(Component.m_237115_("utopia.pmarket.status." + r.status().toLowerCase(Locale.ROOT)));
                // The meta text is right-aligned so it ends 8 pixels left of the price.
                UtopiaText.drawSmallCentered(g, f_96547_, meta, px + pw - PAD - 4 - f_96547_.m_92852_(priceText) - 8 - f_96547_.m_92852_(meta), y, 18, 0xFF8A93A8);
            }
        }

        if (message != null) {
            UtopiaText.drawSmallCentered(g, f_96547_, message, px + PAD + 56, py + ph - PAD - 16, 16,
                    messageOk ? 0xFF46A758 : 0xFFE5484D);
        }
        // The page number only shows when there is more than one page.
        if (tab != 1 && data != null && (page > 0 || data.hasNext())) {
            Component pageText = UtopiaText.small(Component.m_237113_(String.valueOf(page + 1)));
            UtopiaText.drawSmallCentered(g, f_96547_, pageText, px + pw - PAD - 18 - 86 - f_96547_.m_92852_(pageText), py + ph - PAD - 16, 16, 0xFF8A93A8);
        }
        // Widgets are drawn after the list, and the tooltip comes last so it sits above
        // everything.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        ItemStack hovered = hoveredItem(mouseX, mouseY);
        if (!hovered.m_41619_()) g.m_280153_(f_96547_, hovered, mouseX, mouseY);
    }

    private ItemStack hoveredItem(int mouseX, int mouseY) {
        if (tab == 1) {
            if (f_96541_.f_91074_ == null) return ItemStack.f_41583_;
            for (int row = 0; row < 4; row++) for (int col = 0; col < 9; col++) {
                int x = gridX + col * CELL;
                // The bottom inventory row is drawn 2 pixels lower to set it apart from the three
                // rows above it.
                int y = gridY + row * CELL + (row == 3 ? 2 : 0);
                if (mouseX >= x && mouseX < x + CELL - 1 && mouseY >= y && mouseY < y + CELL - 1) {
                    return f_96541_.f_91074_.m_150109_().m_8020_(row < 3 ? 9 + row * 9 + col : col);
                }
            }
            return ItemStack.f_41583_;
        }
        if (data == null) return ItemStack.f_41583_;
        List<PlayerMarketPackets.Row> rs = rows();
        for (int i = 0; i < Math.min(rs.size(), visibleRows()); i++) {
            int y = listTop + i * ROW;
            // Only the left half of a row, the icon and name, shows the item tooltip.
            if (mouseX >= px + PAD && mouseX < px + PAD + pw / 2 && mouseY >= y && mouseY < y + ROW - 2) {
                return rs.get(i).item();
            }
        }
        return ItemStack.f_41583_;
    }

    private void renderSell(GuiGraphics g, int mouseX, int mouseY) {
        if (f_96541_.f_91074_ == null) return;
        Inventory inv = f_96541_.f_91074_.m_150109_();
        for (int row = 0; row < 4; row++) for (int col = 0; col < 9; col++) {
            int s = row < 3 ? 9 + row * 9 + col : col;
            int x = gridX + col * CELL;
            int y = gridY + row * CELL + (row == 3 ? 2 : 0);
            g.m_280509_(x, y, x + CELL - 1, y + CELL - 1, s == slot ? 0x80F2C94C : 0x30FFFFFF);
            ItemStack st = inv.m_8020_(s);
            if (!st.m_41619_()) {
                g.m_280480_(st, x + 1, y + 1);
                g.m_280370_(f_96547_, st, x + 1, y + 1);
            }
        }
        int y = gridY + CELL * 4 + 6;
        ItemStack s = selected();
        // Shows the count clamped to the current stack size, or 0 with nothing picked.
        g.m_280614_(f_96547_, UtopiaText.small(Component.m_237113_(String.valueOf(s.m_41619_() ? 0 : Math.min(count, s.m_41613_())))),
                px + PAD + 26, y + 3, 0xFFE8ECF5, false);
        Component info = s.m_41619_() ? UtopiaText.small("utopia.pmarket.pick")
                : UtopiaText.small(Component.m_237110_("utopia.pmarket.sell_info", s.m_41786_(),
                price > 0 && data != null ? MoneyText.grouped(data.listFee(price)) : "-"));
        g.m_280614_(f_96547_, info, px + PAD + 132, y + 3, s.m_41619_() ? 0xFF8A93A8 : 0xFFE8ECF5, false);
    }

    /**
     * Empty override: the backdrop is drawn by ScreenBackdrop.draw inside the render method
     * instead.
     */
    @Override public void m_280273_(GuiGraphics g) {}
    /**
     * Also used by the Back button; it reopens the screen this one was opened from.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }
}
