/*
 * Shows a trade window where the player types an amount of money to offer, toggles readiness, and
 * sees the other side's readiness and amount. Edits to the amount field are parsed, and each new
 * valid value is sent to the server as a TradePackets.Update. The ready button sends an Update
 * carrying -1 instead of an amount. State packets from the server arrive through receive and
 * replace the local state; refresh then sets the button label and enabled flag from that state.
 * Rendering reads the same state, plus ClientState.balance(), for both halves of the window and
 * the status line.
 */
package kr.zallenex.mod.client.trade;

import java.util.OptionalLong;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ClientState;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaContainerScreen;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.TradePackets;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.trade.TradeMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** 거래 화면 — 내가 거는 금액, 준비, 상대의 준비·금액. */
public class TradeScreen extends UtopiaContainerScreen<TradeMenu> implements ClientNet.DataReceiver {
    private UtopiaTextField money;
    private UtopiaButton ready;
    /**
     * Placeholder state that refresh and the render method read until the first State packet
     * arrives.
     */
    private TradePackets.State state = new TradePackets.State(0, 0, false, false, -1, false);
    /**
     * Last amount sent in an Update. It starts at 0, so an empty field (which parses to 0) sends
     * nothing on its own.
     */
    private long lastSent;

    public TradeScreen(TradeMenu menu, Inventory inv, Component title) { super(menu, inv, title, 196, 222); }

    @Override protected void m_7856_() {
        super.m_7856_();
        int y = f_97736_ + 34 + 22;        // 슬롯 아래, '거는 금액' 줄
        // 갱신 때도 입력창이 새로 지어지므로 값을 옮겨 둔다.
        String keep = money == null ? "" : money.m_94155_();
        // The field is recreated each time m_7856_ runs. The restored text is set before the
        // responder is attached, so restoring it never sends an Update.
        money = m_142416_(new UtopiaTextField(f_96547_, f_97735_ + 12, y, 90, 14)
            .placeholder(Component.m_237115_("utopia.trade.money")));
        // Caps the typed amount at 16 characters.
        money.m_94199_(16);
        money.m_94144_(keep);
        // Sends only when the text parses and differs from lastSent. Unparseable text sends
        // nothing and leaves lastSent unchanged. Example: typing "12" then "120" sends 12, then
        // 120; retyping "120" sends nothing.
        money.m_94151_(v -> {
            OptionalLong m = parse();
            if (m.isPresent() && m.getAsLong() != lastSent) {
                lastSent = m.getAsLong();
                UtopiaNet.sendToServer(new TradePackets.Update(lastSent));
            }
        });

        // The button is right-aligned with a 12-pixel margin, on the same row as the field, one
        // pixel higher. Its label is empty here and filled in by refresh.
        ready = m_142416_(new UtopiaButton(f_97735_ + f_97726_ - 12 - 64, y - 1, 64, 16,
            Component.m_237119_(), () -> UtopiaNet.sendToServer(new TradePackets.Update(-1))));
        // Runs after both widgets exist, so the label and enabled flag are correct from the start.
        refresh();
    }

    /**
     * Blank text counts as 0, so clearing the field offers nothing instead of being invalid. An
     * empty result from MoneyText.parse marks text it could not read.
     */
    private OptionalLong parse() {
        String v = money.m_94155_().strip();
        return v.isEmpty() ? java.util.OptionalLong.of(0L) : MoneyText.parse(v);
    }

    private void refresh() {
        // receive can call this before m_7856_ has created the button.
        if (ready == null) return;
        ready.m_93666_(Component.m_237115_(state.myReady() ? "utopia.trade.unready" : "utopia.trade.ready"));
        OptionalLong m = parse();
        // Enabled only when not settling, the amount parses, and it does not exceed the balance.
        // Example: with a balance of 1000, "1500" disables the button, while "" (0) or "1000"
        // enables it.
        ready.f_93623_ = !state.settling() && m.isPresent() && m.getAsLong() <= ClientState.balance();
    }

