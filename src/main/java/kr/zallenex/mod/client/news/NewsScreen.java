/*
 * Shows one published news issue in a centred panel, splitting its lines into wrapped, coloured
 * rows that scroll a few at a time. On first setup with no issue it sends a request for number 0
 * and shows a loading hint. receive stores the arriving Issue, resets scroll and refreshes the
 * screen; layout then rebuilds rows from issue.lines(), and the prev/next buttons request
 * neighbouring numbers. Each Line becomes text through line(), which routes its string arguments
 * through the won, pct and item helpers by key. The rows list and the pixel bounds px..bottom are
 * shared by layout, scrolling and drawing.
 */
package kr.zallenex.mod.client.news;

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
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.NewsPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** 뉴스 화면. 한 호짜리 {@link NewsPackets.Issue} 를 섹션별로 풀어 보여줌. 요청 즉시 로딩 안내를 띄우고,
 * 응답이 오면 {@link ClientNet.DataReceiver} 로 채워 넣음. */
public class NewsScreen extends Screen implements ClientNet.DataReceiver {

    private static final int PAD = 12;
    /**
     * Height of one row in pixels. Scrolling and drawing both divide the row area by it to get the
     * visible-row count, and drawing also uses it as the y step.
     */
    private static final int LINE = 11;
    /**
     * Issue start and end timestamps are shown as month/day without a year, in the Asia/Seoul zone
     * whatever the client's own zone is.
     */
    private static final DateTimeFormatter DATE =
        DateTimeFormatter.ofPattern("M/d").withZone(ZoneId.of("Asia/Seoul"));

    private final Screen parent;

    /** null 이면 응답 대기 중. {@code no() == 0} 인 빈 값이면 미발행. */
    private NewsPackets.Issue issue;
    private List<Object[]> rows = List.of(); // {FormattedCharSequence, 색}
    private int scroll;

    /**
     * Panel position and size plus the row area's top and bottom, recomputed on each run of the
     * setup override.
     */
    private int px, py, pw, ph, top, bottom;

