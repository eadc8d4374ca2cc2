/*
 * Admin launcher screen that shows an economy summary from the server above a grid of buttons,
 * each opening an admin tool screen with this screen as its parent. m_7856_ centres the panel,
 * lays the buttons out in two columns for the tablet app or one column otherwise, and sends a
 * SummaryRequest. receive stores each Summary and calls m_232761_ only for the first one. m_86600_
 * sends a new request every 100 ticks, and m_88315_ draws the latest summary, or a loading line
 * while none has arrived. m_7379_ returns to the parent screen.
 */
package kr.zallenex.mod.client.admin;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kr.zallenex.core.bank.BankRates;
import kr.zallenex.core.bug.BugKind;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ClientEvents;
import kr.zallenex.mod.client.bug.BugAppScreen;
import kr.zallenex.mod.client.ui.ConfirmScreen;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTheme;
import kr.zallenex.mod.net.AdminPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Admin launcher: economy summary and admin tools. */
public class AdminAppScreen extends Screen implements ClientNet.DataReceiver {

    /**
     * Inner margin used both for button x offsets and for insetting the summary box.
     */
    private static final int PAD = 12;
    /**
     * Height of the summary box; the buttons start 10px below it, at py + 42 + 54 + 10 = py + 106.
     */
    private static final int SUMMARY_H = 54;
    /**
     * Time stamps are always shown in Seoul time whatever the client's zone, e.g. "3/1 09:00".
     */
    private static final DateTimeFormatter KOREAN_TIME =
            DateTimeFormatter.ofPattern("M/d HH:mm").withZone(ZoneId.of("Asia/Seoul"));
    private final Screen parent;
    /**
     * Null until the first Summary arrives; m_88315_ and the bug button label both check for that.
     */
    private AdminPackets.Summary summary;
    /**
     * Panel bounds are set in m_7856_ and reused by m_88315_, so drawing and buttons stay aligned.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;
    /**
     * Counts ticks since the last summary request; it is reset to zero at 100.
     */
    private int refreshTicks;

