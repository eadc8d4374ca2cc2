/*
 * Shows one market item's price detail in a panel: quotes, holdings, a price line with volume bars
 * over a chosen range, range and quantity controls, and buy and sell buttons. The screen asks the
 * server for a MarketPackets.Detail through request(), and receive() stores each matching reply in
 * data, which the layout, the trade buttons and every draw method read. m_86600_ repeats the
 * request slowly while data matches the shown range and quantity, and fast while it does not. The
 * buy and sell buttons only ask ClientMarket for a quote; TradeResult and Prices packets make the
 * screen fetch fresh detail.
 */
package kr.zallenex.mod.client.market;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import kr.zallenex.core.market.Market;
import kr.zallenex.core.market.PricePoint;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ClientState;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.market.MarketCharts;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.MarketPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/** Visual price detail for an item: range chart, buy/sell quotes, and buy/sell actions. */
public class MarketItemScreen extends Screen implements ClientNet.DataReceiver {

    /**
     * Inner margin in pixels between the panel edge and its contents, reused for the chart, tabs
     * and button rows.
     */
    private static final int PAD = 12;
    /** Real-time ranges the detail view offers. */
    private static final int[] RANGES = MarketCharts.GAME_RANGES;
    /**
     * Number of m_86600_ calls between polls once data matches the shown range and quantity.
     */
    private static final int REFRESH_TICKS = 100;
    /** Poll fast until the detail matches a just-changed quantity or range. */
    private static final int RETRY_TICKS = 20;
    /**
     * Quantities offered as one-click buttons; setQty still clamps them to MarketPackets.MAX_QTY.
     */
    private static final int[] PRESETS = {16, 32, 64};

    /**
     * Counts m_86600_ calls since the last request; reset whenever a request is sent or a matching
     * detail arrives.
     */
    private int refreshTicks;

    private final Screen parent;
    private final String itemId;
    private final ItemStack icon;

    /**
     * Selected chart range in minutes, sent with every request; received details for any other
     * range are ignored.
     */
    private int minutes = 60;
    private MarketPackets.Detail data; // latest detail (null until received)
    /**
     * First point of the price line, derived from the candles and points of the latest detail;
     * null makes the chart show its empty message and skip the line.
     */
    private PricePoint chartStart;
    /**
     * Tooltip found by drawChart during the current render; cleared at the start of each render
     * and drawn after the widgets.
     */
    private Component chartTooltip;
    private Component message; // trade result, quote progress or an error
    private boolean messageOk;
    private final List<UtopiaButton> rangeTabs = new ArrayList<>();

    private int qty = 1; // 0 means "field blank / being edited"
    private UtopiaTextField qtyField;
    private UtopiaButton buyButton;
    private UtopiaButton sellButton;
    private boolean updatingField; // suppresses our own setValue() re-entry

    /**
     * Panel rectangle (x, y, width, height), computed in m_7856_ and used for all placement.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;
    /**
     * Chart rectangle; the price area takes the top part (see priceH) and the volume bars the
     * rest.
     */
    private int chartX;
    private int chartY;
    private int chartW;
    private int chartH;

    /**
     * The title comes from MarketAppScreen.name and the drawn icon from a fresh stack of the item
     * it resolves for itemId.
     */
    public MarketItemScreen(Screen parent, String itemId) {
        super(Component.m_237113_(MarketAppScreen.name(itemId)));
        this.parent = parent;
        this.itemId = itemId;
        this.icon = new ItemStack(MarketAppScreen.item(itemId));
    }

    private void request() {
        // Quantity 0 means the field is blank, so at least 1 is sent; the reply's qty then differs
        // from 0, but m_86600_ does not count that as stale.
        UtopiaNet.sendToServer(new MarketPackets.DetailRequest(itemId, minutes, Math.max(1, qty)));
    }

