/*
 * Shows an admin view of money movements in two modes chosen by the graph flag: a paged,
 * filterable log of rows and a chart of trend points. Every change of filter, page, day range or
 * chosen player ends in request(), which sends a LogRequest or a TrendRequest. Replies come back
 * through receive(), which stores them in log or trend. m_7856_ lays out the panel and, in chart
 * mode, sets the chart box that both the drawing code and the hover tooltip read.
 */
package kr.zallenex.mod.client.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.ToLongFunction;

import kr.zallenex.core.money.EconHistory;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.PickPlayerScreen;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.TimeAgo;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.FlowPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * 자금 흐름 화면 (관리자). 두 보기:
 *  · 내역 — 세금·거래·이체·관리·은행 로그. 종류 필터, 페이지.
 *  · 차트 — 국고 / 전체 플레이어 / 유통량 추이 + 플레이어 한 명.
 *
 * 세 값은 한 Y축에 겹쳐 그린다. 플레이어는 따로 골라야 하는 한 사람이다.
 */
public class AdminFlowScreen extends Screen implements ClientNet.DataReceiver {

    /**
     * Inner margin of the panel in pixels, used for every edge offset below.
     */
    private static final int PAD = 12;
    /**
     * Height of one log row; it is also the height of the stripe behind odd rows.
     */
    private static final int ROW = 12;

    /** {종류, 라벨 id} — 라벨은 "utopia.flow.filter.<id>". 첫 번째는 종류 없음. */
    private static final String[][] FILTERS = {
            {"", "all"}, {"tax", "tax"}, {"market", "market"},
            {"transfer", "transfer"}, {"admin", "admin"}, {"bank", "bank"}
    };

    /** 차트 추이 구간(일). */
    private static final int[] RANGES = {1, 7, 30};

    /** 차트 색 — 국고, 플레이어 합, 유통량, 고른 플레이어. */
    private static final int C_TREASURY = 0xFFF2C94C;
    private static final int C_PLAYERS = 0xFF46A758;
    private static final int C_CIRC = 0xFF6FA0FF;
    private static final int C_ONE = 0xFFD07BFF;

    private final Screen parent;

    /**
     * True for the chart view and false for the log view; request() and receive() branch on it.
     */
    private boolean graph;
    /**
     * The empty string matches the first FILTERS entry, so the "all" filter button starts disabled
     * as the active one.
     */
    private String filter = "";
    /**
     * Zero-based page index; renderLog shows the server's page plus one.
     */
    private int page;

    /**
     * Starts at 7, one of the RANGES values, so that range button starts disabled.
     */
    private int days = 7;
    /**
     * Stays null until a player is picked, and TrendRequest carries it as it is.
     */
    private UUID player;

    /**
     * Last log reply, or null before the first one arrives; renderLog shows a loading line while
     * it is null.
     */
    private FlowPackets.LogData log;
    /**
     * Last trend reply, or null before the first; its playerName also labels the picker button.
     */
    private FlowPackets.TrendData trend;

    private int px;
    private int py;
    private int pw;
    private int ph;
    /**
     * Y of the filter or range button row, shared by the layout and the row drawing.
     */
    private int top;

    /** 차트 박스 (화면 좌표) — 렌더와 마우스가 같은 값을 쓴다. */
    private int chartX;
    private int chartY;
    private int chartW;
    private int chartH;

    /**
     * Assigned only in log mode, so in chart mode they may still hold buttons from an earlier log
     * layout; receive and the scroll handler check graph for that reason.
     */
    private UtopiaButton prev;
    private UtopiaButton next;

    public AdminFlowScreen(Screen parent) {
        super(Component.m_237115_("utopia.flow.title"));
        this.parent = parent;
    }

    /**
     * Sends the request for the current mode; the log reply later turns the page buttons back on
     * in receive.
     */
    private void request() {
        if (graph) {
            UtopiaNet.sendToServer(new FlowPackets.TrendRequest(days, player));
        } else {
            // 응답이 올 때까지 페이지 버튼을 끈다.
            if (prev != null) {
                prev.f_93623_ = false;
            }
            if (next != null) {
                next.f_93623_ = false;
            }
            UtopiaNet.sendToServer(new FlowPackets.LogRequest(filter, page));
        }
    }

