/*
 * Shows the player's wallet: an animated balance, a seven-day received/sent line, an asset
 * summary, and a paged transaction history filtered by HistoryFilter. The layout method below
 * sizes the panel, adds filter tabs, a bank shortcut and back/prev/next buttons, then sends one
 * asset request and one wallet page request. Replies come in through receive, which stores them
 * and re-enables paging; rendering reads only that stored state. The server applies the filter and
 * paging, and the screen sends just filter, page and row count. Clicking a row for a transfer the
 * player sent to a person opens TransferScreen prefilled with that person and amount.
 */
package kr.zallenex.mod.client.wallet;

import kr.zallenex.core.money.HistoryFilter;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ClientState;
import kr.zallenex.mod.client.hub.HubApps;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.RollingNumber;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.SkinHeads;
import kr.zallenex.mod.client.ui.TimeAgo;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTheme;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.net.WalletPackets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * 지갑 앱 - 잔고, 최근 7일 받음/보냄, 자산 요약 + 거래내역(필터 + 넘기기).
 * 서버가 필터를 적용해 페이지를 내려준다.
 */
public class WalletScreen extends Screen implements ClientNet.DataReceiver {

    /**
     * Upper bound on panel width; layout takes the smaller of this and the screen width minus 20
     * before passing it to Panel.appWidth.
     */
    private static final int W = 300;
    private static final int PAD = 12;
    /**
     * Row height in pixels; drawing (listTop + i * ROW) and click hit-testing ((my - listTop) /
     * ROW) both use it, so they stay aligned.
     */
    private static final int ROW = 16;
    private static final int TIME_COLUMN_WIDTH = 60;

    private final Screen parent;
    /**
     * A negative ClientState balance is treated as no value: the constructor clamps it to 0 and
     * the tick method skips it.
     */
    private final RollingNumber balance = new RollingNumber();
    /**
     * Latest wallet page from the server; null until the first reply, during which the list shows
     * loading text and next stays disabled.
     */
    private WalletPackets.Data data;
    private HistoryFilter filter = HistoryFilter.ALL;
    /**
     * Zero-based page index, drawn as page + 1 and reset to 0 whenever the filter changes.
     */
    private int page;

    private int px, py, pw, ph;
    private int listTop;
    /**
     * Rows per page, clamped to 1..8; sent to the server as the page size and used to cap drawn
     * rows.
     */
    private int rows;

    // 자산관리(금고/땅/대부) 요약 - 지갑 위쪽 자리.
    private kr.zallenex.mod.net.AssetPackets.Data assets;
    /**
     * One tab per HistoryFilter constant in ordinal order; cleared first so a repeated layout pass
     * does not keep stale buttons.
     */
    private final java.util.List<kr.zallenex.mod.client.ui.UtopiaButton> tabs = new java.util.ArrayList<>();
    private UtopiaButton prev;
    private UtopiaButton next;

    public WalletScreen(Screen parent) {
        super(Component.m_237115_("utopia.app.wallet"));
        this.parent = parent;
        balance.set(Math.max(0, ClientState.balance()));
    }