    @Override
    protected void m_7856_() {
        // The panel is capped at 380 by 232 and shrunk on small windows, then centered.
        pw = Panel.appWidth(this, Math.min(f_96543_ - 16, 380));
        ph = Panel.appHeight(this, Math.min(f_96544_ - 12, 232));
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        // Cleared so that running this layout again does not leave tabs from an earlier pass in
        // the list that render indexes by range.
        rangeTabs.clear();
        // Splits the inner width evenly among the tabs with 2-pixel gaps; with four ranges and pw
        // 380 each tab is (380 - 24 - 6) / 4 = 87 pixels wide.
        int tabWidth = Math.max(1, (pw - PAD * 2 - (RANGES.length - 1) * 2) / RANGES.length);
        for (int i = 0; i < RANGES.length; i++) {
            int d = RANGES[i];
            var b = m_142416_(new UtopiaButton(px + PAD + i * (tabWidth + 2), py + 42, tabWidth, 14, rangeLabel(d), () -> {
                // Clicking the tab already selected does nothing; a new range resets the counter
                // and requests at once instead of waiting for the poll.
                if (minutes != d) {
                    minutes = d;
                    refreshTicks = 0;
                    request();
                    updateTabs();
                }
            }));
            rangeTabs.add(b);
        }
        updateTabs();

        // Rows are laid out bottom-up: back button at the bottom, trade row 26 pixels above it,
        // then a 24-pixel stats block, with the chart taking whatever height remains (at least
        // 36).
        int backY = py + ph - PAD - 16;
        int tradeY = backY - 10 - 16;
        int statsH = 24;
        chartX = px + PAD;
        // The chart starts 30 pixels below the tabs, leaving room for the quote line drawn at py +
        // 42 + 18.
        chartY = py + 42 + 30;
        chartW = pw - PAD * 2;
        chartH = Math.max(36, tradeY - 8 - statsH - 6 - chartY);

        m_142416_(new UtopiaButton(px + PAD, backY, 50, 16, Component.m_237115_("utopia.button.back"), this::m_7379_));
        // The admin button is added only when data has arrived, because AdminItemScreen is built
        // from that detail.
        if (ClientState.isAdmin() && data != null) {
            m_142416_(new UtopiaButton(px + pw - PAD - 70, backY, 70, 16,
                    Component.m_237115_("utopia.market.admin.open"),
                    () -> f_96541_.m_91152_(new AdminItemScreen(this, data))));
        }

        int x = px + PAD;
        // Each qtyButton call returns the x for the next control, so the trade row is packed left
        // to right.
        x = qtyButton(x, tradeY, 16, "-", () -> setQty(qty - 1));
        qtyField = new UtopiaTextField(f_96547_, x, tradeY, 36, 16);
        qtyField.m_94199_(4);
        // Filter allows at most four digits, which keeps Integer.parseInt in onQtyTyped from
        // overflowing; an empty string is allowed while editing.
        qtyField.m_94153_(s -> s.matches("\\d{0,4}"));
        qtyField.m_94144_(qty > 0 ? String.valueOf(qty) : "");
        qtyField.m_94151_(this::onQtyTyped);
        m_142416_(qtyField);
        x += 36 + 2;
        x = qtyButton(x, tradeY, 16, "+", () -> setQty(qty + 1));
        x += 4;
        for (int preset : PRESETS) {
            x = qtyButton(x, tradeY, 22, String.valueOf(preset), () -> setQty(preset));
        }
        x += 4;
        // Buy and sell share the width left after the quantity controls, at least 40 each; the
        // sell button is anchored to the right edge.
        int tw = Math.max(40, (px + pw - PAD - x - 4) / 2);
        buyButton = m_142416_(new UtopiaButton(x, tradeY, tw, 16, Component.m_237119_(), () -> quote(true), 0xFFE5484D));
        sellButton = m_142416_(new UtopiaButton(px + pw - PAD - tw, tradeY, tw, 16, Component.m_237119_(), () -> quote(false), 0xFF3E7BFA));
        // Sets button state and labels from whatever data is present, so both start disabled
        // before the first detail.
        updateTrade();
        // Requests only when no detail is held yet, so laying out again after data arrives does
        // not send a second request.
        if (data == null) {
            request();
        }
    }

    /** Adds a quantity button and returns the x where the next control starts. */
    private int qtyButton(int x, int y, int w, String label, Runnable action) {
        m_142416_(new UtopiaButton(x, y, w, 16, Component.m_237113_(label), action));
        return x + w + 2;
    }

    /**
     * Called with the field's new text; the updatingField guard drops the call made when setQty
     * writes the clamped value back into the field.
     */
    private void onQtyTyped(String s) {
        if (updatingField) {
            return;
        }
        // Blank text sets qty to 0 rather than 1, which disables trading and shows the "none"
        // estimate until a number is entered.
        int n = s.isEmpty() ? 0 : Integer.parseInt(s);
        if (n > MarketPackets.MAX_QTY) {
            // Example: with a maximum of 500, typing 999 goes through setQty, which stores 500 and
            // rewrites the field to "500".
            setQty(n); // clamp and write the clamped value back
        } else {
            qty = n;
            qtyChanged();
        }
    }

