/*
 * Shows a paged list of bug reports or ideas, chosen by kind, with buttons to go back, write a new
 * post and flip pages. The layout method sizes the panel from the current row count, adds the
 * buttons and, while no list data is held, requests page 0. load sends a ListRequest and disables
 * the page buttons until a reply arrives. receive stores the ListData reply, adopts its page and
 * rebuilds the widgets so layout and arrows match it. A click on a row opens the detail screen, or
 * the private-post alert when the row cannot be viewed.
 */
package kr.zallenex.mod.client.bug;

import java.util.List;

import kr.zallenex.core.bug.BugKind;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ClientState;
import kr.zallenex.mod.client.ui.AlertScreen;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.TimeAgo;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.net.BugPackets;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** 폰 버그제보/아이디어 앱 메인 — 글 목록 + 새 글 작성. */
public class BugAppScreen extends Screen implements ClientNet.DataReceiver {
    /**
     * PAD is the panel's inner margin and ROW the pixel height of one list row, used both for
     * drawing and for mapping a click's y back to a row index.
     */
    private static final int PAD = 12, ROW = 18;
    private final Screen parent;
    final BugKind kind;
    /**
     * Picks the key prefix by kind, so keyOf("app.write") becomes "utopia.idea.app.write" for ideas
     * and "utopia.bug.app.write" otherwise.
     */
    private String keyOf(String s) { return (kind == BugKind.IDEA ? "utopia.idea." : "utopia.bug.") + s; }
    /**
     * Latest list page from the server; null until the first reply, which layout, click and render
     * each treat as the loading state.
     */
    private BugPackets.ListData data;
    /**
     * Zero-based page index; load clamps it at 0 and each reply overwrites it with the page the
     * server sent.
     */
    private int page;
    /**
     * Optional line drawn in the bottom row beside the back button, set by withMessage or by a
     * CashPackets.Result reply.
     */
    private Component message;

    /**
     * Panel bounds and the y of the first row, recomputed on every layout and read by the click
     * and render code.
     */
    private int px, py, pw, ph, listTop;
    /**
     * Both stay null when there is only one page, which the wheel handler relies on to do nothing.
     */
    private UtopiaButton prev, next;

    public BugAppScreen(Screen parent) { this(parent, BugKind.BUG); }

    public BugAppScreen(Screen parent, BugKind kind) {
        // The title key depends only on whether the kind is IDEA; any other kind gets the bug key.
        super(Component.m_237115_(kind == BugKind.IDEA ? "utopia.app.idea" : "utopia.app.bug"));
        this.parent = parent;
        this.kind = kind;
    }

    public Screen getParent() {
        return parent;
    }

    /** 목록 하단에 띄울 메시지를 지정한다. */
    public BugAppScreen withMessage(Component msg) { this.message = msg; return this; }

    @Override
    protected void m_7856_() {
        // One row is reserved when there is no data or an empty page, so the loading or empty line
        // still fits; 5 rows ask for PAD + 90 pixels.
        int rows = data == null || data.rows().isEmpty() ? 1 : data.rows().size();
        // Width is the screen width minus 20, capped at 330, before Panel.appWidth adjusts it.
        pw = Panel.appWidth(this, Math.min(f_96543_ - 20, 330));
        ph = Panel.appHeight(this, Panel.fit(f_96544_, PAD + rows * ROW));
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
        // The list starts PAD + 42 pixels below the panel top, leaving room for the header and the
        // column captions drawn 10 pixels above listTop.
        listTop = py + 42 + PAD;

        // The bottom button row sits PAD plus the 16-pixel button height above the panel's bottom
        // edge.
        int by = py + ph - PAD - 16;
        m_142416_(new UtopiaButton(px + PAD, by, 50, 16,
                Component.m_237115_("utopia.button.back"), this::m_7379_));
        // 새 글 작성 버튼 — 툴팁에 채택 보상 표시
        UtopiaButton write = m_142416_(new UtopiaButton(
                px + pw - PAD - 70, by, 70, 16,
                Component.m_237115_(keyOf("app.write")),
                () -> f_96541_.m_91152_(
                        new BugWriteScreen(this, data == null ? 0L : data.reward()))));
        // Until data arrives the reward shows 0; because receive rebuilds the widgets, the tooltip
        // picks up the real reward after the first reply, and the write button reads data only
        // when clicked.
        write.m_257544_(Tooltip.m_257550_(Component.m_237110_(
                keyOf("reward_tip"), MoneyText.grouped(data == null ? 0L : data.reward()))));
        // 한 페이지 8건
        int pages = data == null ? 1 : Math.max(1, (data.total() + BugPackets.PAGE - 1) / BugPackets.PAGE);
        // Page count is total divided by BugPackets.PAGE rounded up, at least 1: a total of 17
        // with a page size of 8 gives 3 pages, a total of 0 still gives 1. Clearing both buttons
        // first keeps an earlier layout's arrows from lingering when the new data fits on one
        // page.
        next = prev = null;
        if (pages > 1) {
            prev = m_142416_(new UtopiaButton(
                    px + pw - PAD - 70 - 44, by, 18, 16,
                    Component.m_237113_("<"), () -> load(page - 1)));
            // The back arrow is disabled on the first page and the forward arrow on the last, so
            // with 3 pages on page 2 only "<" is active.
            prev.f_93623_ = page > 0;
            next = m_142416_(new UtopiaButton(
                    px + pw - PAD - 70 - 22, by, 18, 16,
                    Component.m_237113_(">"), () -> load(page + 1)));
            next.f_93623_ = page < pages - 1;
        }
        // Only a layout without data sends a request; the rebuild that receive triggers already
        // has data, so this cannot loop.
        if (data == null) load(0);
    }

