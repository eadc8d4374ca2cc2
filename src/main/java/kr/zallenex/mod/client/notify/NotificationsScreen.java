/*
 * Shows the player's notifications one server page at a time. Each init or page change sends a
 * request for PER_PAGE items, and only the reply whose page matches the current one is kept in
 * data. layout turns that data into wrapped cards of varying height. The render, wheel and click
 * handlers each rebuild those cards from the same data, width and scroll offset, so what is drawn
 * and what is clicked line up. The wheel scrolls within a page and, once it can go no further,
 * presses the previous or next page button. Clicking a money, news or described settings-change
 * card opens the wallet, the news screen or a help modal.
 */
package kr.zallenex.mod.client.notify;

import java.util.ArrayList;
import java.util.List;

import kr.zallenex.core.notify.Notification;
import kr.zallenex.mod.admin.SettingsHelp;
import kr.zallenex.mod.client.news.NewsScreen;
import kr.zallenex.mod.client.ui.AlertScreen;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.TimeAgo;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.wallet.WalletScreen;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.NotificationPackets;
import kr.zallenex.mod.net.NotifyPacket;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * 알림함 — 페이지 단위 카드 리스트. 미확인은 강조.
 * 돈 알림은 지갑, 뉴스 알림은 뉴스 화면, 설정 변경 알림은 설명 모달을 연다.
 */
public class NotificationsScreen extends Screen implements ClientNet.DataReceiver {
    private static final int PAD = 12;
    /**
     * Page size sent with every request, so the server returns at most this many items per page.
     */
    private static final int PER_PAGE = 20;
    /**
     * Vertical pixels left between consecutive cards by layout; no gap follows the last card.
     */
    private static final int CARD_GAP = 3;

    /**
     * Screen restored when this one is closed.
     */
    private final Screen parent;
    /**
     * Stays null until the first Data reply for the current page arrives; render shows a loading
     * line and layout returns no cards meanwhile.
     */
    private NotificationPackets.Data data;
    /**
     * Zero-based. The previous-page action clamps it at 0, but next only increments, so the upper
     * bound relies on the next button staying inactive unless the reply reported hasNext.
     */
    private int page;

    /**
     * Geometry set in m_7856_ and shared by layout, render, wheel and click code, so all of them
     * use the same list rectangle.
     */
    private int px, py, pw, ph, listTop, listBottom;
    /**
     * Pixels scrolled down from the top of the card list; render clamps it to 0..(content height -
     * view height).
     */
    private double scroll;
    private UtopiaButton prev, next;

    /**
     * y is the card's offset from the top of the list before scrolling; h is its full height;
     * title and body hold the already wrapped lines that render draws.
     */
    private record Card(Notification n, int y, int h, List<FormattedCharSequence> title,
                        List<FormattedCharSequence> body) {}