    private void setQty(int n) {
        // Clamps into 1..MAX_QTY, so the minus button cannot go below 1 and presets cannot exceed
        // the maximum.
        qty = Math.max(1, Math.min(MarketPackets.MAX_QTY, n));
        // Flag is raised only around the field update, so typing by the user still reaches
        // onQtyTyped.
        updatingField = true;
        qtyField.m_94144_(String.valueOf(qty));
        updatingField = false;
        qtyChanged();
    }

    private void qtyChanged() {
        updateTrade();
        // Caps the counter at 14; a changed quantity makes data stale (interval 20), so the next
        // request comes after at least 6 more calls, and each further keystroke pushes it back
        // again.
        refreshTicks = Math.min(refreshTicks, 14);
    }

    /** Enable a button only when trading is allowed and stock or holdings cover the quantity. */
    private void updateTrade() {
        // Buying also needs the market stock to cover qty; selling needs the player's holdings
        // (have) to cover it.
        buyButton.f_93623_ = data != null && qty > 0
                && data.buyEnabled() && data.stock() >= qty;
        sellButton.f_93623_ = data != null && qty > 0
                && data.sellEnabled() && data.have() >= qty;
        // Labels are recomputed with the enabled state so the color appears only on an active
        // button.
        buyButton.m_93666_(tradeLabel("utopia.market.buy", buyButton.f_93623_, 0xFFE5484D));
        sellButton.m_93666_(tradeLabel("utopia.market.sell", sellButton.f_93623_, 0xFF3E7BFA));
    }

    private static Component tradeLabel(String key, boolean active, int color) {
        Component label = Component.m_237115_(key);
        // Copies the translated label and sets its style color from the low 24 bits of the ARGB
        // value; inactive labels keep the default style.
        return active ? label.m_6881_().m_130938_(s -> s.m_178520_(color & 0xFFFFFF)) : label;
    }

    /**
     * Shows a loading message and hands the quote to ClientMarket with this screen as receiver; no
     * trade is sent from here.
     */
    private void quote(boolean buy) {
        if (qty < 1) {
            return;
        }
        message = Component.m_237115_("utopia.market.quote.loading");
        messageOk = true;
        ClientMarket.requestQuote(this, itemId, buy, qty);
    }

    private void updateTabs() {
    }

    /**
     * Picks the largest whole unit: 2880 gives 2 days, 120 gives 2 hours, 90 gives 90 minutes.
     */
    static Component rangeLabel(int minutes) {
        return minutes % 1440 == 0
                ? Component.m_237110_("utopia.market.range.days", minutes / 1440)
                : minutes % 60 == 0
                ? Component.m_237110_("utopia.market.range.hours", minutes / 60)
                : Component.m_237110_("utopia.market.range.minutes", minutes);
    }

    @Override
    public void m_86600_() {
        // Stale when nothing has arrived, the detail is for another range, or a non-blank quantity
        // differs from the one the server quoted.
        boolean stale = data == null
                || data.minutes() != minutes
                || (qty > 0 && data.qty() != qty);
        int interval = stale ? RETRY_TICKS : REFRESH_TICKS;
        // Pre-increment counts this call; with the fast interval a request goes out on the 20th
        // call after the last reset.
        if (++refreshTicks >= interval) {
            refreshTicks = 0;
            request();
        }
    }

