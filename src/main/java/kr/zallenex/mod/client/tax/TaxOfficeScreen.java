/*
 * Shows a tax office panel with three tabs: a weekly summary, a paged history of charges, and past
 * settlements. Data for each tab is requested from the server and comes back through receive,
 * which stores the packet and rebuilds the screen. The layout method m_7856_ places the buttons
 * from the cached data and sends a request only when the current tab has nothing cached. The
 * rendering path goes from lines (logical rows with colours) to wrapped (rows split to the panel
 * width) and then to the render method, which draws a window of wrapped rows starting at scroll.
 */
package kr.zallenex.mod.client.tax;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.TaxOfficePackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** 세무서 — 이번주 요약 / 기간별 이력 / 정산 내역. */
public class TaxOfficeScreen extends Screen implements ClientNet.DataReceiver {
    /**
     * PAD is the inner margin of the panel and LINE is the pixel height of one text row, so the
     * visible row count is the body height divided by LINE.
     */
    private static final int PAD = 12, LINE = 11;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("M/d HH:mm").withZone(ZoneId.of("Asia/Seoul"));
    /**
     * A tab's index in this array selects its data in dataFor, and its string is used both as a
     * translation-key suffix and as the request kind sent to the server, so the order must stay
     * summary, history, settlements.
     */
    private static final String[] TABS = {"summary", "history", "settlements"};

    private final Screen parent;
    /**
     * scroll is the index of the first wrapped row drawn, and page is the history page that the
     * server last confirmed or that was last requested.
     */
    private int tab, page, scroll;
    private TaxOfficePackets.Summary summary;
    private TaxOfficePackets.History history;
    private TaxOfficePackets.Settlements settlements;
    private Component message;
    /**
     * Computed in the layout method and read by the mouse-scroll hit test and by rendering.
     */
    private int px, py, pw, ph, bodyTop, bodyBottom;
    private UtopiaButton prev, next;

