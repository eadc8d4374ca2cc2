/*
 * Shows a trade panel for one land parcel whose terms are fixed when the screen opens, letting the
 * player either offer the parcel to another player for an amount or sell it to the nation at the
 * quoted price. The mode depends on whether a target player is set. Without one, init lays out the
 * player and nation buttons; with one, it lays out an amount input and a send button. Picking a
 * target or going back rebuilds the widgets, so target and amount are the state shared by init,
 * render and the back handler. Both actions go through a confirmation screen whose confirm action
 * sends the prepared packet, and land packets received meanwhile are forwarded to the parent app
 * screen.
 */
package kr.zallenex.mod.client.land;

import java.util.List;
import java.util.UUID;

import kr.zallenex.core.land.LandService;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.AmountInput;
import kr.zallenex.mod.client.ui.ConfirmScreen;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.PickPlayerScreen;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.LandPackets;
import kr.zallenex.mod.net.LandQuotePackets;
import kr.zallenex.mod.net.PlayerListPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 토지 앱에서 여는 거래 화면.
 * 한 필지를 플레이어에게 제안하거나 국가에 판다.
 */
final class LandTradeScreen extends net.minecraft.client.gui.screens.Screen implements ClientNet.DataReceiver {

    private static final int PAD = 12;

    private final LandAppScreen parent;
    /** 고정된 거래 대상 필지와 열 때 받은 호가. */
    private final Selection selection;
    /**
     * Player picked for an offer; null means the screen shows the mode choice instead of the
     * amount input.
     */
    private PlayerListPackets.Entry target;
    /**
     * -1 marks that no amount is entered, and the send button stays disabled until a positive
     * value arrives from the input.
     */
    private long amount = -1L;

    private UtopiaButton send;
    private int px;
    private int py;
    private int pw;
    private int ph;

    LandTradeScreen(LandAppScreen parent, LandPackets.Parcel parcel, LandQuotePackets.Quote quote) {
        super(net.minecraft.network.chat.Component.m_237115_("utopia.land.trade.title"));
        this.parent = parent;
        // The quote is captured once here, so quote packets that arrive later go to the parent and
        // do not change the terms shown or sent from this screen.
        this.selection = Selection.from(parcel, quote);
    }

    /** 화면을 열 때의 필지와 호가를 고정한다. */
    record Selection(LandPackets.Parcel parcel, String dimension,
                     long nationOffer, int saleFeePercent, int nationBuybackPercent, UUID nationQuoteId) {

        /** 받은 호가에서 거래 대상 선택을 만든다. */
        static Selection from(LandPackets.Parcel parcel, LandQuotePackets.Quote q) {
            return new Selection(parcel, q.dimension(),
                    q.nationOffer(), q.saleFeePercent(), q.nationBuybackPercent(), q.nationQuoteId());
        }

        /** 총액에 이 거래의 수수료 비율을 적용한다. */
        long fee(long gross) {
            // Uses the fee percent captured with the quote, so the fee line in the prompt matches
            // the rate sent in the offer.
            return LandService.saleFee(gross, saleFeePercent);
        }

        LandPackets.Action offer(UUID target, long amount) {
            // The last argument joins dimension and fee percent with "|", so dimension "d" with a
            // 5 percent fee gives "d|5".
            return LandPackets.Action.offer(parcel.id(), target, amount, dimension + "|" + saleFeePercent);
        }

        LandPackets.Action nationSale() {
            // A nation sale carries the quote id received with the quote instead of a price.
            return LandPackets.Action.nationSale(parcel.id(), nationQuoteId, dimension);
        }
    }