    @Override
    protected void m_7856_() {
        pw = Panel.appWidth(this, Math.min(this.f_96543_ - 20, W));
        ph = Panel.appHeight(this, Math.min(this.f_96544_ - 16, 262));
        this.px = (this.f_96543_ - pw) / 2;
        this.py = (this.f_96544_ - ph) / 2;
        this.listTop = this.py + PAD + 66 + 20;
        // Example: on a 400x300 screen, if appWidth/appHeight return their input, pw=300, ph=262,
        // px=50, py=19, listTop=19+12+66+20=117 and rows=(19+262-12-18-117)/16=134/16=8.
        this.rows = Math.max(1, Math.min(8, (this.py + this.ph - PAD - 18 - this.listTop) / ROW));

        // Tabs sit 44 px apart with width 42; the underline in render uses the same ordinal * 44
        // spacing.
        int fy = this.py + PAD + 66;
        tabs.clear();
        HistoryFilter[] fs = HistoryFilter.values();
        for (int i = 0; i < fs.length; i++) {
            HistoryFilter f = fs[i];
            // Each tab captures its own filter value and resets page to 0, since the old page
            // index may not exist under the new filter.
            tabs.add(this.m_142416_(new UtopiaButton(this.px + PAD + i * 44, fy, 42, 14,
                    Component.m_237115_("utopia.wallet.filter." + f.name().toLowerCase()), () -> {
                filter = f;
                page = 0;
                request();
            })));
        }
        // 은행 앱으로 바로.
        this.m_142416_(new UtopiaButton(this.px + this.pw - PAD - 70, fy, 70, 14,
                Component.m_237115_("utopia.wallet.bank"), () -> HubApps.byId("bank")
                .filter(a -> a.open() != null)
                .ifPresent(a -> this.f_96541_.m_91152_(a.open().apply(this)))));

        // Bottom button row, 14 px high, sitting PAD above the panel bottom.
        int by = this.py + this.ph - PAD - 14;
        this.m_142416_(new UtopiaButton(this.px + PAD, by, 50, 14,
                Component.m_237115_("utopia.button.back"), this::m_7379_));
        this.prev = this.m_142416_(new UtopiaButton(this.px + this.pw - PAD - 104, by, 50, 14,
                Component.m_237115_("utopia.wallet.prev"), () -> {
            page = Math.max(0, page - 1);
            request();
        }));
        this.next = this.m_142416_(new UtopiaButton(this.px + this.pw - PAD - 50, by, 50, 14,
                Component.m_237115_("utopia.wallet.next"), () -> {
            // No upper bound here; next is only enabled by updateButtons when the last reply
            // reported hasNext.
            page++;
            request();
        }));
        // Before the first reply next stays disabled because data is null.
        updateButtons();
        // The asset summary is requested once per layout, separately from the history pages.
        UtopiaNet.sendToServer(new kr.zallenex.mod.net.AssetPackets.Request());
        request();
    }

    private void request() {
        // Clearing the flags on both paging buttons keeps the wheel handler, which checks the
        // flag, from paging again until updateButtons runs on the reply.
        if (prev != null) prev.f_93623_ = false;
        if (next != null) next.f_93623_ = false;
        UtopiaNet.sendToServer(new WalletPackets.Request(filter, page, rows));
    }

    private void updateButtons() {
        prev.f_93623_ = page > 0;
        next.f_93623_ = data != null && data.hasNext();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // 휠 위 = 최신(← = 이전 페이지), 아래 = 오래된( → = 다음 페이지).
        UtopiaButton target = delta > 0 ? prev : next;
        // Wheel up pages back, wheel down pages forward; requiring the target's flag stops the
        // wheel past page 0, past the last page, or while a request is pending.
        if (delta != 0 && target != null && target.f_93623_) {
            target.m_5691_();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof kr.zallenex.mod.net.AssetPackets.Data a) {
            this.assets = a;
        } else if (packet instanceof WalletPackets.Data d) {
            this.data = d;
            // The server's balance replaces the rolling number's target, so the display animates
            // toward it.
            this.balance.set(d.balance());
            updateButtons();
        }
    }

    @Override
    public void m_86600_() {
        // Keeps following the client-side balance every tick while it is known (non-negative).
        if (ClientState.balance() >= 0) this.balance.set(ClientState.balance());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, this.px, this.py, this.pw, this.ph);
        Panel.header(g, this.f_96547_, UtopiaText.title("utopia.app.wallet"), this.px, this.py, this.pw);

        // 현재 자산
        long shown = this.balance.current();
        // Uses the rolling number's current value, which can lag its target while animating.
        Component big = UtopiaText.title("utopia.wallet.balance_value", MoneyText.grouped(shown));
        Panel.sprite(g, UtopiaTheme.COIN_SPRITE, this.px + PAD, this.py + PAD + 29); // 잔고 옆 동전
        g.m_280614_(this.f_96547_, big, this.px + PAD + 13, this.py + PAD + 29, 0xFFF2C94C, false);
        // The Korean-reading line is clipped to half the content width minus 17 so it stays in the
        // left column.
        Component kor = UtopiaText.smallClipped(this.f_96547_,
                Component.m_237113_(MoneyText.korean(shown)), (this.pw - PAD * 2) / 2 - 17);
        g.m_280614_(this.f_96547_, kor, this.px + PAD + 13, this.py + PAD + 43, 0xFF8A93A8, false);
        // 최근 7일 받음/보냄 (오른쪽 위)
        if (this.data != null) {
            Component flow = UtopiaText.small("utopia.wallet.week",
                    MoneyText.grouped(this.data.in7d()), MoneyText.grouped(this.data.out7d()));
            // Clipped to half the panel width so the right-aligned text cannot run into the
            // balance on the left.
            flow = UtopiaText.smallClipped(this.f_96547_, flow, this.pw / 2 - PAD);
            g.m_280614_(this.f_96547_, flow,
                    this.px + this.pw - PAD - this.f_96547_.m_92852_(flow), this.py + PAD + 4,
                    0xFF8A93A8, false);
        }