    public TaxOfficeScreen(Screen parent) {
        super(Component.m_237115_("utopia.app.taxoffice"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        pw = Panel.appWidth(this, Math.min(this.f_96543_ - 20, 340));
        ph = Panel.appHeight(this, Math.min(this.f_96544_ - 20, 236));
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;
        // The body starts below the 42px header and the 20px tab row and ends above the bottom
        // button row; with ph 236 that is 142px, so 12 rows of 11px fit.
        bodyTop = py + 42 + 20;
        bodyBottom = py + ph - 28 - 4;

        // The inner width, less two 4px gaps, is split into three tabs; for pw 340 that gives
        // (340-24-8)/3 = 102.
        int tw = (pw - PAD * 2 - 8) / 3;
        for (int i = 0; i < TABS.length; i++) {
            final int t = i;
            UtopiaButton b = this.m_142416_(new UtopiaButton(px + PAD + i * (tw + 4), py + 42 - 2,
                    tw, 16, Component.m_237115_("utopia.taxoffice.tab." + TABS[i]), () -> show(t)));
            // The current tab's button gets f_93623_ false, and the other two tabs get true.
            b.f_93623_ = i != tab;
        }
        int by = py + ph - PAD - 16;
        this.m_142416_(new UtopiaButton(px + PAD, by, 50, 16, Component.m_237115_("utopia.button.back"), this::m_7379_));
        // The pay button appears only on the summary tab with positive arrears; the server's
        // answer arrives as a CashPackets.Result and becomes the message.
        if (tab == 0 && summary != null && summary.arrears() > 0)
            this.m_142416_(new UtopiaButton(px + pw - PAD - 110, by, 110, 16,
                    Component.m_237110_("utopia.taxoffice.pay", MoneyText.grouped(summary.arrears())),
                    () -> UtopiaNet.sendToServer(new TaxOfficePackets.Request("pay", 0))));

        // Both are cleared because the buttons are rebuilt on every layout, and load and the
        // scroll handler must not touch buttons from the previous layout.
        next = prev = null;
        if (tab == 1 && history != null) {
            prev = this.m_142416_(new UtopiaButton(px + pw - PAD - 40, by, 18, 16, Component.m_237113_("<"), () -> load(page - 1)));
            // Back paging is possible only after the first page, and forward paging depends on the
            // server's hasNext flag.
            prev.f_93623_ = page > 0;
            next = this.m_142416_(new UtopiaButton(px + pw - PAD - 18, by, 18, 16, Component.m_237113_(">"), () -> load(page + 1)));
            next.f_93623_ = history.hasNext();
        }
        // Cached data is reused when switching back to a tab, so each tab is fetched once unless
        // paging asks again.
        if (dataFor(tab) == null) load(page);
    }

    private Object dataFor(int t) { return t == 0 ? summary : t == 1 ? history : settlements; }

    /**
     * Resetting scroll and message before the rebuild lets the new layout trigger a load if the
     * chosen tab has no data yet.
     */
    private void show(int t) { tab = t; scroll = 0; message = null; this.m_232761_(); }

    private void load(int p) {
        // The paging buttons stay off until the response rebuilds the screen, which stops repeated
        // requests while one is pending.
        if (prev != null) prev.f_93623_ = false;
        if (next != null) next.f_93623_ = false;
        scroll = 0;
        // Negative pages are clamped, so load(-1) requests page 0.
        page = Math.max(0, p);
        UtopiaNet.sendToServer(new TaxOfficePackets.Request(TABS[tab], page));
    }

    @Override
    public void receive(Object packet) {
        // The history packet's own page replaces the local one, so the arrows reflect what the
        // server actually returned; an unrecognised packet returns before the rebuild.
        if (packet instanceof TaxOfficePackets.Summary s) summary = s;
        else if (packet instanceof TaxOfficePackets.History h) { history = h; page = h.page(); }
        else if (packet instanceof TaxOfficePackets.Settlements s) settlements = s;
        else if (packet instanceof CashPackets.Result r) message = Component.m_237115_(r.key());
        else return;
        this.m_232761_();
    }

    private static Component won(long v) { return Component.m_237113_(MoneyText.grouped(v) + "원"); }

    private static Component reason(String key) {
        return Component.m_237115_("utopia.money.reason." + key);
    }

    private static Component kind(String key) {
        return Component.m_237115_("utopia.taxoffice.kind." + key);
    }

    /**
     * Whole minutes are split into days, hours and minutes, and only the two largest units are
     * shown; 90,061,000 ms gives 1501 minutes, which is 1 day and 61 minutes, so the result is "1일
     * 1시간". Negative input becomes "0분".
     */
    private static String left(long ms) {
        long m = Math.max(0, ms) / 60000, d = m / 1440, h = m % 1440 / 60;
        return d > 0 ? d + "일 " + h + "시간" : h > 0 ? h + "시간 " + m % 60 + "분" : m % 60 + "분";
    }

    /** 한 줄 = {Component 한 조각, 색}. 긴 줄은 자동 줄바꿈(lines 가 wrapped 통과). */
    private List<Object[]> lines() {
        // Each row is {Component, ARGB colour}, and only the current tab's data is used; the list
        // is empty when that data is missing.
        List<Object[]> out = new ArrayList<>();
        if (tab == 0 && summary != null) {
            var s = summary;
            out.add(new Object[] { Component.m_237110_("utopia.taxoffice.period",
                    s.label(), TIME.format(Instant.ofEpochMilli(s.start())),
                    TIME.format(Instant.ofEpochMilli(s.end())), left(s.end() - s.now())), 0xFF8A93A8 });

            // 이번 주 징수된 세금.
            out.add(new Object[] { Component.m_237110_("utopia.taxoffice.paid", MoneyText.grouped(s.tax())), 0xFFF2C94C });
            // byReason is read twice: entries flagged as tax are listed under the paid total, and
            // the rest under fees.
            for (var a : s.byReason()) if (a.tax()) out.add(new Object[] {
                    Component.m_237113_("   · ").m_7220_(reason(a.key())).m_130946_(" ").m_7220_(won(a.amount())), 0xFFE8ECF5 });

            // 이번 주 수수료.
            out.add(new Object[] { Component.m_237110_("utopia.taxoffice.fees", MoneyText.grouped(s.fee())), 0xFFE8ECF5 });
            for (var a : s.byReason()) if (!a.tax()) out.add(new Object[] {
                    Component.m_237113_("   · ").m_7220_(reason(a.key())).m_130946_(" ").m_7220_(won(a.amount())), 0xFF8A93A8 });

            // 미납.
            if (s.arrears() <= 0 && s.seized() <= 0)
                out.add(new Object[] { Component.m_237115_("utopia.taxoffice.no_unpaid"), 0xFF46A758 });
            else out.add(new Object[] { Component.m_237110_("utopia.taxoffice.unpaid",
                    MoneyText.grouped(s.arrears()), s.seized()), 0xFFE5484D });

            // 예상 환급.
            if (!s.enabled())
                out.add(new Object[] { Component.m_237115_("utopia.taxoffice.disabled"), 0xFF8A93A8 });
            else {
                out.add(new Object[] { Component.m_237110_("utopia.taxoffice.estimate",
                        MoneyText.grouped(s.estimateRefund())), 0xFF46A758 });
                for (var a : s.estimate()) out.add(new Object[] {
                        Component.m_237113_("   · ").m_7220_(kind(a.key())).m_130946_(" ").m_7220_(won(a.amount())), 0xFFE8ECF5 });
                // The offset line appears only when part of the estimated refund is offset.
                if (s.estimateOffset() > 0)
                    out.add(new Object[] { Component.m_237110_("utopia.taxoffice.estimate_offset",
                            MoneyText.grouped(s.estimateOffset())), 0xFF8A93A8 });
                out.add(new Object[] { Component.m_237115_("utopia.taxoffice.estimate_note"), 0xFF8A93A8 });
            }

            // 재산세 (구간 "배수:bps" 목록).
            if (s.wealthOn()) {
                out.add(new Object[] { Component.m_237110_("utopia.taxoffice.wealth.estimate",
                        MoneyText.grouped(s.wealthTax())), s.wealthTax() > 0 ? 0xFFE5484D : 0xFF46A758 });
                out.add(new Object[] { Component.m_237110_("utopia.taxoffice.wealth.basis",
                        MoneyText.grouped(s.wealthAssets()), MoneyText.grouped(s.wealthBase())), 0xFFE8ECF5 });
                // The brackets come as comma-separated "multiple:bps" pairs, and parts without
                // exactly one colon are skipped; "2:150" gives a threshold of twice wealthBase at
                // 1.5%, highlighted when assets exceed it.
                for (String part : s.wealthBrackets().split(",")) {
                    String[] kv = part.split(":");
                    if (kv.length != 2) continue;
                    long mult = Long.parseLong(kv[0]);
                    out.add(new Object[] { Component.m_237110_("utopia.taxoffice.wealth.bracket",
                            mult, MoneyText.grouped(s.wealthBase() * mult),
                            String.format("%.1f%%", Integer.parseInt(kv[1]) / 100.0)),
                            s.wealthAssets() > s.wealthBase() * mult ? 0xFFF2C94C : 0xFF8A93A8 });
                }
                out.add(new Object[] { Component.m_237115_("utopia.taxoffice.wealth.note"), 0xFF8A93A8 });
            }
        } else if (tab == 1 && history != null) {
            if (history.rows().isEmpty())
                out.add(new Object[] { Component.m_237115_("utopia.taxoffice.history.empty"), 0xFF8A93A8 });
            for (var r : history.rows()) {
                MutableComponent line = Component.m_237113_(TIME.format(Instant.ofEpochMilli(r.at())) + "  ")
                        .m_7220_(reason(r.reason())).m_130946_("  -").m_7220_(won(r.amount()));
                // The memo is appended only when it is not blank.
                if (!r.memo().isEmpty()) line.m_7220_(Component.m_237113_("  " + r.memo()));
                out.add(new Object[] { line, r.tax() ? 0xFFE8ECF5 : 0xFF8A93A8 });
            }
        } else if (tab == 2 && settlements != null) {
            // The empty notice appears only when there are neither wealth-tax rows nor
            // settlements.
            if (settlements.list().isEmpty() && settlements.wealth().isEmpty())
                out.add(new Object[] { Component.m_237115_("utopia.taxoffice.settle.empty"), 0xFF8A93A8 });
            // 재산세 징수 내역.
            for (var w : settlements.wealth()) {
                out.add(new Object[] { Component.m_237110_("utopia.taxoffice.wealth.row",
                        w.label(), MoneyText.grouped(w.tax()), MoneyText.grouped(w.assets()), MoneyText.grouped(w.base())),
                        0xFFE5484D });
                if (w.arrears() > 0) out.add(new Object[] { Component.m_237110_(
                        "utopia.taxoffice.wealth.row_arrears", MoneyText.grouped(w.arrears())), 0xFF8A93A8 });
            }
            for (var st : settlements.list()) {
                out.add(new Object[] { Component.m_237110_("utopia.taxoffice.settle.head",
                        st.label(), MoneyText.grouped(st.tax()), MoneyText.grouped(st.refund())), 0xFFF2C94C });
                // A settlement's items are joined on one row with " · " between them; the row is
                // added only if at least one item exists.
                MutableComponent items = Component.m_237113_("   ");
                boolean first = true;
                for (var a : st.lines()) {
                    items.m_7220_(first ? Component.m_237119_() : Component.m_237113_(" · "))
                            .m_7220_(kind(a.key())).m_130946_(" ").m_7220_(won(a.amount()));
                    first = false;
                }
                if (!first) out.add(new Object[] { items, 0xFFE8ECF5 });
                // A scale below 10000 bps is shown as a whole percent, so 7500 becomes "75%";
                // 10000 or more shows "-".
                out.add(new Object[] { Component.m_237110_("utopia.taxoffice.settle.paid",
                        MoneyText.grouped(st.cash()), MoneyText.grouped(st.offset()),
                        st.scaleBps() < 10000 ? st.scaleBps() / 100 + "%" : "-"), 0xFF8A93A8 });
            }
        }
        return out;
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        if (delta == 0) return false;
        // Inside the body, each wheel notch moves one row, and a positive delta moves up; with 20
        // wrapped rows and 12 visible, scroll stays within 0..8.
        if (x >= px + PAD && x < px + pw - PAD && y >= bodyTop && y < bodyBottom) {
            int visibleLines = (bodyBottom - bodyTop) / LINE;
            int maxScroll = Math.max(0, wrapped().size() - visibleLines);
            int next = (int) Math.max(0, Math.min(maxScroll, scroll - Math.signum(delta)));
            if (next != scroll) { scroll = next; return true; }
        }
        // When the body did not scroll (the pointer is outside it or at a limit), the wheel turns
        // history pages: up goes back and down goes forward, but only if that button is active.
        UtopiaButton paging = delta > 0 ? prev : next;
        if (tab == 1 && paging != null && paging.f_93623_) { paging.m_5691_(); return true; }
        return super.m_6050_(x, y, delta);
    }

    /** 화면 폭(textW)에 맞춰 줄바꿈한 (줄, 색). */
    private List<Object[]> wrapped() {
        List<Object[]> out = new ArrayList<>();
        // Each logical row is split into pieces no wider than textW, and every piece keeps its
        // row's colour, so scrolling and drawing count rows after wrapping.
        int textW = pw - PAD * 2 - 8;
        for (Object[] l : lines())
            for (var part : this.f_96547_.m_92923_(UtopiaText.small((Component) l[0]), textW))
                out.add(new Object[] { part, l[1] });
        return out;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, this.f_96547_, UtopiaText.title("utopia.app.taxoffice"), px, py, pw);

        // A loading notice is shown until the current tab's packet arrives.
        if (dataFor(tab) == null) {
            g.m_280614_(this.f_96547_, UtopiaText.small("utopia.picker.loading"),
                    px + PAD + 2, bodyTop + 4, 0xFF8A93A8, false);
        } else {
            List<Object[]> ls = wrapped();
            int visibleLines = (bodyBottom - bodyTop) / LINE;
            for (int i = 0; i < visibleLines && scroll + i < ls.size(); i++) {
                Object[] l = ls.get(scroll + i);
                g.m_280649_(this.f_96547_, (FormattedCharSequence) l[0],
                        px + PAD + 2, bodyTop + i * LINE, (int) l[1], false);
            }
            // The scrollbar appears only on overflow, and its thumb size is proportional with a
            // minimum of 8px; with a 142px track, 12 visible rows out of 24, and scroll 6, the
            // thumb is 71px at bodyTop+35.
            if (ls.size() > visibleLines) {
                int track = bodyBottom - bodyTop;
                int thumb = Math.max(8, track * visibleLines / ls.size());
                int y = bodyTop + (track - thumb) * scroll / Math.max(1, ls.size() - visibleLines);
                g.m_280509_(px + pw - PAD + 2, y, px + pw - PAD + 4, y + thumb, 0xFFF2C94C);
            }
        }
        // The message sits on the bottom row, beside the 50px back button.
        if (message != null)
            UtopiaText.drawSmallCentered(g, this.f_96547_, message, px + PAD + 56,
                    py + ph - PAD - 16, 16, 0xFF46A758);
        // Called last so the buttons are drawn over the body text.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_280273_(GuiGraphics g) {}

    @Override
    public void m_7379_() { this.f_96541_.m_91152_(parent); }

    @Override
    public boolean m_7043_() { return false; }
}
