/*
 * Lays out a donation panel, lets the player choose an amount capped by the cached balance plus an
 * optional memo, and asks for confirmation through ConfirmScreen before sending
 * DonationPackets.Donate to the server. The reply comes back through receive as a
 * CashPackets.Result whose key starts with utopia.donation.; it sets the status message and, on
 * success, clears the entered values. amount and memo live in fields rather than in widgets, so
 * each call to m_7856_ can recreate the widgets and restore what was typed. update() is the single
 * place that decides whether the send button is active.
 */
package kr.zallenex.mod.client.wallet;

import java.util.List;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ClientState;
import kr.zallenex.mod.client.ui.AmountInput;
import kr.zallenex.mod.client.ui.ConfirmScreen;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.DonationPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 국고 기부 앱. 금액을 정하고 확인 모달을 거쳐 국고로 입금한다.
 */
public class DonationScreen extends Screen implements ClientNet.DataReceiver {
    /**
     * Vertical layout offsets: HINT_Y and AMOUNT_Y are measured from the header band, which ends
     * at py + 42.
     */
    private static final int PAD = 12;
    private static final int HINT_Y = 14;
    private static final int AMOUNT_Y = 38;

    private final Screen parent;

    /** 입력한 기부 금액. 비어 있으면 -1(미입력). */
    private long amount = -1;

    /**
     * Updated on every keystroke by the memo field's responder so it survives widget recreation;
     * reset to empty after a successful donation.
     */
    private String memo = "";

    /**
     * True from the moment the player accepts the modal until a donation result arrives; it
     * disables the send button and makes confirm() return early.
     */
    private boolean sending;

    /**
     * Null until the first result; messageOk picks the colour, green for success and red
     * otherwise.
     */
    private Component message;
    private boolean messageOk;

    private AmountInput amountInput;
    private UtopiaButton send;

    /**
     * Panel rectangle computed in m_7856_ and reused by memoY() and by rendering.
     */
    private int px, py, pw, ph;

    public DonationScreen(Screen parent) {
        super(Component.m_237115_("utopia.app.donation"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Width is the smaller of 280 and the screen width minus a 20px margin, then passed
        // through Panel.appWidth.
        pw = Panel.appWidth(this, Math.min(this.f_96543_ - 20, 280));
        ph = Panel.appHeight(this, Math.min(this.f_96544_ - 20, 212));
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;

        int cx = px + PAD, cw = pw - PAD * 2;
        int y = py + 42 + AMOUNT_Y;
        // 보유 잔고가 상한.
        amountInput = new AmountInput(cx, y, cw, Math.max(0, ClientState.balance()), v -> {
            amount = v;
            update();
        });
        amountInput.widgets().forEach(w -> m_142416_(w));
        // Restores a previously entered amount into the new widgets; -1 (nothing entered) and 0
        // are skipped.
        if (amount > 0) amountInput.setValue(amount);

        UtopiaTextField memoField = new UtopiaTextField(f_96547_, cx, memoY(), cw, 16)
                .placeholder(Component.m_237115_("utopia.donation.memo"));
        memoField.m_94199_(50);
        memoField.m_94144_(memo);
        memoField.m_94151_(s -> memo = s);
        m_142416_(memoField);

        int by = py + ph - PAD - 16;
        m_142416_(new UtopiaButton(px + PAD, by, 50, 16,
                Component.m_237115_("utopia.button.back"), this::m_7379_));
        send = m_142416_(new UtopiaButton(px + pw - PAD - 80, by, 80, 16,
                Component.m_237115_("utopia.donation.send"), this::confirm));
        // Sets the initial enabled state now that send exists.
        update();
    }

    /**
     * The memo row sits directly under the amount input with a 4px gap; render also uses it to
     * place the result message.
     */
    private int memoY() {
        return py + 42 + AMOUNT_Y + AmountInput.HEIGHT + 4;
    }

    private void update() {
        // Enabled only while idle with 0 < amount <= cached balance, e.g. balance 1000 and amount
        // 1200 gives disabled. The null check covers calls from the amount callback before send is
        // created.
        if (send != null) send.f_93623_ = !sending && amount > 0 && amount <= ClientState.balance();
    }

    /** 대상·금액을 명시한 확인 모달을 띄운다. 바로 송금하지 않는다. */
    private void confirm() {
        // Returns early on double clicks while a donation is in flight.
        if (sending || amount <= 0) return;
        // The modal text and the packet both use this snapshot; memo, by contrast, is read when
        // the player accepts.
        long sendAmount = amount;
        f_96541_.m_91152_(new ConfirmScreen(this,
                Component.m_237115_("utopia.donation.confirm.title"),
                List.of(Component.m_237110_("utopia.donation.confirm.line",
                        Component.m_237115_("utopia.donation.treasury"), MoneyText.grouped(sendAmount)),
                        Component.m_237115_("utopia.donation.confirm.deductible")),
                Component.m_237115_("utopia.donation.send"),
                () -> {
                    // sending is set and the button refreshed before the packet goes out, so no
                    // second donation can be started while waiting.
                    sending = true;
                    update();
                    UtopiaNet.sendToServer(new DonationPackets.Donate(sendAmount, memo));
                }));
    }

    @Override
    public void receive(Object packet) {
        // Results with other keys belong to other screens and are ignored.
        if (packet instanceof CashPackets.Result r && r.key().startsWith("utopia.donation.")) {
            sending = false;
            // Only a key ending in "treasury" counts as success; every other donation key is shown
            // in red.
            messageOk = r.key().endsWith("treasury");
            // 결과 메시지의 %s 에 입력한 기부 금액을 넣는다.
            message = Component.m_237110_(r.key(), MoneyText.grouped(Math.max(0, amount)));
            // Clearing on success means the recreated widgets start empty; on failure the entered
            // values stay for a retry.
            if (messageOk) {
                amount = -1;
                memo = "";
            }
            m_232761_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawing order is backdrop, panel, header, texts, then super draws the widgets on top.
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, f_96547_, UtopiaText.title("utopia.app.donation"), px, py, pw);
        int cw = pw - PAD * 2;

        // 기부 안내 — 입금 계좌(국고)를 밝힌다.
        g.m_280614_(f_96547_, UtopiaText.small(Component.m_237110_("utopia.donation.target",
                        Component.m_237115_("utopia.donation.treasury"))),
                px + PAD, py + 42 + 2, 0xFFF2C94C, false);
        UtopiaText.drawSmallWrapped(g, f_96547_, Component.m_237115_("utopia.donation.hint.treasury"),
                px + PAD, py + 42 + HINT_Y, cw, 0xFF8A93A8);

        if (message != null) {
            // Placed below the memo field: memoY() + 16 for the field height + 6 gap.
            UtopiaText.drawSmallWrapped(g, f_96547_, message, px + PAD, memoY() + 16 + 6, cw,
                    messageOk ? 0xFF46A758 : 0xFFE5484D);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** 배경은 ScreenBackdrop 이 그린다. */
    @Override
    public void m_280273_(GuiGraphics g) {}

    @Override
    public void m_7379_() {
        // Returns to the screen given at construction instead of closing.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
