/*
 * Admin form for money actions: an amount field and a memo field feed five actions (give to
 * online, give to all, give to one, take from one and reset). Each action opens a ConfirmScreen,
 * and only on confirm is an AdminPackets.Money sent with the action name, the picked target's UUID
 * or null, the parsed amount or 0, and the memo. updateActive keeps the amount-based buttons off
 * until the amount parses to a positive value; give and take also need a target. The server's
 * CashPackets.Result arrives in receive and is shown beside the back button in green or red.
 */
package kr.zallenex.mod.client.admin;

import java.util.List;
import java.util.OptionalLong;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.ConfirmScreen;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.PickPlayerScreen;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.net.AdminPackets;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.PlayerListPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 돈 관리 (관리자). 온라인/전체 지급, 한 플레이어에게 지급·회수, 초기화.
 * 모든 동작은 확인 창을 거쳐 서버로 보내고, 넘어온 결과가 화면 아래에 뜬다.
 */
public class AdminMoneyScreen extends Screen implements ClientNet.DataReceiver {

    private static final int PAD = 12;

    private final Screen parent;

    /**
     * Both fields are built again on each layout; their text is carried over through keepAmount
     * and keepMemo.
     */
    private UtopiaTextField amount;
    private UtopiaTextField memo;
    /**
     * Null until a player is picked; it persists across layouts and is sent with every action once
     * set.
     */
    private PlayerListPackets.Entry target;

    /**
     * Held so updateActive can switch them on and off as the amount and target change.
     */
    private UtopiaButton online;
    private UtopiaButton all;
    private UtopiaButton give;
    private UtopiaButton take;

    /**
     * Null until the first result arrives; messageOk picks the green or red colour.
     */
    private Component message;
    private boolean messageOk;

    private int px;
    private int py;
    private int pw;
    private int ph;

    public AdminMoneyScreen(Screen parent) {
        super(Component.m_237115_("utopia.admin.money.title"));
        this.parent = parent;
    }

    /**
     * Empty while the field does not exist yet or its text does not parse as money.
     */
    private OptionalLong value() {
        return amount == null ? OptionalLong.empty() : MoneyText.parse(amount.m_94155_());
    }

    private void send(String action) {
        OptionalLong v = value();
        // An unparsable amount is sent as 0, which only the ungated reset button can reach.
        UtopiaNet.sendToServer(new AdminPackets.Money(action,
                target == null ? null : target.uuid(),
                v.orElse(0L), memo.m_94155_()));
    }

    private void confirm(String action, Component question, Component detail) {
        // The reason line appears only for a non-blank memo and is stripped for display; the
        // packet still carries the memo as typed.
        List<Component> lines = memo.m_94155_().isBlank() ? List.of(detail)
                : List.of(detail, Component.m_237110_("utopia.admin.money.reason_line", memo.m_94155_().strip()));
        f_96541_.m_91152_(new ConfirmScreen(this, question, lines,
                Component.m_237115_("utopia.button.confirm"), () -> send(action)));
    }