    @Override
    protected void m_7856_() {
        // Width is the smaller of 280 and the screen width minus 20 before Panel adjusts it. For
        // example, a 250-wide screen passes 230, and the panel is then centred.
        pw = Panel.appWidth(this, Math.min(this.f_96543_ - 20, 280));
        ph = Panel.appHeight(this, Panel.fit(this.f_96544_, 130));
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;
        int x = px + PAD;
        int w = pw - PAD * 2;
        int top = py + 42;
        // Bottom button row, 16 high, sitting PAD above the panel's lower edge.
        int by = py + ph - PAD - 16;
        m_142416_(new UtopiaButton(x, by, 60, 16, Component.m_237115_("utopia.button.back"), this::m_7379_));
        // Init runs again on every rebuild, so the old send button is dropped here; in the mode
        // choice it stays null and updateSend does nothing.
        send = null;

        if (target == null) {
            m_142416_(new UtopiaButton(x, top + 54, w, 16,
                    Component.m_237115_("utopia.land.trade.player"), this::pickPlayer));
            UtopiaButton nation = m_142416_(new UtopiaButton(x, top + 74, w, 16,
                    Component.m_237115_("utopia.land.trade.nation"), this::confirmNation));
            // 국가 호가가 없으면 국가 판매 버튼을 끈다.
            nation.f_93623_ = selection.nationOffer() > 0;
        } else {
            // Each value the input reports is stored and re-checks whether send may be pressed.
            AmountInput amountInput = AmountInput.forPrice(
                    x, top + 49, w, value -> {
                        amount = value;
                        updateSend();
                    });
            amountInput.widgets().forEach(control -> m_142416_(control));
            // The input is recreated on every rebuild, so a positive amount already entered is put
            // back into it.
            if (amount > 0) {
                amountInput.setValue(amount);
            }
            send = m_142416_(new UtopiaButton(
                    px + pw - PAD - 80,
                    by, 80, 16, Component.m_237115_("utopia.land.trade.send"), this::confirmPlayer));
            // Sets the button's starting enabled state from the current amount.
            updateSend();
            // Focuses the amount field so the player can type right away.
            m_7522_(amountInput.field());
            amountInput.field().m_93692_(true);
        }
    }

    private void updateSend() {
        if (send != null) {
            send.f_93623_ = amount > 0;
        }
    }

    private void pickPlayer() {
        // Choosing a player stores the target, clears any earlier amount and rebuilds this screen
        // into its amount mode.
        f_96541_.m_91152_(new PickPlayerScreen(this, Component.m_237115_("utopia.land.trade.pick"), "all", entry -> {
            target = entry;
            amount = -1L;
            m_232761_();
        }) {
            @Override
            public void receive(Object packet) {
                // 플레이어 목록만 선택 화면이 받고, 나머지는 거래 화면으로 넘긴다.
                if (packet instanceof PlayerListPackets.Data) super.receive(packet);
                else LandTradeScreen.this.receive(packet);
            }
        });
    }

    private Component chunkLine() {
        return Component.m_237110_("utopia.land.trade.chunk",
                LandText.label(selection.parcel()), LandText.range(selection.parcel()),
                LandText.dimension(selection.dimension()));
    }

    private void confirmPlayer() {
        // Repeats the send button's own enabled rule in case the action runs while no target or
        // amount is set.
        if (target == null || amount <= 0) {
            return;
        }
        // 한 번만 적어 프롬프트와 페이로드가 같은 값을 나른다.
        long gross = amount;
        long fee = selection.fee(gross);
        LandPackets.Action action = selection.offer(target.uuid(), gross);
        // The prompt shows gross, fee and net = gross - fee. For example, a 1000 gross with a 50
        // fee shows a net of 950.
        f_96541_.m_91152_(new LandConfirmation(this,
                Component.m_237115_("utopia.land.trade.player_confirm"),
                java.util.List.of(chunkLine(),
                        Component.m_237110_("utopia.land.trade.target", target.name()),
                        Component.m_237110_("utopia.land.trade.gross", MoneyText.grouped(gross)),
                        Component.m_237110_("utopia.land.trade.fee",
                                selection.saleFeePercent(), MoneyText.grouped(fee)),
                        Component.m_237110_("utopia.land.trade.net", MoneyText.grouped(gross - fee)),
                        Component.m_237115_("utopia.land.trade.online_hint")),
                Component.m_237115_("utopia.land.trade.send"), () -> UtopiaNet.sendToServer(action)));
    }