    public AdminAppScreen(Screen parent) {
        super(Component.m_237115_("utopia.app.admin"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Width is capped at 260 and at the screen width minus 20 before Panel adjusts it.
        pw = Panel.appWidth(this, Math.min(f_96543_ - 20, 260));
        ph = Panel.appHeight(this, Panel.fit(f_96544_, 228));
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        int by = py + 42 + SUMMARY_H + 10;
        boolean tablet = ClientEvents.isTabletApp(this);
        // Column width for two columns with a 4px gap; for pw = 260 this gives (260 - 24 - 4) / 2
        // = 116.
        int half = (pw - PAD * 2 - 4) / 2;
        // The tablet layout uses two columns of 116 in that example; otherwise each button spans
        // the full 236.
        int columnWidth = tablet ? half : pw - PAD * 2;

        m_142416_(new UtopiaButton(px + PAD, by, columnWidth, 20,
                Component.m_237115_("utopia.admin.app.settings"),
                () -> f_96541_.m_91152_(new AdminSettingsScreen(this))));
        // The open-bug count appears only if a summary was already held when this layout ran.
        Component bugLabel = summary == null ? Component.m_237115_("utopia.admin.app.bugs")
                : Component.m_237110_("utopia.admin.app.bugs_n", summary.openBugs());
        // On tablet this sits in the right column on the same row; otherwise it is stacked 24px
        // lower.
        m_142416_(new UtopiaButton(px + PAD + (tablet ? half + 4 : 0),
                by + (tablet ? 0 : 24), columnWidth, 20, bugLabel,
                () -> f_96541_.m_91152_(new BugAppScreen(this))));
        m_142416_(new UtopiaButton(px + PAD, by + (tablet ? 22 : 48), columnWidth, 20,
                Component.m_237115_("utopia.admin.app.ideas"),
                () -> f_96541_.m_91152_(new BugAppScreen(this, BugKind.IDEA))));
        m_142416_(new UtopiaButton(px + PAD + (tablet ? half + 4 : 0),
                by + (tablet ? 22 : 72), columnWidth, 20,
                Component.m_237115_("utopia.admin.app.money"),
                () -> f_96541_.m_91152_(new AdminMoneyScreen(this))));
        // Spans the full inner width in both layouts.
        m_142416_(new UtopiaButton(px + PAD, by + (tablet ? 44 : 96), pw - PAD * 2, 20,
                Component.m_237115_("utopia.admin.app.flow"), () -> f_96541_.m_91152_(new AdminFlowScreen(this))));
        // Manual monthly settlement: preview, or run it now after confirmation.
        int settleY = by + (tablet ? 66 : 120);
        // Half width in both layouts. It passes a fixed command string to m_246623_ without asking
        // for confirmation.
        m_142416_(new UtopiaButton(px + PAD, settleY, half, 20,
                Component.m_237115_("utopia.admin.app.settle_preview"),
                () -> f_96541_.f_91074_.f_108617_.m_246623_("관리 월말정산 미리보기")));
        // Sends a different command string, and only after the ConfirmScreen confirms; this screen
        // is passed as that screen's parent.
        m_142416_(new UtopiaButton(px + PAD + half + 4, settleY, half, 20,
                Component.m_237115_("utopia.admin.app.settle_now"),
                () -> f_96541_.m_91152_(new ConfirmScreen(this,
                        Component.m_237115_("utopia.admin.app.settle_now"),
                        List.of(Component.m_237115_("utopia.admin.app.settle_confirm.1"),
                                Component.m_237115_("utopia.admin.app.settle_confirm.2")),
                        Component.m_237115_("utopia.admin.app.settle_now"),
                        () -> f_96541_.f_91074_.f_108617_.m_246623_("관리 월말정산 지금")))));
        // Operations row: announcements, restart, holograms.
        int third = (pw - PAD * 2 - 8) / 3;
        // With third = (260 - 24 - 8) / 3 = 76, the three buttons start at offsets 0, 80 and 160
        // from the inner edge.
        int displayY = by + (tablet ? 88 : 144);
        m_142416_(new UtopiaButton(px + PAD, displayY, third, 20,
                Component.m_237115_("utopia.admin.app.announce"),
                () -> f_96541_.m_91152_(new AnnounceScreen(this))));
        m_142416_(new UtopiaButton(px + PAD + third + 4, displayY, third, 20,
                Component.m_237115_("utopia.admin.app.restart"),
                () -> f_96541_.m_91152_(new RestartScreen(this))));
        m_142416_(new UtopiaButton(px + PAD + (third + 4) * 2, displayY, third, 20,
                Component.m_237115_("utopia.admin.app.holograms"),
                () -> f_96541_.m_91152_(new HologramListScreen(this))));

        // Anchored 16px above the panel's bottom padding, so it stays at the bottom whatever the
        // panel height.
        m_142416_(new UtopiaButton(px + PAD, py + ph - PAD - 16, 50, 16,
                Component.m_237115_("utopia.button.back"), this::m_7379_));
        // Sent on every run of this method, so the screen asks for fresh data each time it lays
        // itself out.
        UtopiaNet.sendToServer(new AdminPackets.SummaryRequest());
    }

    @Override
    public void receive(Object packet) {
        // Packets of any other type are ignored.
        if (packet instanceof AdminPackets.Summary s) {
            // Only the first summary triggers m_232761_. Later ones just replace the field, so
            // values fixed at layout time, such as the bug button label, keep the count they were
            // built with.
            boolean first = summary == null;
            summary = s;
            if (first) {
                m_232761_();
            }
        }
    }

    // Periodically refreshes the summary while the screen is open.
    @Override
    public void m_86600_() {
        // At the standard 20 ticks per second this refreshes about every 5 seconds.
        if (++refreshTicks >= 100) {
            refreshTicks = 0;
            UtopiaNet.sendToServer(new AdminPackets.SummaryRequest());
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, f_96547_, UtopiaText.title("utopia.app.admin"), px, py, pw);
        int y = py + 42;
        // Translucent dark box (alpha 0x40) behind the summary text.
        g.m_280509_(px + PAD, y, px + pw - PAD, y + SUMMARY_H, 0x40000000);
        if (summary == null) {
            g.m_280614_(f_96547_, UtopiaText.small("utopia.picker.loading"), px + PAD + 6, y + 6, 0xFF8A93A8, false);
        } else {
            g.m_280614_(f_96547_, UtopiaText.small("utopia.admin.app.treasury"), px + PAD + 6, y + 5, 0xFF8A93A8, false);
            Panel.sprite(g, UtopiaTheme.COIN_SPRITE, px + PAD + 6, y + 16);
            g.m_280614_(f_96547_, UtopiaText.titleText(Component.m_237113_(MoneyText.grouped(summary.treasury()))),
                    px + PAD + 18, y + 14, 0xFFF2C94C, false);
            // The right column starts 110px into the box, past the treasury amount. Its text is
            // clipped to the box width minus 116.
            int rightX = px + PAD + 110;
            int rightW = pw - PAD * 2 - 116;
            Component nicMode = Component.m_237110_(summary.published()
                    ? "utopia.admin.economy.active" : "utopia.admin.economy.observing",
                    BankRates.percent(summary.referenceBps()));
            // While the basket is pending, this line replaces the next publication and review
            // times.
            Component nicSchedule = summary.basketPending()
                    ? Component.m_237115_("utopia.admin.economy.basket_pending")
                    : Component.m_237110_("utopia.admin.economy.schedule",
                    KOREAN_TIME.format(Instant.ofEpochMilli(summary.nextPublicationAt())),
                    KOREAN_TIME.format(Instant.ofEpochMilli(summary.nextReviewAt())));
            g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, UtopiaText.small(nicMode), rightW),
                    rightX, y + 5, 0xFF8A93A8, false);
            g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, UtopiaText.small(nicSchedule), rightW),
                    rightX, y + 16, 0xFF8A93A8, false);