    public NotificationsScreen(Screen parent) {
        super(Component.m_237115_("utopia.notifications.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The panel is capped at 320x260 and keeps a margin inside the window, then is centered.
        pw = Panel.appWidth(this, Math.min(this.f_96543_ - 20, 320));
        ph = Panel.appHeight(this, Math.min(this.f_96544_ - 16, 260));
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;
        // The list starts 30 px below the top padding to leave room for the header. Its bottom
        // stops 20 px above the bottom padding, so the 14 px button row at by keeps a 6 px gap
        // below it.
        listTop = py + PAD + 30;
        listBottom = py + ph - PAD - 20;
        int by = py + ph - PAD - 14;
        // Changing page resets scroll to the top, because the old offset would not fit the new
        // page's cards.
        prev = this.m_142416_(new UtopiaButton(px + PAD, by, 50, 14,
                Component.m_237115_("utopia.wallet.prev"), () -> { page = Math.max(0, page - 1); scroll = 0; request(); }));
        next = this.m_142416_(new UtopiaButton(px + pw - PAD - 50, by, 50, 14,
                Component.m_237115_("utopia.wallet.next"), () -> { page++; scroll = 0; request(); }));
        prev.f_93623_ = page > 0;
        next.f_93623_ = data != null && data.hasNext();
        // Every init re-requests the current page, which also disables both buttons until the
        // reply comes back.
        request();
    }

    private void request() {
        // 버튼이 아직 없으면 건너뜀
        if (prev != null) prev.f_93623_ = false;   // 응답 올 때까지 비활성
        if (next != null) next.f_93623_ = false;
        // The reply comes back through receive as a NotificationPackets.Data.
        UtopiaNet.sendToServer(new NotificationPackets.Request(page, PER_PAGE));
    }

    @Override
    public void receive(Object packet) {
        // A pushed notification only triggers a refresh while page 0 is shown, its unread count is
        // not negative, and its kind is not away.summary; other pages keep their contents.
        if (packet instanceof NotifyPacket n && page == 0 && n.unread() >= 0
                && !n.kind().equals("away.summary")) {
            request();   // 첫 페이지 열려 있을 때 새 알림 도착 → 갱신
        } else if (packet instanceof NotificationPackets.Data d && d.page() == page) {
            data = d;
            prev.f_93623_ = page > 0;
            next.f_93623_ = d.hasNext();
        }
    }

    /**
     * Must list the same kinds that the click handler opens; render uses it to decide which cards
     * get the hover highlight.
     */
    private boolean link(Notification n) {
        return n.kind().startsWith("money.") || helpPath(n) != null || n.kind().equals("news.published");
    }

    /** 카드 레이아웃. 높이는 줄바꿈된 텍스트 기준. */
    private List<Card> layout() {
        List<Card> out = new ArrayList<>();
        if (data == null) return out;
        // Width matches render: the text starts at x + 24 after the icon, and 2 more px are kept
        // before the card's right edge, leaving textW = w - 26.
        int w = pw - PAD * 2 - 6;
        int textW = w - 26;               // 아이콘 다음 영역
        int y = 0;
        for (Notification n : data.items()) {
            Component ago = UtopiaText.small(TimeAgo.of(n.at()));
            Component title = UtopiaText.ui(ClientNotifications.title(n.kind(), n.args()));
            Component body = UtopiaText.small(ClientNotifications.body(n.kind(), n.args()));
            // The title wraps narrower than the body to leave room for the right-aligned time
            // label, but never to less than 20 px.
            List<FormattedCharSequence> t = this.f_96547_.m_92923_(title, Math.max(20, textW - this.f_96547_.m_92852_(ago) - 6));
            List<FormattedCharSequence> b = this.f_96547_.m_92923_(body, Math.max(20, textW));
            // Padding of 6 at the top and 5 at the bottom, plus 10 px per title line and 9 per
            // body line, matching the steps in render. For example, 1 title line and 2 body lines
            // give 6 + 10 + 18 + 5 = 39, while a single title line gives 21 and is raised to 24,
            // the icon's minimum.
            int h = 6 + t.size() * 10 + b.size() * 9 + 5;
            h = Math.max(h, 24);
            out.add(new Card(n, y, h, t, b));
            y += h + CARD_GAP;
        }
        return out;
    }

    private int contentHeight(List<Card> cards) {
        // Bottom edge of the last card, with no trailing gap; returns 0 for an empty page.
        return cards.isEmpty() ? 0 : cards.get(cards.size() - 1).y() + cards.get(cards.size() - 1).h();
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // A zero delta is not handled here, so the base class sees it.
        if (delta == 0) return false;
        // Only a pointer inside the list rectangle scrolls. Each notch moves 18 px, and a positive
        // delta moves toward the top; for example, scroll 40 with delta 1 becomes 22.
        if (mx >= px + PAD && mx < px + pw - PAD && my >= listTop && my < listBottom) {
            int max = Math.max(0, contentHeight(layout()) - (listBottom - listTop));
            double next = Math.max(0, Math.min(max, scroll - delta * 18));
            // If clamping left the offset unchanged, the list is already at that end and the event
            // falls through to page turning.
            if (next != scroll) { scroll = next; return true; }
        }
        // A positive delta turns to the previous page and any other delta to the next page. This
        // runs only if the button is active, so it does nothing on page 0 or while a reply is
        // pending.
        UtopiaButton button = delta > 0 ? prev : next;   // 더 스크롤할 수 없으면 전/다음 페이지
        if (button != null && button.f_93623_) { button.m_5691_(); return true; }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, this.f_96547_, UtopiaText.title("utopia.notifications.title"), px, py, pw);

        int x = px + PAD;
        int w = pw - PAD * 2 - 6;
        if (data == null) {
            g.m_280614_(this.f_96547_, UtopiaText.ui("utopia.picker.loading"), x, listTop + 4, 0xFF8A93A8, false);
        } else if (data.items().isEmpty()) {
            g.m_280614_(this.f_96547_, UtopiaText.ui("utopia.notifications.empty"), x, listTop + 4, 0xFF8A93A8, false);
        } else {
            List<Card> cards = layout();
            int total = contentHeight(cards);
            int view = listBottom - listTop;
            // Clamped again on every frame because a newly arrived page can be shorter than the
            // old offset allows.
            scroll = Math.max(0, Math.min(Math.max(0, total - view), scroll));

            // Clipping matches the card background plus 1 px, so the scrollbar drawn at x + w + 4
            // after clipping ends is not cut off.
            g.m_280588_(x - 2, listTop, x + w + 3, listBottom);
            for (Card c : cards) {
                int y = listTop + c.y() - (int) scroll;
                // Skips cards entirely above or below the visible list.
                if (y + c.h() < listTop || y > listBottom) continue;
                Notification n = c.n();
                // Hover also requires the cursor to be inside the list, so a partly clipped card
                // does not highlight from its hidden part.
                boolean hover = mouseY >= listTop && mouseY < listBottom
                        && mouseX >= x - 2 && mouseX < x + w + 2 && mouseY >= y && mouseY < y + c.h();
                // Unread and read cards get different backgrounds; a hovered card with a link
                // overrides either one.
                int bg = !n.read() ? 955435340 : 419430399;
                if (hover && link(n)) bg = 1358088524;
                g.m_280509_(x - 2, y, x + w + 2, y + c.h(), bg);
                if (!n.read()) g.m_280509_(x - 2, y, x, y + c.h(), 0xFFF2C94C);   // 미확인 좌측 액센트
                g.m_280480_(ClientNotifications.icon(n.kind()), x + 3, y + 4);

                Component ago = UtopiaText.small(TimeAgo.of(n.at()));
                // Right-aligned against the card's inner right edge, the same width that layout
                // reserved beside the title.
                g.m_280614_(this.f_96547_, ago, x + w - this.f_96547_.m_92852_(ago), y + 5, 0xFF8A93A8, false);
                // The title and body start at y + 5 and step 10 and 9 px per line, the same steps
                // layout used to size the card.
                int ty = y + 5;
                for (FormattedCharSequence line : c.title()) {
                    g.m_280649_(this.f_96547_, line, x + 24, ty, 0xFFF2C94C, false);
                    ty += 10;
                }
                for (FormattedCharSequence line : c.body()) {
                    g.m_280649_(this.f_96547_, line, x + 24, ty, 0xFFE8ECF5, false);
                    ty += 9;
                }
            }
            g.m_280618_();

            if (total > view) {
                // The thumb size is proportional to view/total, with a minimum of 12 px. For
                // example, view 180 and total 360 give 90; at scroll 90 it sits (180 - 90) *
                // 90/180 = 45 px below listTop.
                int barH = Math.max(12, view * view / total);
                int barY = listTop + (int) ((view - barH) * (scroll / Math.max(1, total - view)));
                g.m_280509_(x + w + 4, listTop, x + w + 6, listBottom, 822083583);
                g.m_280509_(x + w + 4, barY, x + w + 6, barY + barH, 0xFFF2C94C);
            }
        }
        // Called last so the page buttons are drawn over the panel and the cards.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The page buttons get the click first.
        if (super.m_6375_(mx, my, button)) return true;
        // Only a left click inside the list rectangle can hit a card.
        if (data == null || button != 0 || my < listTop || my >= listBottom) return false;
        // Rebuilds the same cards and applies the same scroll offset as render, so the card under
        // the cursor matches the one drawn.
        for (Card c : layout()) {
            int y = listTop + c.y() - (int) scroll;
            if (my >= y && my < y + c.h()) {
                Notification n = c.n();
                if (n.kind().startsWith("money.")) { this.f_96541_.m_91152_(new WalletScreen(this)); return true; }
                if (n.kind().equals("news.published")) { this.f_96541_.m_91152_(new NewsScreen(this)); return true; }
                if (helpPath(n) != null) {
                    // helpPath already proved there are four args; indices 1 and 2 are the before
                    // and after values.
                    this.f_96541_.m_91152_(settingHelp(this, helpPath(n), n.args().get(1), n.args().get(2)));
                    return true;
                }
                // A card with no link is matched but not consumed.
                return false;
            }
        }
        return false;
    }

    /** settings.changed 의 4번째 인자 — 붙어 있으면 관리자 설정 경로(링크 대상). */
    private static String helpPath(Notification n) {
        // Returns null unless the kind is settings.changed with at least four arguments and a
        // non-empty fourth; both link and the click handler rely on this check.
        return n.kind().equals("settings.changed") && n.args().size() >= 4 && !n.args().get(3).isEmpty()
                ? n.args().get(3) : null;
    }

    /** 설정 변경 알림 → 변경 전후 값과 설명, 범위를 모달로 띄운다. */
    public static Screen settingHelp(Screen parent, String path, String before, String after) {
        // The modal holds the before/after line and the description, plus a range line only when
        // the description has a non-empty range.
        SettingsHelp.Described d = SettingsHelp.describe(path);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237110_("utopia.settings.help.changed", before, after));
        lines.add(Component.m_237113_(d.desc()));
        if (!d.range().isEmpty()) lines.add(Component.m_237110_("utopia.settings.help.range", d.range()));
        return new AlertScreen(parent, Component.m_237113_(d.title()), lines, 0xFFF2C94C);
    }

    @Override
    public void m_7379_() {
        // Closing returns to parent rather than leaving all screens.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