    private void confirmNation() {
        // Mirrors the disabled nation button: with no positive nation offer, nothing is sent.
        if (selection.nationOffer() <= 0) {
            return;
        }
        LandPackets.Action action = selection.nationSale();
        f_96541_.m_91152_(new LandConfirmation(this,
                Component.m_237115_("utopia.land.trade.nation_confirm"),
                java.util.List.of(chunkLine(),
                        Component.m_237110_("utopia.land.trade.nation_offer", MoneyText.grouped(selection.nationOffer())),
                        Component.m_237110_("utopia.land.trade.nation_hint", selection.nationBuybackPercent())),
                Component.m_237115_("utopia.land.trade.nation"), () -> UtopiaNet.sendToServer(action)));
    }

    @Override
    public void receive(Object packet) {
        // 필지 관련 수신은 부모 앱 화면으로 넘긴다.
        if (packet instanceof LandPackets.MapData || packet instanceof LandQuotePackets.Quote
                || packet instanceof LandPackets.MineData || packet instanceof LandPackets.ActionResult) {
            // Only these four packet types reach the parent; every other packet is ignored here.
            parent.receive(packet);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, this.f_96547_,
                UtopiaText.title(target == null ? "utopia.land.trade.title" : "utopia.land.trade.amount"),
                px, py, pw);

        int x = px + PAD;
        int w = pw - PAD * 2;
        // Same offsets as init, so the text lines up with the buttons placed there.
        int top = py + 42;
        g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_, chunkLine(), w),
                x, top, 0xFFE8ECF5, false);
        if (target == null) {
            // Yellow offer line when a nation price exists, otherwise the unavailable text.
            Component offer = selection.nationOffer() > 0
                    ? Component.m_237110_("utopia.land.trade.nation_offer",
                            MoneyText.grouped(selection.nationOffer()))
                    : Component.m_237115_("utopia.land.trade.nation_unavailable");
            g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_, offer, w),
                    x, top + 15, 0xFFF2C94C, false);
            UtopiaText.drawSmallWrapped(g, this.f_96547_,
                    Component.m_237110_("utopia.land.trade.nation_hint", selection.nationBuybackPercent()),
                    x, top + 28, w, 0xFF8A93A8);
        } else {
            g.m_280614_(this.f_96547_,
                    UtopiaText.smallClipped(this.f_96547_,
                            Component.m_237110_("utopia.land.trade.target", target.name()), w),
                    x, top + 13, 0xFFF2C94C, false);
            UtopiaText.drawSmallWrapped(g, this.f_96547_,
                    Component.m_237115_("utopia.land.trade.online_hint"),
                    x, top + 26, w, 0xFF8A93A8);
        }
        // Widgets are drawn last, so the buttons appear above the panel and text.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // In amount mode, back returns to the mode choice and discards both target and amount
        // instead of leaving the screen.
        if (target != null) {
            target = null;
            amount = -1L;
            m_232761_();
        } else {
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    /** 거래 화면에 매인 확인 창 — 떠 있는 동안의 수신을 거래 화면으로 넘기고, 닫으면 거래 화면으로 돌아간다. */
    private static final class LandConfirmation extends ConfirmScreen implements ClientNet.DataReceiver {
        private final LandTradeScreen trade;

        private LandConfirmation(LandTradeScreen trade, Component title, java.util.List<Component> lines,
                                 Component label, Runnable onConfirm) {
            // The app screen is given as the ConfirmScreen parent, while closing is overridden
            // below so that it returns to the trade screen.
            super(trade.parent, title, lines, label, onConfirm);
            this.trade = trade;
        }

        @Override
        public void receive(Object packet) {
            // Routes packets through the trade screen, so land updates still reach the app screen
            // while the prompt is open.
            trade.receive(packet);
        }

        @Override
        public void m_7379_() {
            // Returns to the same trade screen instance, so the chosen target and amount are kept.
            f_96541_.m_91152_(trade);
        }
    }
}