    @Override
    protected void m_7856_() {
        // Width is capped at 300 and at screen width minus 20; height goes through Panel.fit with
        // 156.
        pw = Panel.appWidth(this, Math.min(f_96543_ - 20, 300));
        ph = Panel.appHeight(this, Panel.fit(f_96544_, 156));
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        int y = py + 18 + PAD * 2;
        // Two columns with a 4-pixel gap; for pw 300 each is (300 - 24 - 4) / 2 = 136.
        int half = (pw - PAD * 2 - 4) / 2;
        // Text is saved before the fields are replaced, so a layout keeps what was typed.
        String keepAmount = amount == null ? "" : amount.m_94155_();
        String keepMemo = memo == null ? "" : memo.m_94155_();

        amount = m_142416_(new UtopiaTextField(f_96547_, px + PAD, y, half, 16)
                .placeholder(Component.m_237115_("utopia.admin.money.amount")));
        amount.m_94144_(keepAmount);
        // The responder is set after the saved text is restored, and every edit re-checks the
        // buttons.
        amount.m_94151_(v -> updateActive());

        memo = m_142416_(new UtopiaTextField(f_96547_, px + PAD + half + 4, y, half, 16)
                .placeholder(Component.m_237115_("utopia.admin.money.memo")));
        memo.m_94199_(40);
        memo.m_94144_(keepMemo);
        // The 42-pixel step leaves room for the amount reading and hint drawn in render.
        y += 42;

        // The detail text calls money() at click time, so it shows the amount current then.
        online = m_142416_(new UtopiaButton(px + PAD, y, half, 16,
                Component.m_237115_("utopia.admin.money.give_online"), () ->
                confirm("giveOnline",
                        Component.m_237115_("utopia.admin.money.give_online_q"),
                        Component.m_237110_("utopia.admin.money.each", money()))));
        all = m_142416_(new UtopiaButton(px + PAD + half + 4, y, half, 16,
                Component.m_237115_("utopia.admin.money.give_all"), () ->
                confirm("giveAll",
                        Component.m_237115_("utopia.admin.money.give_all_q"),
                        Component.m_237110_("utopia.admin.money.each", money()))));
        y += 36;

        m_142416_(new UtopiaButton(px + PAD, y, pw - PAD * 2, 16,
                target == null ? Component.m_237115_("utopia.admin.money.pick")
                        : Component.m_237110_("utopia.admin.money.picked", target.name()),
                () -> f_96541_.m_91152_(new PickPlayerScreen(this,
                        Component.m_237115_("utopia.admin.money.pick"), "all", e -> {
                            // The picker has already reopened this screen, so the layout is rebuilt to show the pick.
                            target = e;
                            m_232761_();
                        }))));

        // target.name() in these actions relies on updateActive keeping give and take off while
        // target is null.
        give = m_142416_(new UtopiaButton(px + PAD, y + 20, half, 16,
                Component.m_237115_("utopia.admin.money.give"), () ->
                confirm("give",
                        Component.m_237110_("utopia.admin.money.give_q", target.name()),
                        Component.m_237110_("utopia.admin.money.give_detail", money()))));
        take = m_142416_(new UtopiaButton(px + PAD + half + 4, y + 20, half, 16,
                Component.m_237115_("utopia.admin.money.take"), () ->
                confirm("take",
                        Component.m_237110_("utopia.admin.money.take_q", target.name()),
                        Component.m_237110_("utopia.admin.money.take_detail", money()))));
        y += 46;

        // Reset is never disabled by updateActive, so it can be sent with any amount text.
        m_142416_(new UtopiaButton(px + PAD, y, pw - PAD * 2, 16,
                Component.m_237115_("utopia.admin.money.reset"), () ->
                confirm("reset",
                        Component.m_237115_("utopia.admin.money.reset_q"),
                        Component.m_237115_("utopia.admin.money.reset_detail"))));

        m_142416_(new UtopiaButton(px + PAD, py + ph - PAD - 16, 50, 16,
                Component.m_237115_("utopia.button.back"), this::m_7379_));

        // Runs once all buttons exist so the new buttons start in the right state.
        updateActive();
    }

    /**
     * Shows "?" when the amount does not parse.
     */
    private String money() {
        return value().isPresent() ? MoneyText.grouped(value().getAsLong()) : "?";
    }

    private void updateActive() {
        // online is null until the first layout has created the buttons.
        if (online == null) {
            return;
        }
        // Zero, negative or unparsable amounts keep every amount-based button off.
        boolean ok = value().isPresent() && value().getAsLong() > 0;
        online.f_93623_ = ok;
        all.f_93623_ = ok;
        give.f_93623_ = ok && target != null;
        take.f_93623_ = ok && target != null;
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof CashPackets.Result r) {
            // Only keys ending in "done" or "reset_ok" count as success; any other key is shown in
            // red.
            messageOk = r.key().endsWith("done") || r.key().endsWith("reset_ok");
            message = Component.m_237110_(r.key(), r.args().toArray());
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, f_96547_, UtopiaText.title("utopia.admin.money.title"), px, py, pw);

        // Same y as the line just below the two fields (field top + 16 + 6).
        int y = py + 18 + PAD * 2 + 16 + 6;
        OptionalLong v = value();
        if (v.isPresent()) {
            g.m_280614_(f_96547_, UtopiaText.small(Component.m_237113_(
                            "= " + MoneyText.korean(v.getAsLong()) + "원")),
                    px + PAD, y + 1, 0xFFF2C94C, false);
        }
        // Hint sits 11 pixels below the amount reading, above the give-online and give-all row.
        g.m_280614_(f_96547_, UtopiaText.small("utopia.admin.money.many"),
                px + PAD, y + 10 + 1, 0xFF8A93A8, false);
        // Hint sits just above the player picker button, which starts 56 pixels lower.
        g.m_280614_(f_96547_, UtopiaText.small("utopia.admin.money.one"),
                px + PAD, y + 10 + 10 + 16 + 10 + 1, 0xFF8A93A8, false);

        if (message != null) {
            // Starts 58 pixels in, to the right of the 50-wide back button.
            UtopiaText.drawSmallCentered(g, f_96547_, message,
                    px + PAD + 58, py + ph - PAD - 16, 16,
                    messageOk ? 0xFF46A758 : 0xFFE5484D);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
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