    @Override
    protected void m_7856_() {
        // Width is capped at 400 and at screen width minus 16 before Panel.appWidth adjusts it;
        // for a 320-wide screen the cap is min(304, 400) = 304.
        pw = Panel.appWidth(this, Math.min(f_96543_ - 16, 400));
        ph = Panel.appHeight(this, Math.min(f_96544_ - 12, 236));
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        // Each tab button is disabled while its own view is shown, so only the other tab can be
        // clicked.
        m_142416_(new UtopiaButton(px + pw - PAD - 128, py + PAD + 2, 62, 14,
                Component.m_237115_("utopia.flow.tab.log"), () -> {
            // The mode changes before m_232761_ and request(), so both see the new view.
            graph = false;
            m_232761_();
            request();
        })).f_93623_ = graph;
        m_142416_(new UtopiaButton(px + pw - PAD - 62, py + PAD + 2, 62, 14,
                Component.m_237115_("utopia.flow.tab.graph"), () -> {
            graph = true;
            m_232761_();
            request();
        })).f_93623_ = !graph;

        // The control row sits below the 18-pixel header plus PAD plus 12.
        top = py + 18 + PAD + 12;
        // Y of the bottom row holding the back and page buttons.
        int by = py + ph - PAD - 16;
        m_142416_(new UtopiaButton(px + PAD, by, 50, 16,
                Component.m_237115_("utopia.button.back"), this::m_7379_));

        if (!graph) {
            // Six filter buttons share the inner width with five 3-pixel gaps (15); for pw 400
            // each is (400 - 24 - 15) / 6 = 60 pixels.
            int bw = (pw - PAD * 2 - 15) / FILTERS.length;
            for (int i = 0; i < FILTERS.length; i++) {
                String[] f = FILTERS[i];
                m_142416_(new UtopiaButton(px + PAD + i * (bw + 3), top, bw, 14,
                        Component.m_237115_("utopia.flow.filter." + f[1]), () -> {
                    filter = f[0];
                    // A new filter starts again at page 0, since the old page number may not exist
                    // for it.
                    page = 0;
                    m_232761_();
                    request();
                })).f_93623_ = !filter.equals(f[0]);
            }

            prev = m_142416_(new UtopiaButton(px + pw - PAD - 40, by, 18, 16,
                    Component.m_237113_("<"), () -> {
                // Clamped at 0 although the button is already off on page 0.
                page = Math.max(0, page - 1);
                request();
            }));
            next = m_142416_(new UtopiaButton(px + pw - PAD - 18, by, 18, 16,
                    Component.m_237113_(">"), () -> {
                // Only advances when the last reply says another page exists.
                if (log != null && log.hasNext()) {
                    page++;
                    request();
                }
            }));
            // Button states follow the current page and the last reply, which matters when log
            // already exists and no new request is sent.
            prev.f_93623_ = page > 0;
            next.f_93623_ = log != null && log.hasNext();
        } else {
            for (int i = 0; i < RANGES.length; i++) {
                int d = RANGES[i];
                // Range buttons are 34 wide with a 2-pixel gap, each labelled with its day count.
                m_142416_(new UtopiaButton(px + PAD + i * 36, top, 34, 14,
                        Component.m_237110_("utopia.market.range", d), () -> {
                    days = d;
                    m_232761_();
                    request();
                })).f_93623_ = days != d;
            }
            // The label takes the name from the trend reply, not from the picked entry, so it
            // changes only after a reply whose name differs.
            m_142416_(new UtopiaButton(px + pw - PAD - 110, top, 110, 14,
                    trend != null && !trend.playerName().isEmpty()
                            ? Component.m_237110_("utopia.flow.player_picked", trend.playerName())
                            : Component.m_237115_("utopia.flow.pick"),
                    () -> f_96541_.m_91152_(new PickPlayerScreen(this,
                            Component.m_237115_("utopia.flow.pick"), "all", e -> {
                        // The pick only sets player and asks again; the label waits for the reply.
                        player = e.uuid();
                        request();
                    }))));

            // The chart box starts 20 below the range row and stops 22 above the bottom row,
            // leaving room for the legend drawn at chartY + chartH + 5.
            chartX = px + PAD;
            chartY = top + 20;
            chartW = pw - PAD * 2;
            chartH = by - 22 - chartY;
        }

        // Requests only when the current view has no data yet; && binds tighter than ||, so each
        // mode checks its own field.
        if (graph && trend == null || !graph && log == null) {
            request();
        }
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof FlowPackets.LogData l) {
            log = l;
            // Page buttons are touched only in log mode, because in chart mode prev and next may
            // be stale buttons.
            if (!graph && prev != null && next != null) {
                prev.f_93623_ = page > 0;
                next.f_93623_ = l.hasNext();
            }
        } else if (packet instanceof FlowPackets.TrendData t) {
            // m_232761_ is called only for the first trend or when the player name on the picker
            // button would differ.
            boolean relabel = trend == null || !trend.playerName().equals(t.playerName());
            trend = t;
            if (relabel) {
                m_232761_();
            }
        }
    }

    @Override
    public boolean m_6050_(double mx, double my, double scroll) {
        // A positive scroll goes to the previous page and a negative one to the next, only when
        // that button is enabled; m_5691_ runs the button's action.
        if (!graph && scroll != 0 && (scroll > 0 ? prev != null && prev.f_93623_ : next != null && next.f_93623_)) {
            (scroll > 0 ? prev : next).m_5691_();
            return true;
        }
        return super.m_6050_(mx, my, scroll);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Backdrop and panel are drawn first and super last, so the widgets sit on top of the
        // content.
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, f_96547_, UtopiaText.title("utopia.flow.title"), px, py, pw);

        if (graph) {
            renderGraph(g, mouseX, mouseY);
        } else {
            renderLog(g);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    // ── 내역 ────────────────────────────────────────────────────────────────────

    private void renderLog(GuiGraphics g) {
        // Rows start 20 below the filter row.
        int y = top + 20;
        if (log == null) {
            g.m_280614_(f_96547_, UtopiaText.small("utopia.picker.loading"), px + PAD, y, 0xFF8A93A8, false);
            return;
        }
        if (log.rows().isEmpty()) {
            g.m_280614_(f_96547_, UtopiaText.small("utopia.flow.empty"), px + PAD, y, 0xFF8A93A8, false);
            return;
        } else {
            int w = pw - PAD * 2;
            for (int i = 0; i < log.rows().size(); i++) {
                FlowPackets.Row r = log.rows().get(i);
                int ry = y + i * ROW;
                // Odd rows get a faint stripe one ROW tall.
                if (i % 2 == 1) {
                    g.m_280509_(px + PAD - 2, ry - 1, px + PAD + w + 2, ry + ROW - 1, 0x14FFFFFF);
                }
                g.m_280614_(f_96547_, UtopiaText.small(TimeAgo.of(r.at())), px + PAD, ry + 1, 0xFF8A93A8, false);

                String rk = "utopia.money.reason." + r.reason();
                // Falls back to the raw reason code when no translation key exists for it.
                String reason = I18n.m_118936_(rk) ? I18n.m_118938_(rk) : r.reason();

                Component amount = UtopiaText.small(Component.m_237113_(MoneyText.grouped(r.amount())));
                // The amount is right-aligned to the inner edge; its left x also bounds the flow
                // text.
                int ax = px + PAD + w - f_96547_.m_92852_(amount);
                g.m_280614_(f_96547_, amount, ax, ry + 1, C_TREASURY, false);

                // The from → to text starts 54 pixels in, after the time column, and is clipped to
                // end 8 pixels before the amount.
                Component flow = UtopiaText.smallClipped(f_96547_,
                        Component.m_237113_(r.from() + " → " + r.to() + "  ·  " + reason
                                + (r.memo().isEmpty() ? "" : "  (" + r.memo() + ")")),
                        ax - 8 - (px + PAD + 54));
                g.m_280614_(f_96547_, flow, px + PAD + 54, ry + 1, 0xFFE8ECF5, false);
            }
        }

        Component pageText = UtopiaText.small(Component.m_237110_("utopia.flow.page", log.page() + 1));
        // The page label ends 46 pixels from the inner right edge, just left of the prev button.
        UtopiaText.drawSmallCentered(g, f_96547_, pageText,
                px + pw - PAD - 46 - f_96547_.m_92852_(pageText), py + ph - PAD - 16, 16, 0xFF8A93A8);
    }

    // ── 차트 ────────────────────────────────────────────────────────────────────

    private void renderGraph(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280509_(chartX, chartY, chartX + chartW, chartY + chartH, 0x50000000);

        int lx = chartX;
        int ly = chartY + chartH + 5;
        // Each legend call returns the x where the next entry starts.
        lx = legend(g, lx, ly, C_TREASURY, "utopia.flow.legend.treasury");
        lx = legend(g, lx, ly, C_PLAYERS, "utopia.flow.legend.players");
        lx = legend(g, lx, ly, C_CIRC, "utopia.flow.legend.circulating");
        if (trend != null && !trend.playerName().isEmpty()) {
            legend(g, lx, ly, C_ONE, Component.m_237113_(trend.playerName()));
        }

        // Fewer than two points give no time span to draw a line over.
        if (trend == null || trend.points().size() < 2) {
            Component empty = UtopiaText.small("utopia.flow.graph_empty");
            g.m_280614_(f_96547_, empty, chartX + (chartW - f_96547_.m_92852_(empty)) / 2,
                    chartY + chartH / 2 - 3, 0xFF8A93A8, false);
            return;
        }

        List<EconHistory.Point> pts = trend.points();
        long t0 = pts.get(0).worldTick();
        // t1 is kept at least t0 + 1 so x() never divides by zero.
        long t1 = Math.max(t0 + 1, pts.get(pts.size() - 1).worldTick());
        // Starting at 1 keeps y() from dividing by zero when every value is zero or negative.
        long max = 1;
        for (EconHistory.Point p : pts) {
            max = Math.max(max, Math.max(p.treasury(), Math.max(p.playersTotal(), p.circulating())));
        }
        for (EconHistory.PlayerPoint p : trend.player()) {
            max = Math.max(max, p.total());
        }
        // For a peak of 1000 the scale top becomes 1100.
        max += max / 10; // 꼭대기가 차트 끝에 붙지 않게

        // Y축 눈금 — 꼭대기 / 중간 / 0.
        for (int i = 0; i <= 2; i++) {
            // For i = 0, 1 and 2 this gives max, max / 2 and 0; with max 1100 the labels are 1100,
            // 550 and 0.
            long v = max * (2 - i) / 2;
            int gy = chartY + 1 + (chartH - 2) * i / 2;
            g.m_280509_(chartX, gy, chartX + chartW, gy + 1, 0x18FFFFFF);
            // Label y is clamped so the bottom label stays inside the box.
            g.m_280614_(f_96547_, UtopiaText.small(Component.m_237113_(MoneyText.grouped(v))),
                    chartX + 2, Math.min(chartY + chartH - 9, gy + 1), 0xFF8A93A8, false);
        }

        line(g, pts, EconHistory.Point::treasury, t0, t1, max, C_TREASURY);
        line(g, pts, EconHistory.Point::playersTotal, t0, t1, max, C_PLAYERS);
        line(g, pts, EconHistory.Point::circulating, t0, t1, max, C_CIRC);

        if (!trend.player().isEmpty()) {
            // Player points are plotted on the same time and value scale as the three totals.
            List<long[]> pp = new ArrayList<>();
            for (EconHistory.PlayerPoint p : trend.player()) {
                pp.add(new long[]{p.worldTick(), p.total()});
            }
            poly(g, pp, t0, t1, max, C_ONE);
        }

        // 마우스 아래 시점에 가장 가까운 점의 수치를 툴팁으로 보인다.
        if (mouseX >= chartX && mouseX < chartX + chartW && mouseY >= chartY && mouseY < chartY + chartH) {
            // Maps the mouse x back to a tick; with chartW 376, t0 0, t1 24000 and the mouse 187
            // pixels in, t = 187 * 24000 / 375 = 11968.
            long t = t0 + (long) (mouseX - chartX) * (t1 - t0) / Math.max(1, chartW - 1);
            EconHistory.Point near = pts.get(0);
            for (EconHistory.Point p : pts) {
                // Strict < keeps the earlier point when two are equally near.
                if (Math.abs(p.worldTick() - t) < Math.abs(near.worldTick() - t)) {
                    near = p;
                }
            }
            int nx = x(near.worldTick(), t0, t1);
            g.m_280509_(nx, chartY, nx + 1, chartY + chartH, 0x60FFFFFF);
            // Tick distance from the last point to the hovered one, divided by 1000 and floored at
            // 0.
            long ago = Math.max(0, (pts.get(pts.size() - 1).worldTick() - near.worldTick()) / 1000);
            m_257404_(Component.m_237110_("utopia.flow.point", ago,
                    MoneyText.grouped(near.treasury()), MoneyText.grouped(near.playersTotal()),
                    MoneyText.grouped(near.circulating())));
        }
    }

    private int legend(GuiGraphics g, int x, int y, int color, String key) {
        return legend(g, x, y, color, Component.m_237115_(key));
    }

    /**
     * Draws an 8x3 colour swatch, then the text 11 pixels right, and returns the x 10 pixels past
     * the text.
     */
    private int legend(GuiGraphics g, int x, int y, int color, Component text) {
        g.m_280509_(x, y + 2, x + 8, y + 5, color);
        Component t = UtopiaText.small(text);
        g.m_280614_(f_96547_, t, x + 11, y, 0xFFE8ECF5, false);
        return x + 11 + f_96547_.m_92852_(t) + 10;
    }

    /**
     * Maps t0 to chartX + 1 and t1 to chartX + chartW - 2, keeping lines off the box edges.
     */
    private int x(long tick, long t0, long t1) {
        return chartX + 1 + (int) ((tick - t0) * (chartW - 3) / (t1 - t0));
    }

    /**
     * Value 0 maps to chartY + chartH - 2 and max to chartY + 2; negative values are clamped to
     * the bottom.
     */
    private int y(long v, long max) {
        return chartY + chartH - 2 - (int) (Math.max(0, v) * (chartH - 4) / max);
    }

    /**
     * Turns one field of each point into {tick, value} pairs for poly.
     */
    private void line(GuiGraphics g, List<EconHistory.Point> pts,
                      ToLongFunction<EconHistory.Point> f,
                      long t0, long t1, long max, int color) {
        List<long[]> l = new ArrayList<>();
        for (EconHistory.Point p : pts) {
            l.add(new long[]{p.worldTick(), f.applyAsLong(p)});
        }
        poly(g, l, t0, t1, max, color);
    }

    /**
     * x() never returns less than chartX + 1, so -1 marks that no previous point has been drawn
     * yet.
     */
    private void poly(GuiGraphics g, List<long[]> l, long t0, long t1, long max, int color) {
        int px0 = -1;
        int py0 = -1;
        for (long[] p : l) {
            int cx = x(p[0], t0, t1);
            int cy = y(p[1], max);
            if (px0 >= 0) {
                // 가로로 이은 뒤 세로로 이어 계단 모양으로 끊김 없이 그린다.
                g.m_280509_(px0, py0, cx + 1, py0 + 1, color);
                g.m_280509_(cx, Math.min(py0, cy), cx + 1, Math.max(py0, cy) + 1, color);
            }
            px0 = cx;
            py0 = cy;
        }
    }

    /**
     * Left empty; the backdrop comes from ScreenBackdrop.draw at the start of render.
     */
    @Override
    public void m_280273_(GuiGraphics g) {
    }

    @Override
    public void m_7379_() {
        // Returns to the screen that opened this one.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