    public NewsScreen(Screen parent) {
        super(Component.m_237115_("utopia.app.news"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Panel size is capped at 330 by 240 and kept 10 px inside the window on each side before
        // being passed to Panel.
        pw = Panel.appWidth(this, Math.min(f_96543_ - 20, 330));
        ph = Panel.appHeight(this, Math.min(f_96544_ - 20, 240));
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
        // Rows start 46 px below the panel top, under the header.
        top = py + 42 + 4;
        int buttonY = py + ph - PAD - 16;
        // The row area ends 4 px above the button row at buttonY. Both scroll math and the
        // scrollbar use the range top to bottom.
        bottom = buttonY - 4;
        m_142416_(new UtopiaButton(px + PAD, buttonY, 50, 16,
            Component.m_237115_("utopia.button.back"), this::m_7379_));
        // Navigation buttons exist only for a published issue; with no issue yet, or the no() == 0
        // placeholder, only the back button is added.
        if (issue != null && issue.no() > 0) {
            var prev = m_142416_(new UtopiaButton(px + pw - PAD - 132, buttonY, 64, 16,
                Component.m_237115_("utopia.news.prev"), () -> load(issue.no() - 1)));
            // Prev is disabled on issue 1 and next on the latest issue, so these buttons never ask
            // for a number below 1 or above latest().
            prev.f_93623_ = issue.no() > 1;
            var next = m_142416_(new UtopiaButton(px + pw - PAD - 64, buttonY, 64, 16,
                Component.m_237115_("utopia.news.next"), () -> load(issue.no() + 1)));
            next.f_93623_ = issue.no() < issue.latest();
        }
        layout();
        // Only a setup that runs before any reply sends a request; later runs after receive keep
        // the stored issue. If no reply ever arrives, each repeated setup sends again.
        if (issue == null) load(0);
    }

    private void load(int no) {
        UtopiaNet.sendToServer(new NewsPackets.Request(no));
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof NewsPackets.Issue i) {
            this.issue = i;
            // The row list is about to be rebuilt for a different issue, so an old offset could
            // point past its end.
            this.scroll = 0;
            this.m_232761_();
        }
    }

    private void layout() {
        List<Object[]> out = new ArrayList<>();
        if (issue == null) { rows = out; return; }
        // Wrap width leaves the side padding plus 8 px at the right, where the scrollbar thumb is
        // drawn.
        int w = pw - PAD * 2 - 8;
        String section = null;
        for (NewsPackets.Line l : issue.lines()) {
            // A header is emitted each time the section differs from the previous line's, so a
            // section that reappears later gets a second header. Because section starts as null,
            // the first line always opens one.
            if (!l.section().equals(section)) {
                section = l.section();
                // An empty spacer row separates sections, but none is placed before the first
                // header.
                if (!out.isEmpty()) out.add(new Object[]{FormattedCharSequence.f_13691_, 0xFFE8ECF5});
                for (FormattedCharSequence part : f_96547_.m_92923_(UtopiaText.ui(
                    Component.m_237115_("utopia.news.section." + section)), w))
                    out.add(new Object[]{part, 0xFFF2C94C});
            }
            // Each line may wrap into several rows, all in the body colour.
            for (FormattedCharSequence part : f_96547_.m_92923_(UtopiaText.small(line(l)), w))
                out.add(new Object[]{part, 0xFFE8ECF5});
        }
        rows = out;
    }

    // ── 숫자 → 한국어 단위 읽기 ──

    private static String won(String v) { return MoneyText.grouped(parse(v)) + "원"; }

    /** 부호 붙은 등락액 — 0 이면 ± 를 붙임. */
    private static String signedWon(String v) {
        // Unparseable input becomes 0, which prints with ±. Negatives print the minus sign U+2212
        // before the absolute value.
        long n = parse(v);
        return (n > 0 ? "+" : n < 0 ? "−" : "±") + MoneyText.grouped(Math.abs(n)) + "원";
    }

    /** 퍼센트 — 입력은 basis point (10000 = 100%). 소수 1자리 + "%". */
    private static String pct(String bps) {
        long n = parse(bps);
        // Divides basis points by 100, so 1234 becomes "12.3%".
        return String.format("%.1f%%", n / 100.0);
    }

    /** 부호 붙은 등락률. */
    private static String signedPct(String bps) {
        long n = parse(bps);
        // Positive values get ▲ and an explicit plus, negatives get ▼ and keep the minus from
        // formatting, and zero gets no marker: 250 → "▲ +2.5%", -250 → "▼ -2.5%", 0 → "0.0%".
        return (n > 0 ? "▲ +" : n < 0 ? "▼ " : "") + String.format("%.1f%%", n / 100.0);
    }

    private static long parse(String v) {
        // Any non-numeric argument reads as 0 instead of failing the whole line.
        try { return Long.parseLong(v); } catch (NumberFormatException e) { return 0L; }
    }

    private static Component item(String id) {
        // If resolving the id throws any runtime exception, the raw id string is shown instead.
        try { return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id)).m_41466_(); }
        catch (RuntimeException e) { return Component.m_237113_(id); }
    }

    /** {@link NewsPackets.Line} 한 줄을 번역키의 숫자를 한국어 단위로 읽으며 풀어 씀. 인자가 안 맞으면 키 그대로 폴백. */
    private static Component line(NewsPackets.Line l) {
        List<String> a = l.args();
        String k = "utopia.news." + l.key();
        // Each case reads a fixed number of positional arguments (rich.row needs four, for
        // example). A list that is too short throws IndexOutOfBoundsException, which is caught
        // below.
        try {
            return switch (l.key()) {
                case "index" -> Component.m_237110_(k, pct(a.get(0)), signedPct(a.get(1)));
                case "treasury", "circulating" -> Component.m_237110_(k, won(a.get(0)), signedWon(a.get(1)));
                case "rich.row" -> Component.m_237110_(k, a.get(0), a.get(1), won(a.get(2)), signedWon(a.get(3)));
                case "item.up", "item.down" -> Component.m_237110_(k, item(a.get(0)), signedPct(a.get(1)), won(a.get(2)));
                case "item.volume" -> Component.m_237110_(k, item(a.get(0)), MoneyText.grouped(parse(a.get(1))));
                case "land.sales" -> Component.m_237110_(k, a.get(0), won(a.get(1)));
                case "donor.row" -> Component.m_237110_(k, a.get(0), a.get(1), won(a.get(2)));
                case "tax.collected", "tax.refunded" -> Component.m_237110_(k, won(a.get(0)));
                // Unknown keys pass every argument unformatted to the translation.
                default -> Component.m_237110_(k, a.toArray());
            };
        } catch (IndexOutOfBoundsException e) {
            // Falls back to the bare key text, without the utopia.news. prefix.
            return Component.m_237113_(l.key());
        }
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        int visible = (bottom - top) / LINE;
        // Each call moves two rows opposite to the sign of delta, clamped to 0..rows.size() -
        // visible. With a 240 px panel, visible is 162 / 11 = 14, so with 30 rows the offset stays
        // within 0..16.
        scroll = (int) Math.max(0, Math.min(Math.max(0, rows.size() - visible), scroll - Math.signum(delta) * 2));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        // 호수·기간을 헤더에.
        Component head = (issue == null || issue.no() == 0)
            ? UtopiaText.title("utopia.app.news")
            : UtopiaText.title("utopia.news.head", issue.no(),
            DATE.format(Instant.ofEpochMilli(issue.start())), DATE.format(Instant.ofEpochMilli(issue.end())));
        Panel.header(g, f_96547_, head, px, py, pw);

        if (issue == null) {
            g.m_280614_(f_96547_, UtopiaText.small("utopia.picker.loading"), px + PAD + 2, top + 4, 0xFF8A93A8, false);
        } else if (issue.no() == 0) {
            UtopiaText.drawSmallWrapped(g, f_96547_, Component.m_237115_("utopia.news.none"),
                px + PAD + 2, top + 4, pw - PAD * 2 - 4, 0xFF8A93A8);
        } else {
            // Draws only rows that fit; the loop also stops at the end of the list when fewer rows
            // remain.
            int visible = (bottom - top) / LINE;
            for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
                Object[] r = rows.get(scroll + i);
                g.m_280649_(f_96547_, (FormattedCharSequence) r[0], px + PAD + 2, top + i * LINE, (int) r[1], false);
            }
            if (rows.size() > visible) {
                int track = bottom - top;
                // Thumb length is the visible share of the track, with an 8 px minimum: track 162,
                // visible 14 and 30 rows give 162*14/30 = 75.
                int thumb = Math.max(8, track * visible / rows.size());
                // The thumb slides over the track minus its own length in proportion to scroll.
                // With the numbers above and scroll 16 it starts at top + 87 and ends exactly at
                // bottom. Math.max keeps the divisor at least 1.
                int ty = top + (track - thumb) * scroll / Math.max(1, rows.size() - visible);
                g.m_280509_(px + pw - PAD + 2, ty, px + pw - PAD + 4, ty + thumb, 0xFFF2C94C);
            }
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        // 기본 블러/그라데이션은 위에서 직접 그림 — 중복 방지.
    }

    @Override
    public void m_7379_() {
        // Both the back button and closing return to the screen passed to the constructor.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