            // Published mode shows the purchase index clamped at zero; observing mode shows the
            // raw index.
            int displayIndex = summary.published()
                    ? Math.max(0, summary.purchaseIndexBps()) : summary.indexBps();
            // A negative purchase index in published mode shows a dash instead of 0.0%. Otherwise
            // basis points are divided by 100, e.g. 1234 becomes "12.3%".
            String rateValue = summary.published() && summary.purchaseIndexBps() < 0
                    ? "—" : String.format("%.1f%%", displayIndex / 100.0);
            Component line = UtopiaText.small(Component.m_237110_(summary.published()
                            ? "utopia.admin.app.purchase_summary" : "utopia.admin.app.summary",
                    MoneyText.grouped(summary.circulating()), rateValue, summary.players()));
            g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, line, pw - PAD * 2 - 12),
                    px + PAD + 6, y + 32, 0xFF8A93A8, false);
            // Published mode shows coverage and index; observing mode shows target and sell rates,
            // active players and circulation per person.
            Component index = UtopiaText.small(summary.published()
                    ? Component.m_237110_("utopia.admin.app.purchase_detail",
                            String.format("%.1f%%", summary.coverageBps() / 100.0),
                            String.format("%.1f%%", summary.indexBps() / 100.0))
                    : Component.m_237110_("utopia.admin.app.index",
                            String.format("%.1f%%", summary.targetBps() / 100.0),
                            String.format("%.1f%%", summary.sellBps() / 100.0),
                            summary.active(), MoneyText.grouped(summary.perCapita())));
            g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, index, pw - PAD * 2 - 12),
                    px + PAD + 6, y + 42, 0xFF8A93A8, false);
        }
        // Called after the panel is drawn so the buttons appear on top of it.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        // The backdrop is drawn in the render method.
    }

    /**
     * Goes back to the parent screen instead of closing to the game.
     */
    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