        // 자산관리 요약 - 총자산/저축/땅/대부를 여기서 한눈에.
        if (this.assets != null) {
            // Right edge for the summary; each line is drawn at rx minus its width, making it
            // right-aligned.
            int rx = this.px + this.pw - PAD;
            Component total = UtopiaText.ui(Component.m_237110_("utopia.assets.total",
                    MoneyText.grouped(this.assets.total())));
            g.m_280614_(this.f_96547_, total, rx - this.f_96547_.m_92852_(total), this.py + PAD + 26,
                    0xFFF2C94C, false);
            Component l1 = UtopiaText.small(Component.m_237110_("utopia.assets.line1",
                    MoneyText.grouped(this.assets.wallet()), MoneyText.grouped(this.assets.savings())));
            int half = (this.pw - PAD * 2) / 2;
            l1 = UtopiaText.smallClipped(this.f_96547_, l1, half);
            g.m_280614_(this.f_96547_, l1, rx - this.f_96547_.m_92852_(l1), this.py + PAD + 38, 0xFF8A93A8, false);
            Component l2 = UtopiaText.small(Component.m_237110_("utopia.assets.line2",
                    this.assets.landChunks(), MoneyText.grouped(this.assets.landValue()),
                    MoneyText.grouped(this.assets.loanDebt())));
            l2 = UtopiaText.smallClipped(this.f_96547_, l2, half);
            g.m_280614_(this.f_96547_, l2, rx - this.f_96547_.m_92852_(l2), this.py + PAD + 48, 0xFF8A93A8, false);
        }

        // 필터 탭 밑줄
        int ti = this.filter.ordinal();
        // One-pixel underline beneath the active tab; correct only while tab order matches
        // HistoryFilter.values() order.
        g.m_280509_(this.px + PAD + ti * 44, this.py + PAD + 81,
                this.px + PAD + ti * 44 + 42, this.py + PAD + 82, 0xFFF2C94C);

        renderRows(g, mouseX, mouseY);