    @Override
    public void receive(Object packet) {
        // Details for another item or for a range no longer selected are dropped, so a late reply
        // cannot overwrite the current view.
        if (packet instanceof MarketPackets.Detail d && d.itemId().equals(itemId) && d.minutes() == minutes) {
            this.chartStart = Market.chartStart(d.candles(), d.points());
            // The first detail goes through m_232761_ instead of updateTrade; m_7856_ adds the
            // admin button only once data is non-null.
            boolean first = data == null;
            data = d;
            refreshTicks = 0;
            if (first) {
                m_232761_();
            } else {
                updateTrade();
            }
        } else if (packet instanceof MarketPackets.TradeResult r) {
            messageOk = r.ok();
            message = r.ok()
                    ? Component.m_237110_(
                    r.buy() ? "utopia.market.bought" : "utopia.market.sold", r.qty(),
                    MoneyText.grouped(r.total()), MoneyText.grouped(r.tax()))
                    : ClientMarket.failure(r);
            request();
        } else if (packet instanceof MarketPackets.Prices) {
            request();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Reset every frame so a tooltip only appears while drawChart finds the mouse over a
        // candle.
        chartTooltip = null;
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);

        Component title = UtopiaText.titleText(m_96636_());
        if (data != null) {
            Component idx = UtopiaText.small(
                    Component.m_237110_("utopia.market.index", ClientMarket.percent(data.indexBps())));
            // Width left for the title after the index label, a 6-pixel gap and 32 pixels on the
            // left; a longer title is cut to fit together with the ellipsis.
            int titleWidth = Math.max(0, pw - PAD - f_96547_.m_92852_(idx) - 6 - 32);
            if (f_96547_.m_92852_(title) > titleWidth) {
                Component ellipsis = UtopiaText.titleText(Component.m_237113_("…"));
                String cut = f_96547_.m_92854_(
                        title, Math.max(0, titleWidth - f_96547_.m_92852_(ellipsis))).getString();
                title = UtopiaText.titleText(Component.m_237113_(cut + "…"));
            }
        }
        Panel.header(g, f_96547_, title, px + 18, py, pw - 18);
        g.m_280480_(icon, px + PAD + 1, py + PAD + 1);

        // Underlines the tab of the selected range with a 1-pixel bar just below it, inset 2
        // pixels on each side.
        for (int i = 0; i < RANGES.length; i++) {
            if (RANGES[i] == minutes) {
                var b = rangeTabs.get(i);
                g.m_280509_(b.m_252754_() + 2, b.m_252907_() + b.m_93694_(),
                        b.m_252754_() + b.m_5711_() - 2, b.m_252907_() + b.m_93694_() + 1, 0xFFF2C94C);
            }
        }

        // While no detail for the selected range is held, only the loading text and the widgets
        // are drawn; the methods below all read data.
        if (data == null || data.minutes() != minutes) {
            g.m_280614_(f_96547_, UtopiaText.small("utopia.picker.loading"), px + PAD, py + 42 + 18, 0xFF8A93A8, false);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        int y0 = py + 42 + 18;
        Component buy = UtopiaText.small(Component.m_237110_("utopia.market.detail.buy",
                ClientMarket.exact(data.buyExact())));
        Component sell = UtopiaText.small(Component.m_237110_("utopia.market.detail.sell",
                ClientMarket.exact(data.sellExact())));
        g.m_280614_(f_96547_, buy, px + PAD, y0, 0xFFE5484D, false);
        // Quote, sell and holdings texts are placed one after another with 10-pixel gaps, each
        // starting at the previous text's measured width.
        int sx = px + PAD + f_96547_.m_92852_(buy) + 10;
        g.m_280614_(f_96547_, sell, sx, y0, 0xFF3E7BFA, false);
        Component have = UtopiaText.small(
                Component.m_237110_("utopia.market.detail.have", MoneyText.grouped(data.have())));
        g.m_280614_(f_96547_, have, sx + f_96547_.m_92852_(sell) + 10, y0, 0xFFE8ECF5, false);
        Component idx = UtopiaText.small(
                Component.m_237110_("utopia.market.index", ClientMarket.percent(data.indexBps())));
        g.m_280614_(f_96547_, idx, px + pw - PAD - f_96547_.m_92852_(idx), py + PAD + 6, 0xFF8A93A8, false);

        // Computed once and passed to both the grid labels and the price line, so they share one
        // vertical scale.
        long[] range = priceRange();
        drawChart(g, range, mouseX, mouseY);
        drawStats(g, chartY + chartH + 6);

        drawEstimate(g, buyButton, data.buyTotal(), "utopia.market.estimate.buy");
        drawEstimate(g, sellButton, data.sellTotal(), "utopia.market.estimate.sell");
        // The message is centered in the bottom row starting past the 50-pixel back button.
        if (message != null) {
            UtopiaText.drawSmallCentered(g, f_96547_, message, px + PAD + 58,
                    py + ph - PAD - 16, 16, messageOk ? 0xFF46A758 : 0xFFE5484D);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (chartTooltip != null) {
            g.m_280557_(f_96547_, chartTooltip, mouseX, mouseY);
        }
    }

    /** Vertical range from the chart start, closes and the current mid, so live prices never clip. */
    private long[] priceRange() {
        // Starts from the current mid so the range is valid with no candles; candles with close 0
        // are skipped as they carry no price.
        long lo = data.mid();
        long hi = data.mid();
        if (chartStart != null) {
            lo = Math.min(lo, chartStart.price());
            hi = Math.max(hi, chartStart.price());
        }
        for (var k : data.candles()) {
            if (k.close() != 0) {
                lo = Math.min(lo, k.close());
                hi = Math.max(hi, k.close());
            }
        }
        // Adds 10% of the span above and below, at least 1: lo 100 and hi 200 give 90..210, and lo
        // = hi = 50 gives 49..51. The bottom is kept at 0 or above and the top is capped at
        // Long.MAX_VALUE.
        long pad = Math.max(1, (hi - lo) / 10);
        return new long[]{Math.max(0, lo - pad), hi > Long.MAX_VALUE - pad ? Long.MAX_VALUE : hi + pad};
    }

    private int priceH() {
        // The price area takes three quarters of the chart height less 2, at least 24 pixels; the
        // volume area gets what remains.
        return Math.max(24, chartH * 3 / 4 - 2);
    }

    private int yOf(long price, long[] r) {
        long span = Math.max(1, r[1] - r[0]);
        int h = priceH();
        // Linear map with larger prices higher: r[0] lands at chartY + h - 1 and r[1] at chartY +
        // 1; span is at least 1 to avoid dividing by zero.
        return chartY + h - 1 - (int) ((double) (price - r[0]) / span * (h - 2));
    }

    private static int alpha(int color, int a) {
        // Replaces the alpha byte of an ARGB color, for example alpha(c, 0x88) for the volume
        // bars.
        return (color & 0xFFFFFF) | (a << 24);
    }

    private void drawEstimate(GuiGraphics g, UtopiaButton button, long total, String key) {
        // Shows "none" for a blank quantity or a negative total, "loading" while the detail still
        // holds the quote for an older quantity, and otherwise the quoted total.
        Component text = UtopiaText.small(qty < 1
                ? Component.m_237115_("utopia.market.estimate.none")
                : data.qty() != qty
                ? Component.m_237115_("utopia.market.estimate.loading")
                : total < 0
                ? Component.m_237115_("utopia.market.estimate.none")
                : Component.m_237110_(key, MoneyText.grouped(total)));
        // Centers the estimate under its button, just below the button's bottom edge.
        int x = button.m_252754_() + (button.m_5711_() - f_96547_.m_92852_(text)) / 2;
        UtopiaText.drawSmallCentered(g, f_96547_, text, x, button.m_252907_() + button.m_93694_(), 10, 0xFF8A93A8);
    }

    private void drawChart(GuiGraphics g, long[] r, int mouseX, int mouseY) {
        int x = chartX, y = chartY, priceHeight = priceH();
        int volTop = y + priceHeight + 3, volBottom = y + chartH;
        g.m_280509_(x, y, x + chartW, y + priceHeight, 0x50000000);
        g.m_280509_(x, volTop, x + chartW, volBottom, 0x38000000);
        for (int i = 0; i <= 2; i++) {
            // Three grid lines at the top, middle and bottom of the price range, with labels
            // clamped to stay inside the price area.
            long price = i == 0 ? r[1] : i == 1 ? r[0] + (r[1] - r[0]) / 2 : r[0];
            int gy = yOf(price, r);
            g.m_280509_(x, gy, x + chartW, gy + 1, 0x18FFFFFF);
            g.m_280614_(f_96547_, UtopiaText.small(Component.m_237113_(MoneyText.grouped(price))),
                    x + 2, Math.max(y + 1, Math.min(y + priceHeight - 9, gy - 8)), 0xFF8A93A8, false);
        }

        List<kr.zallenex.core.market.Market.Candle> ks = data.candles();
        // With no chart start the empty message is shown, but candles and volume bars below are
        // still drawn if present.
        if (chartStart == null) {
            Component empty = UtopiaText.small("utopia.market.chart.empty");
            g.m_280614_(f_96547_, empty, x + (chartW - f_96547_.m_92852_(empty)) / 2,
                    y + priceHeight / 2 - 3, 0xFF8A93A8, false);
        }
        // No candles means no time axis, so only the current price is printed and the rest of the
        // chart is skipped.
        if (ks.isEmpty()) {
            Component current = UtopiaText.small(
                    Component.m_237110_("utopia.market.chart.current", MoneyText.grouped(data.mid())));
            g.m_280614_(f_96547_, current, x + Math.max(2, chartW - f_96547_.m_92852_(current) - 2),
                    y + 2, 0xFFF2C94C, false);
            return;
        }

        // The time axis spans from the first candle's start to the last candle's end.
        long rangeStart = ks.get(0).startTick();
        long rangeEnd = ks.get(ks.size() - 1).endTick();
        // Starts at 1 so bar heights never divide by zero when every candle has no volume.
        long maxVol = 1;
        for (var k : ks) {
            maxVol = Math.max(maxVol, k.buyQty() + k.sellQty());
        }
        int hoverIndex = -1;
        int hoverStart = -1;
        int hoverEnd = -1;
        for (int i = 0; i < ks.size(); i++) {
            var k = ks.get(i);
            int sx = chartTimeX(k.startTick(), rangeStart, rangeEnd);
            int ex = chartTimeX(k.endTick(), rangeStart, rangeEnd);
            int cx = sx + (ex - sx) / 2;
            // Bars fill 60% of their candle's slot, at least 1 pixel, centered in the slot.
            int barWidth = Math.max(1, Math.round((ex - sx) * 0.6f));
            long vol = k.buyQty() + k.sellQty();
            if (vol > 0) {
                int vh = Math.max(1, (int) ((volBottom - volTop - 1) * vol / maxVol));
                // Bar color shows which side traded more; a tie counts as buying.
                int vc = k.buyQty() >= k.sellQty() ? 0xFFE5484D : 0xFF3E7BFA;
                g.m_280509_(cx - barWidth / 2, volBottom - vh, cx - barWidth / 2 + barWidth, volBottom, alpha(vc, 0x88));
            }
            // Hover covers the whole slot height, price and volume areas alike; the later branch
            // decides which tooltip applies by mouseY.
            if (mouseX >= sx && mouseX < ex && mouseY >= y && mouseY < volBottom) {
                hoverIndex = i;
                hoverStart = sx;
                hoverEnd = ex;
            }
        }

        // Dashed horizontal line at the current mid: 2-pixel dashes every 4 pixels, the last one
        // clipped at the chart edge.
        int ny = yOf(data.mid(), r);
        for (int dx = x; dx < x + chartW; dx += 4) {
            g.m_280509_(dx, ny, Math.min(dx + 2, x + chartW), ny + 1, 0x80FFFFFF);
        }
        if (chartStart != null) {
            drawPriceLine(g, ks, r, rangeStart, rangeEnd);
        }

        Component current = UtopiaText.small(
                Component.m_237110_("utopia.market.chart.current", MoneyText.grouped(data.mid())));
        int currentX = Math.max(x + 2, x + chartW - f_96547_.m_92852_(current) - 2);
        // The current-price label sits just above the dashed line but is clamped to stay within
        // the price area.
        int currentY = Math.max(y + 1, Math.min(y + priceHeight - 9, ny - 9));
        g.m_280509_(currentX - 2, currentY - 2, x + chartW, currentY + 7, 0xB005080F);
        g.m_280614_(f_96547_, current, currentX, currentY, 0xFFF2C94C, false);

        Component from = UtopiaText.small(
                Component.m_237110_("utopia.market.chart.from", rangeLabel(data.minutes())));
        g.m_280614_(f_96547_, from, x + 2, y + priceHeight + 1 - 9, 0xFF8A93A8, false);
        g.m_280614_(f_96547_, UtopiaText.small("utopia.market.chart.volume"),
                x + 2, volTop + 1, 0xFF8A93A8, false);

        if (hoverIndex >= 0) {
            var hover = ks.get(hoverIndex);
            Component tip = null;
            int hoverX = -1;
            // Over the price area the hovered segment runs from the previous plotted point to this
            // candle's close; the loop uses the same filter as drawPriceLine to find that point
            // and the one before it.
            if (mouseY < volTop) {
                if (chartStart != null && hover.close() != 0 && hover.endTick() >= chartStart.worldTick()) {
                    long prevTick = chartStart.worldTick();
                    long prevPrice = chartStart.price();
                    long beforePrice = 0;
                    for (int j = 0; j < hoverIndex; j++) {
                        var k = ks.get(j);
                        if (k.close() != 0 && k.endTick() >= chartStart.worldTick()) {
                            beforePrice = prevPrice;
                            prevTick = k.endTick();
                            prevPrice = k.close();
                        }
                    }
                    int startX = chartTimeX(prevTick, rangeStart, rangeEnd);
                    // Left of the segment's starting point (before the chart start) no tooltip is
                    // shown.
                    if (mouseX >= startX) {
                        // Picks the segment end nearer the mouse. beforePrice stays 0 when the
                        // previous point is the chart start itself, so its change shows as "-".
                        boolean start = mouseX - startX < hoverEnd - mouseX;
                        long price = start ? prevPrice : hover.close();
                        long before = start ? beforePrice : prevPrice;
                        hoverX = start ? startX : hoverEnd;
                        tip = Component.m_237110_("utopia.market.chart.price",
                                elapsed(rangeEnd - (start ? prevTick : hover.endTick())),
                                MoneyText.grouped(price),
                                before == 0 ? Component.m_237113_("-") : changeFrom(before, price));
                    }
                }
            } else {
                // Over the volume area the tooltip gives the candle's time window as ages counted
                // back from the range end, with its bought and sold quantities.
                hoverX = hoverStart + (hoverEnd - hoverStart) / 2;
                tip = Component.m_237110_("utopia.market.chart.traded",
                        elapsed(rangeEnd - hover.startTick()), elapsed(rangeEnd - hover.endTick()),
                        MoneyText.grouped(hover.buyQty()), MoneyText.grouped(hover.sellQty()));
            }
            if (tip != null) {
                g.m_280509_(hoverX, y, hoverX + 1, volBottom, 0x40FFFFFF);
                chartTooltip = UtopiaText.small(tip);
            }
        }
    }

    private int chartTimeX(long tick, long start, long end) {
        // Maps a tick linearly onto the chart width minus a 1-pixel border on each side; the span
        // is at least 1 so a single-tick range does not divide by zero.
        return chartX + 1 + (int) Math.round((double) (tick - start) * (chartW - 2) / Math.max(1, end - start));
    }

    private void drawPriceLine(GuiGraphics g, List<kr.zallenex.core.market.Market.Candle> ks, long[] r,
                               long rangeStart, long rangeEnd) {
        g.m_280262_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        int color = 0xFFF2C94C;
        // Unpacks the RGB bytes from the ARGB color for the per-vertex color calls.
        int red = color >>> 16 & 0xFF;
        int green = color >>> 8 & 0xFF;
        int blue = color & 0xFF;

        // Marks the chart start with a 2-by-2 square, then draws each later close as a quad from
        // the previous point.
        float x0 = chartTimeX(chartStart.worldTick(), rangeStart, rangeEnd);
        float y0 = yOf(chartStart.price(), r);
        buffer.m_252986_(pose, x0 - 1, y0 + 1, 0).m_6122_(red, green, blue, 255).m_5752_();
        buffer.m_252986_(pose, x0 + 1, y0 + 1, 0).m_6122_(red, green, blue, 255).m_5752_();
        buffer.m_252986_(pose, x0 + 1, y0 - 1, 0).m_6122_(red, green, blue, 255).m_5752_();
        buffer.m_252986_(pose, x0 - 1, y0 - 1, 0).m_6122_(red, green, blue, 255).m_5752_();

        for (var k : ks) {
            // Skips candles without a close and any that end before the chart start; the hover
            // lookup in drawChart relies on this same rule.
            if (k.close() == 0 || k.endTick() < chartStart.worldTick()) {
                continue;
            }
            float x1 = chartTimeX(k.endTick(), rangeStart, rangeEnd);
            float y1 = yOf(k.close(), r);
            float dx = x1 - x0;
            float dy = y1 - y0;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            // Offset of 0.75 pixel along the segment's unit normal on each side, making each
            // segment 1.5 pixels thick; a zero-length segment is offset vertically instead so the
            // quad is not empty.
            float nx = length == 0 ? 0 : -dy * 0.75f / length;
            float ny = length == 0 ? 0.75f : dx * 0.75f / length;
            buffer.m_252986_(pose, x0 + nx, y0 + ny, 0).m_6122_(red, green, blue, 255).m_5752_();
            buffer.m_252986_(pose, x1 + nx, y1 + ny, 0).m_6122_(red, green, blue, 255).m_5752_();
            buffer.m_252986_(pose, x1 - nx, y1 - ny, 0).m_6122_(red, green, blue, 255).m_5752_();
            buffer.m_252986_(pose, x0 - nx, y0 - ny, 0).m_6122_(red, green, blue, 255).m_5752_();
            // Each segment starts where the previous one ended, so skipped candles are bridged by
            // one straight segment.
            x0 = x1;
            y0 = y1;
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static Component elapsed(long ticks) {
        // Divides by 20 to get seconds, and clamps negative input to 0; for example 4000 ticks is
        // 200 seconds, shown as 3 minutes 20 seconds.
        long seconds = Math.max(0, ticks / 20);
        if (seconds == 0) {
            return Component.m_237115_("utopia.market.chart.now");
        }
        if (seconds < 60) {
            return Component.m_237110_("utopia.market.chart.seconds_ago", seconds);
        }
        if (seconds < 3600) {
            return Component.m_237110_("utopia.market.chart.minutes_seconds_ago",
                    seconds / 60, seconds % 60);
        }
        // At an hour or more only whole hours and the remaining minutes are shown; seconds are
        // dropped.
        if (seconds < 86400) {
            return Component.m_237110_("utopia.market.chart.hours_minutes_ago",
                    seconds / 3600, seconds / 60 % 60);
        }
        return Component.m_237110_("utopia.market.chart.days_hours_ago",
                seconds / 86400, seconds / 3600 % 24);
    }

    private void drawStats(GuiGraphics g, int y) {
        // The icon's m_41741_ value is the quantity the buy-set and sell-set lines are quoted for.
        int set = icon.m_41741_();
        int lx = px + PAD;
        // Right column starts 4 pixels past the middle of the inner width; both left lines are
        // clipped 6 pixels short of it.
        int rx = px + PAD + (pw - PAD * 2) / 2 + 4;
        // A negative buy-set price means no quote, shown with the "none" text; the sell line shows
        // "-" for the same case.
        var buySet = data.buySet() < 0
                ? Component.m_237110_("utopia.market.detail.buyset_none", set)
                : Component.m_237110_("utopia.market.detail.buyset",
                set, MoneyText.grouped(data.buySet()));
        int lw = rx - lx - 6;
        g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, buySet, lw), lx, y, 0xFFE8ECF5, false);
        g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, Component.m_237110_("utopia.market.detail.sellset", set,
                        data.sellSet() < 0 ? "-" : MoneyText.grouped(data.sellSet())),
                lw), lx, y + 12, 0xFFE8ECF5, false);
        // Volume figures are the sums over all candles of the selected range.
        long boughtQty = data.candles().stream().mapToLong(kr.zallenex.core.market.Market.Candle::buyQty).sum();
        long soldQty = data.candles().stream().mapToLong(kr.zallenex.core.market.Market.Candle::sellQty).sum();
        var change = Component.m_237110_("utopia.market.detail.change", rangeLabel(data.minutes()))
                .m_130946_(" ").m_7220_(periodChange());
        g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, change.m_6881_().m_130946_(" · ")
                .m_7220_(Component.m_237110_("utopia.market.detail.volume",
                        MoneyText.grouped(boughtQty), MoneyText.grouped(soldQty))), px + pw - PAD - rx),
                rx, y, 0xFF8A93A8, false);
    }

    private Component periodChange() {
        // Change over the whole range, from the chart start's price to the current mid; "-" when
        // there is no start.
        return chartStart == null ? Component.m_237113_("-") : changeFrom(chartStart.price(), data.mid());
    }

    private static Component changeFrom(long first, long price) {
        if (first <= 0) {
            return Component.m_237113_("-");
        }
        // Change in basis points, rounded: first 200 and price 210 give 500, which
        // ClientMarket.change formats. A first price of 0 or less gives "-" to avoid dividing by
        // zero.
        long bps = Math.round(((double) price - first) * 10_000 / first);
        return ClientMarket.change((int) Math.min(Integer.MAX_VALUE, bps));
    }

    /**
     * Left empty; the backdrop is drawn by ScreenBackdrop.draw at the start of m_88315_.
     */
    @Override
    public void m_280273_(GuiGraphics g) {
    }

    /**
     * Returns to the screen that opened this one rather than closing the GUI.
     */
    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    /**
     * Returns false unconditionally.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }

}