    @Override public void receive(Object packet) {
        if (packet instanceof TradePackets.State s) { state = s; refresh(); }
    }

    /**
     * The responder never calls refresh, so running it here keeps the enabled flag in step with
     * typed text and ClientState.balance() even when no State packet arrives.
     */
    @Override public void m_181908_() { super.m_181908_(); refresh(); }

    /** 준비 상태 표시 — 준비됨은 녹색, 아직은 회색. */
    private void readyMark(GuiGraphics g, boolean r, int rightX, int y) {
        net.minecraft.network.chat.Component t = kr.zallenex.mod.client.ui.UtopiaText.small(
            Component.m_237115_(r ? "utopia.trade.state_ready" : "utopia.trade.state_wait"));
        // Right-aligns the mark by subtracting the text width from rightX.
        g.m_280614_(f_96547_, t, rightX - f_96547_.m_92852_(t), y,
            r ? 0xFF46A758 : 0xFF8A93A8, false);
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);
        int l = f_97735_ + 12;
        int r = f_97735_ + f_97726_ - 12;
        g.m_280614_(f_96547_, kr.zallenex.mod.client.ui.UtopiaText.title("utopia.trade.with",
            f_97732_.otherName), l, f_97736_ + 9, 0xFFF2C94C, false);
        g.m_280614_(f_96547_, kr.zallenex.mod.client.ui.UtopiaText.small("utopia.trade.mine"),
            l, f_97736_ + 34 - 10, 0xFFE8ECF5, false);
        readyMark(g, state.myReady(), r, f_97736_ + 34 - 10);

        OptionalLong m = parse();
        // If the typed amount exceeds the balance, the balance line switches to the "over" key and
        // a warning colour. Unparseable text counts as not over.
        boolean over = m.isPresent() && m.getAsLong() > ClientState.balance();
        g.m_280614_(f_96547_, kr.zallenex.mod.client.ui.UtopiaText.small(
                Component.m_237110_(over ? "utopia.trade.over" : "utopia.trade.balance",
                    MoneyText.grouped(ClientState.balance()))),
            l, f_97736_ + 34 + 38, over ? 0xFFE5484D : 0xFF8A93A8, false);

        // 상대
        g.m_280509_(l, f_97736_ + 98 - 16, r, f_97736_ + 98 - 15, 0xFF2E3A5C);
        g.m_280614_(f_96547_, kr.zallenex.mod.client.ui.UtopiaText.small(Component.m_237110_(
            "utopia.trade.theirs", f_97732_.otherName)),
            l, f_97736_ + 98 - 10, 0xFFE8ECF5, false);
        readyMark(g, state.theirReady(), r, f_97736_ + 98 - 10);

        int my = f_97736_ + 98 + 22;
        kr.zallenex.mod.client.ui.Panel.sprite(g, kr.zallenex.mod.client.ui.UtopiaTheme.COIN_SPRITE, l, my);
        g.m_280614_(f_96547_, kr.zallenex.mod.client.ui.UtopiaText.ui(Component.m_237113_(
                MoneyText.grouped(state.theirMoney()))),
            l + 12, my + 1, state.theirMoney() > 0 ? 0xFFF2C94C : 0xFF8A93A8, false);

        // 상태 한 줄 — 정산 중, 카운트다운, 아니면 안내.
        Component status = state.settling() ? Component.m_237115_("utopia.trade.settling")
            : state.countdown() >= 0
                ? Component.m_237110_("utopia.trade.countdown", state.countdown())
                : Component.m_237115_("utopia.trade.hint");
        // Countdown and settling use the same colour as a ready mark; the hint uses the grey of a
        // waiting mark.
        int sc = state.countdown() >= 0 || state.settling() ? 0xFF46A758 : 0xFF8A93A8;
        var st = kr.zallenex.mod.client.ui.UtopiaText.small(status);
        // Right-aligned against the panel's inner right edge, on the row of the other side's
        // amount.
        g.m_280614_(f_96547_, st, r - f_96547_.m_92852_(st), my + 2, sc, false);
    }
}