        // 페이지
        if (this.data != null) {
            Component pageText = UtopiaText.small(Component.m_237113_(String.valueOf(this.page + 1)));
            g.m_280614_(this.f_96547_, pageText,
                    this.px + (this.pw - this.f_96547_.m_92852_(pageText)) / 2, this.py + this.ph - PAD - 10,
                    0xFF8A93A8, false);
        }
        // Called last so the buttons draw over the panel and rows.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void renderRows(GuiGraphics g, int mouseX, int mouseY) {
        int x = this.px + PAD, w = this.pw - PAD * 2;
        if (this.data == null) {
            g.m_280614_(this.f_96547_, UtopiaText.ui("utopia.picker.loading"), x, this.listTop + 4, 0xFF8A93A8, false);
            return;
        }
        if (this.data.rows().isEmpty()) {
            g.m_280614_(this.f_96547_, UtopiaText.ui("utopia.money.history.empty"), x, this.listTop + 4,
                    0xFF8A93A8, false);
            return;
        }
        // Draws at most rows entries even if the page holds more.
        for (int i = 0; i < Math.min(this.rows, this.data.rows().size()); i++) {
            WalletPackets.Row r = this.data.rows().get(i);
            int y = this.listTop + i * ROW;
            // Only resendable rows react to hover, with a highlight and a tooltip hint; other odd
            // rows get a faint stripe.
            boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + ROW
                    && canResend(r);
            if (hover) {
                g.m_280509_(x - 2, y, x + w + 2, y + ROW - 1, 0x30F2C94C);
                this.m_257404_(UtopiaText.ui("utopia.wallet.resend_hint"));
            } else if (i % 2 == 1) {
                g.m_280509_(x - 2, y, x + w + 2, y + ROW - 1, 0x18FFFFFF);
            }

            // 시간 앞세움 (돈은 금액으로 눈에 띔).
            g.m_280614_(this.f_96547_, UtopiaText.small(TimeAgo.of(r.at())), x, y + 5,
                    0xFF8A93A8, false);
            int nx = x + TIME_COLUMN_WIDTH;
            if (r.counterparty() != null) {
                // 상대가 있으면 그 사람 얼굴, 없으면 동전.
                var skin = SkinHeads.location(r.counterparty(), r.name(), "", "");
                PlayerFaceRenderer.m_280354_(g, skin, nx, y + 3, 9);
            } else {
                Panel.sprite(g, UtopiaTheme.COIN_SPRITE, nx, y + 3);
            }
            String rk = "utopia.money.reason." + r.reason();
            // A named counterparty wins; otherwise the reason key is used if a translation exists,
            // else the generic other reason.
            Component name = r.counterparty() != null ? Component.m_237113_(r.name())
                    : I18n.m_118936_(rk) ? Component.m_237115_(rk) : Component.m_237115_("utopia.money.reason.other");
            g.m_280614_(this.f_96547_, UtopiaText.ui(name), nx + 13, y + 4, 0xFFE8ECF5, false);

            Component amt = UtopiaText.ui(Component.m_237113_(
                    (r.incoming() ? "+" : "-") + MoneyText.grouped(r.amount())));
            // 이름 뒤의 메모 - 금액을 안 밀 만큼 자리가 있을 때만.
            if (r.memo() != null) {
                // Memo starts 6 px after the drawn name.
                int memoX = nx + 13 + this.f_96547_.m_92852_(UtopiaText.ui(name)) + 6;
                // Example: x=62, w=276 gives right edge 338; an amount 40 px wide leaves 292,
                // minus 6 is 286; with memoX 150, room is 136, so the memo is drawn.
                int room = (x + w - this.f_96547_.m_92852_(amt) - 6) - memoX;
                if (room > 12) {
                    Component memo = UtopiaText.small(MemoText.of(r.memo()));
                    if (this.f_96547_.m_92852_(memo) > room) {
                        // Trims the memo to room minus the ellipsis width, then appends the
                        // ellipsis so the total fits in room.
                        memo = UtopiaText.small(Component.m_237113_(this.f_96547_.m_92834_(
                                memo.getString(), room - this.f_96547_.m_92895_("…")) + "…"));
                    }
                    g.m_280614_(this.f_96547_, memo, memoX, y + 5, 0xFF8A93A8, false);
                }
            }
            // Amount is right-aligned, green for incoming and red for outgoing.
            g.m_280614_(this.f_96547_, amt,
                    x + w - this.f_96547_.m_92852_(amt), y + 4,
                    r.incoming() ? 0xFF46A758 : 0xFFE5484D, false);
        }
    }

    /** 사람이 상대인 "내가 보낸 이체"만 - 다시 보내기 대상. */
    private static boolean canResend(WalletPackets.Row r) {
        // Only outgoing rows with a counterparty and reason "transfer" qualify.
        return !r.incoming() && r.counterparty() != null && "transfer".equals(r.reason());
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Buttons get the click first; row handling runs only when no widget consumed it.
        if (super.m_6375_(mx, my, button)) return true;
        // 거래내역 행 클릭 → 같은 사람/같은 금액으로 이체 창.
        if (this.data != null && button == 0 && mx >= this.px + PAD && mx < this.px + this.pw - PAD) {
            // Example: listTop 117 and my 150 give 33/16 = 2, the third row. The cast truncates
            // toward zero, so my 110 would also give 0; the my >= listTop check rejects it.
            int i = (int) ((my - this.listTop) / ROW);
            if (my >= this.listTop && i >= 0 && i < this.data.rows().size()
                    && canResend(this.data.rows().get(i))) {
                WalletPackets.Row r = this.data.rows().get(i);
                // The transfer screen receives this screen as its parent, so it can return here.
                this.f_96541_.m_91152_(new TransferScreen(this, r.counterparty(), r.amount()));
                return true;
            }
        }
        return false;
    }

    /** 이 화면을 연 부모 화면. */
    public Screen parentScreen() {
        return this.parent;
    }

    @Override
    public void m_7379_() {
        // Returns to the screen that opened the wallet.
        this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