    /**
     * Requests the given page for this screen's kind; negative targets become 0, while the upper
     * end is bounded only by the forward arrow being active below the last page.
     */
    private void load(int target) {
        // The flags are restored only when the reply rebuilds the widgets.
        if (prev != null) prev.f_93623_ = false;   // 응답 전 연타 차단
        if (next != null) next.f_93623_ = false;
        page = Math.max(0, target);
        UtopiaNet.sendToServer(new BugPackets.ListRequest(kind, page));
    }

    /** 휠 = 페이지 넘김 (데이터가 아직 없는 동안은 무시). */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Positive delta (wheel up) presses the back arrow, negative the forward one, so the
        // button's active flag and its load call are reused.
        UtopiaButton b = delta > 0 ? prev : next;
        // With no button or an inactive one, the event falls through to the default handling.
        if (delta != 0 && b != null && b.f_93623_) { b.m_5691_(); return true; }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof BugPackets.ListData d) {
            data = d;
            // The page comes from the reply, so the arrows reflect the page the server returned
            // even if it differs from the one requested.
            page = d.page();
            m_232761_();   // 목록·페이지 버튼 재구성
        } else if (packet instanceof CashPackets.Result r) {
            // Any cash result replaces the bottom message with its translated key, whichever
            // request it answers.
            message = Component.m_237115_(r.key());
        }
    }

    /** 비공개글인데 권한 없음 — 조용한 열람 대신 명시적 안내. */
    static Screen denied(Screen back) {
        // Builds a red-accented alert with a title and two lines that returns to back;
        // BugDetailScreen also uses it when the server refuses a private post.
        return new AlertScreen(back,
                Component.m_237115_("utopia.bug.private.denied.title"),
                List.of(Component.m_237115_("utopia.bug.private.denied.1"),
                        Component.m_237115_("utopia.bug.private.denied.2")),
                0xFFE5484D);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Hits count only inside the row column's x-range and at or below listTop; with ROW 18 a
        // click at listTop + 40 maps to index 2.
        if (data != null && mx >= px + PAD && mx < px + pw - PAD && my >= listTop) {
            int i = (int) ((my - listTop) / ROW);
            // Clicks below the last row, including the button row, fall through to the default
            // handling.
            if (i >= 0 && i < data.rows().size()) {
                BugPackets.Row row = data.rows().get(i);
                // Rows the player cannot view open the alert directly, without any detail request.
                f_96541_.m_91152_(row.canView()
                        ? new BugDetailScreen(this, row.id(), kind)
                        : denied(this));
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, f_96547_, UtopiaText.title(kind == BugKind.IDEA ? "utopia.app.idea" : "utopia.app.bug"), px, py, pw);
        if (data != null) {
            // Admins see the number of open posts at the top right, everyone else the reward,
            // right-aligned by subtracting the text width from the inner right edge.
            Component right = UtopiaText.small(ClientState.isAdmin()
                    ? Component.m_237110_(keyOf("app.open_admin"), data.open())
                    : Component.m_237110_(keyOf("app.reward"), MoneyText.grouped(data.reward())));
            g.m_280614_(f_96547_, right, px + pw - PAD - f_96547_.m_92852_(right), py + PAD + 6, 0xFF8A93A8, false);
        }
        g.m_280614_(f_96547_, UtopiaText.small(keyOf("app.cols_left")),
                px + PAD + 4, listTop - 10, 0xFF8A93A8, false);
        Component cr = UtopiaText.small(keyOf("app.cols_right"));
        // The right caption is right-aligned the same way, 4 pixels inside the row column.
        g.m_280614_(f_96547_, cr, px + pw - PAD - 4 - f_96547_.m_92852_(cr), listTop - 10, 0xFF8A93A8, false);

        // Three states: no data shows a loading line, an empty page shows the empty line,
        // otherwise the rows.
        if (data == null) {
            g.m_280614_(f_96547_, UtopiaText.small("utopia.picker.loading"),
                    px + PAD + 2, listTop + 5, 0xFF8A93A8, false);
        } else if (data.rows().isEmpty()) {
            g.m_280614_(f_96547_, UtopiaText.small(keyOf("app.empty")),
                    px + PAD + 2, listTop + 5, 0xFF8A93A8, false);
        } else {
            for (int i = 0; i < data.rows().size(); i++) {
                BugPackets.Row row = data.rows().get(i);
                int y = listTop + i * ROW;
                // The hover test uses the same bounds as the click test, so the highlighted row is
                // the one a click opens.
                boolean hot = mouseX >= px + PAD && mouseX < px + pw - PAD
                        && mouseY >= y && mouseY < y + ROW;
                // Each fill stops 2 pixels short of the next row to leave a gap; a hovered row
                // gets a translucent yellow fill.
                g.m_280509_(px + PAD, y, px + pw - PAD, y + ROW - 2,
                        hot ? 0x30F2C94C : 0x18FFFFFF);
                int x = px + PAD + 4;
                Component id = UtopiaText.small(Component.m_237113_("#" + row.id()));
                UtopiaText.drawSmallCentered(g, f_96547_, id, x, y, ROW - 2, 0xFF8A93A8);
                // 상태 칩: 오른쪽 끝에 정렬
                Component st = UtopiaText.small(BugStatusText.label(row.status()));
                // The chip is the label width plus 4 pixels per side, placed flush with the inner
                // right edge; the other columns are laid out leftward from sx.
                int sw = f_96547_.m_92852_(st) + 8;
                int sx = px + pw - PAD - 4 - sw;
                // The chip fill keeps the status color's RGB and sets alpha to 0x50, giving a
                // translucent tint of the text color.
                g.m_280509_(sx, y + 3, sx + sw, y + ROW - 5,
                        (BugStatusText.color(row.status()) & 0xFFFFFF) | 0x50000000);
                UtopiaText.drawSmallCentered(g, f_96547_, st, sx + 4, y + 3, ROW - 8,
                        BugStatusText.color(row.status()));
                // 제보자 · 시각 — 상태 왼쪽. 볼 수 없는 글은 시각만.
                Component when = UtopiaText.small(row.canView()
                        ? Component.m_237113_(row.reporter() + " · ").m_7220_(TimeAgo.of(row.at()))
                        : TimeAgo.of(row.at()).m_6881_());
                // The reporter and time text ends 8 pixels left of the chip.
                int hx = sx - 8 - f_96547_.m_92852_(when);
                UtopiaText.drawSmallCentered(g, f_96547_, when, hx, y, ROW - 2, 0xFF8A93A8);
                // 제목은 남는 폭에 맞춰 말줄임.
                int tx = x + 28;
                // A hidden post's badge comes first and pushes the title start right by its width
                // plus 4.
                if (row.hidden()) {   // 비공개 뱃지
                    Component mark = UtopiaText.small("utopia.bug.private.badge");
                    UtopiaText.drawSmallCentered(g, f_96547_, mark, tx, y, ROW - 2, 0xFFF2C94C);
                    tx += f_96547_.m_92852_(mark) + 4;
                }
                Component rawTitle = row.canView()
                        ? Component.m_237113_(row.title())
                        : Component.m_237115_("utopia.bug.private.title");
                // The title is clipped to the space from tx to 8 pixels before the reporter
                // column; unviewable rows show a fixed placeholder instead.
                Component title = UtopiaText.smallClipped(f_96547_, rawTitle, hx - 8 - tx);
                UtopiaText.drawSmallCentered(g, f_96547_, title, tx, y, ROW - 2,
                        row.canView() ? 0xFFE8ECF5 : 0xFF8A93A8);
                // The tooltip is only for viewable rows whose full title is wider than that space,
                // and it wraps the title at 220 pixels.
                if (row.canView() && hot
                        && f_96547_.m_92852_(UtopiaText.small(Component.m_237113_(row.title())))
                        > hx - 8 - tx) {   // 잘린 제목 호버 → 전체 제목 툴팁
                    m_257959_(f_96547_.m_92923_(Component.m_237113_(row.title()), 220));
                }
            }
        }
        if (message != null) {
            // The message shares the bottom row with the buttons, starting 58 pixels in, just past
            // the 50-pixel back button.
            UtopiaText.drawSmallCentered(g, f_96547_, message, px + PAD + 58,
                    py + ph - PAD - 16, 16, 0xFF46A758);
        }
        // Widgets are drawn last, over the list.
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public void m_280273_(GuiGraphics g) { }

    @Override
    public void m_7379_() {
        // The back button calls this, returning to the screen that opened the app.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
