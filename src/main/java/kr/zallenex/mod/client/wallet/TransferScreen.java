/*
 * Runs a money transfer as a wizard: step 1 shows a PlayerPicker filled from a
 * PlayerListPackets.Data reply, and picking an entry moves to step 2, where the amount (capped by
 * maxAmount()) and a memo are entered. trySend either sends at once or goes through a
 * ConfirmScreen, and doSend issues a TransferPackets.Request tagged with this screen's requestId.
 * receive handles both the player list, which also supplies balance, limits and fee rules, and the
 * transfer result. Because step, target, amount, memo and list are fields, m_7856_ can rebuild the
 * widget set for the current step at any time without losing input.
 */
package kr.zallenex.mod.client.wallet;

import java.util.List;
import java.util.UUID;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ClientState;
import kr.zallenex.mod.client.ui.AmountInput;
import kr.zallenex.mod.client.ui.ConfirmScreen;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.PlayerPicker;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.SkinHeads;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.PlayerListPackets;
import kr.zallenex.mod.net.TransferPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 계좌이체 위자드: ① 수신자 선택 → ② 금액/메모 → ③ 확인. 금액 상한은 min(1회 한도, 최대치)이다.
 * 확인 기준 이상이거나 수수료가 붙는 송금은 확인 모달을 거친다.
 */
public class TransferScreen extends Screen implements ClientNet.DataReceiver {
    private static final int PAD = 12;
    private static final int W = 280;

    private final Screen parent;
    private final UUID presetTarget;
    private final long presetAmount;
    /**
     * One id per screen instance, sent with every attempt from it; results carrying another id are
     * ignored, and a result keyed utopia.money.error.duplicate is handled as success.
     */
    private final UUID requestId = UUID.randomUUID();

    /**
     * Only 1 or 2 is assigned; m_7856_ builds the picker for 1 and the amount form otherwise.
     */
    private int step = 1;
    /**
     * Null until the first list arrives; meanwhile maxAmount() is 0, so sending stays disabled.
     */
    private PlayerListPackets.Data list;
    private PlayerListPackets.Entry target;
    /** 입력한 송금액. 비어 있으면 -1(미입력). */
    private long amount = -1;
    private String memo = "";
    private boolean sending;
    private Component error;

    private int px, py, pw, ph;
    private PlayerPicker picker;
    private AmountInput amountInput;
    private UtopiaTextField memoField;
    private UtopiaButton sendButton;

    public TransferScreen(Screen parent, UUID presetTarget, long presetAmount) {
        super(Component.m_237115_("utopia.transfer.title"));
        this.parent = parent;
        this.presetTarget = presetTarget;
        this.presetAmount = presetAmount;
    }

    @Override
    protected void m_7856_() {
        pw = Math.min(f_96543_ - 20, W);
        ph = Math.min(f_96544_ - 20, 200);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
        int cx = px + PAD, cw = pw - PAD * 2;
        int top = py + PAD + 36;

        if (step == 1) {
            // The picker height leaves room for the header, divider and bottom button row.
            picker = new PlayerPicker(cx, top, cw, ph - 30 - 24 - 20,
                    this::pick, uuid -> UtopiaNet.sendToServer(new PlayerListPackets.ToggleFavorite(uuid)));
            m_142416_(picker.search());
            m_142416_(picker);
            // A cached list is reused when coming back to step 1; otherwise it is requested and
            // applied in receive.
            if (list != null) picker.setEntries(list.entries());
            else UtopiaNet.sendToServer(new PlayerListPackets.Request("all"));
            m_7522_(picker.search());
            picker.search().m_93692_(true);
        } else {
            m_142416_(new UtopiaButton(px + pw - PAD - 50, top, 50, 14,
                    Component.m_237115_("utopia.transfer.change"), () -> goStep(1)));
            // 금액 상한은 maxAmount().
            amountInput = new AmountInput(cx, top + 22, cw, maxAmount(), v -> {
                amount = v;
                updateSend();
            });
            amountInput.widgets().forEach(w -> m_142416_(w));
            // Restores the amount after a rebuild, including presetAmount set by receive.
            if (amount > 0) amountInput.setValue(amount);
            memoField = new UtopiaTextField(f_96547_, cx, top + 22 + AmountInput.HEIGHT + 4, cw, 16)
                    .placeholder(Component.m_237115_("utopia.transfer.memo"));
            memoField.m_94199_(50);
            memoField.m_94144_(memo);
            memoField.m_94151_(s -> memo = s);
            m_142416_(memoField);
            sendButton = m_142416_(new UtopiaButton(px + pw - PAD - 80, py + ph - PAD - 16, 80, 16,
                    Component.m_237115_("utopia.transfer.send"), this::trySend));
            m_7522_(amountInput.field());
            amountInput.field().m_93692_(true);
            updateSend();
        }

        // The back button is added in both steps; its action is decided in m_7379_.
        m_142416_(new UtopiaButton(px + PAD, py + ph - PAD - 16, 60, 16,
                Component.m_237115_("utopia.button.back"), this::m_7379_));
    }

    private long maxAmount() {
        // The smaller of the per-transfer limit and the maximum, e.g. 500000 and 300000 gives
        // 300000.
        return list == null ? 0 : Math.min(list.maxTransfer(), list.maximum());
    }

    private void goStep(int s) {
        step = s;
        // Clears any error from the previous step.
        error = null;
        m_232761_();
    }

    private void pick(PlayerListPackets.Entry e) {
        target = e;
        goStep(2);
    }

    private void updateSend() {
        // Same conditions as the first guard in trySend, except for the target check.
        if (sendButton != null) sendButton.f_93623_ = !sending && amount > 0 && amount <= maxAmount();
    }

    /** 확인 기준 미만이고 수수료가 없으면 바로 보내고, 아니면 확인 모달을 띄운다. 수신자+금액 미지정이면 아무 일도 없다. */
    private void trySend() {
        // Since maxAmount() is 0 while list is null, passing this check guarantees list is
        // non-null below.
        if (sending || amount <= 0 || amount > maxAmount() || target == null) return;
        // 확정 시점의 수수료율을 함께 보내 서버 계산 값과 맞는지 확인받는다.
        int quotedFeeBps = list.transferFeeBps();

        long fee = list.fee(amount);
        // Example: threshold 100000, amount 50000 and fee 0 sends directly; the same amount with a
        // fee of 500 opens the modal.
        if (amount < list.confirmThreshold() && fee == 0) {
            doSend(quotedFeeBps);
            return;
        }
        // Balance shown after the transfer, e.g. 200000 - 50000 - 500 = 149500.
        long after = list.balance() - amount - fee;
        List<Component> lines = List.of(
                Component.m_237110_("utopia.transfer.confirm.to", target.name()),
                Component.m_237110_("utopia.transfer.confirm.amount", MoneyText.korean(amount), MoneyText.grouped(amount)),
                feeSummary(fee),
                Component.m_237110_("utopia.transfer.confirm.memo", memo.isBlank() ? "-" : memo.strip()),
                Component.m_237110_("utopia.transfer.confirm.after", MoneyText.grouped(after)));
        f_96541_.m_91152_(new ConfirmScreen(this,
                Component.m_237115_("utopia.transfer.confirm.title"), lines,
                Component.m_237115_("utopia.transfer.send"),
                () -> doSend(quotedFeeBps)));
    }

    /** 보유 잔고 — 목록이 오기 전에는 클라이언트 캐시 값. */
    private long heldBalance() {
        // Prefers the balance from the server list; before it arrives, the cached balance is used,
        // floored at 0.
        return list != null ? list.balance() : Math.max(0, ClientState.balance());
    }

    private Component feeSummary(long fee) {
        // The total is amount + fee, using the current amount field rather than a parameter.
        return Component.m_237110_("utopia.transfer.fee_summary",
                MoneyText.grouped(fee), MoneyText.grouped(amount + fee));
    }

    private void doSend(int quotedFeeBps) {
        // Disables the button before the request goes out so no second request is sent while
        // waiting.
        sending = true;
        error = null;
        updateSend();
        UtopiaNet.sendToServer(new TransferPackets.Request(requestId, target.uuid(), amount, memo.strip(), quotedFeeBps));
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof PlayerListPackets.Data d) {
            // Each new list replaces the old one and re-caps an existing amount input, since
            // limits may have changed.
            list = d;
            if (amountInput != null) {
                amountInput.setMax(maxAmount());
                updateSend();
            }
            // The picker is refreshed only on step 1.
            if (picker != null && step == 1) picker.setEntries(d.entries());
            // 사전 지정 대상: 목록이 오면 대상을 찾아 바로 금액 단계로 넘긴다.
            if (presetTarget != null && target == null) {
                d.entries().stream().filter(e -> e.uuid().equals(presetTarget)).findFirst().ifPresent(e -> {
                    target = e;
                    // Overwrites any typed amount; a presetAmount of 0 or less is not restored
                    // into the field.
                    amount = presetAmount;
                    goStep(2);
                });
            }
        } else if (packet instanceof TransferPackets.Result r && r.requestId().equals(requestId)) {
            sending = false;
            if (r.ok() || "utopia.money.error.duplicate".equals(r.messageKey())) {
                // 지갑에서 왔으면 새 지갑 화면으로 복귀한다.
                f_96541_.m_91152_(parent instanceof WalletScreen ? new WalletScreen(walletParent()) : parent);
            } else {
                error = Component.m_237115_(r.messageKey());
                // 수수료 변경으로 실패했다면 최신 세율로 즉시 동기화해 재시도를 가능하게 한다.
                if ("utopia.transfer.fee_changed".equals(r.messageKey())) {
                    UtopiaNet.sendToServer(new PlayerListPackets.Request("all"));
                }
                // Re-enables the button after a failure so the player can retry.
                updateSend();
            }
        }
    }

    private Screen walletParent() {
        // Unwraps one level, giving the screen the wallet itself was opened from.
        return parent instanceof WalletScreen w ? w.parentScreen() : parent;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, f_96547_, UtopiaText.title("utopia.transfer.title"), px, py, pw);

        // 위자드 진행 표시.
        String[] steps = {"utopia.transfer.step1", "utopia.transfer.step2", "utopia.transfer.step3"};
        // Step labels are placed right to left: each label's width is subtracted before drawing,
        // then an 8px gap; the label matching step is drawn gold.
        int sx = px + pw - PAD;
        for (int i = steps.length - 1; i >= 0; i--) {
            Component c = UtopiaText.small(steps[i]);
            sx -= f_96547_.m_92852_(c);
            g.m_280614_(f_96547_, c, sx, py + PAD + 4, i + 1 == step ? 0xFFF2C94C : 0xFF8A93A8, false);
            sx -= 8;
        }
        // A 1px divider under the header and step labels.
        g.m_280509_(px + PAD, py + PAD + 28, px + pw - PAD, py + PAD + 29, 0xFF2E3A5C);

        if (step == 2 && target != null) {
            // 선택된 수신자 바.
            int top = py + PAD + 36;
            PlayerFaceRenderer.m_280354_(g, SkinHeads.location(target.uuid(), target.name(), target.skinValue(), target.skinSignature()),
                    px + PAD, top + 1, 12);
            g.m_280614_(f_96547_, UtopiaText.ui(Component.m_237110_("utopia.transfer.to", target.name())),
                    px + PAD + 16, top + 4, 0xFFE8ECF5, false);
            // 보유 잔고.
            Component bal = UtopiaText.small("utopia.transfer.balance", MoneyText.grouped(heldBalance()));
            // Right-aligned with 56px kept free for the 50px-wide change button and a gap.
            g.m_280614_(f_96547_, bal, px + pw - PAD - 56 - f_96547_.m_92852_(bal), top + 5, 0xFF8A93A8, false);
        }

        // The status line shows the error first, then the sending notice, then the fee preview.
        int statusY = py + ph - PAD - 28;
        if (error != null) {
            g.m_280614_(f_96547_, UtopiaText.small(error), px + PAD, statusY, 0xFFE5484D, false);
        } else if (sending) {
            g.m_280614_(f_96547_, UtopiaText.small("utopia.transfer.sending"), px + PAD, statusY, 0xFF8A93A8, false);
        } else if (step == 2 && list != null && amount > 0 && amount <= maxAmount()) {
            // 수수료 미리보기.
            long fee = list.fee(amount);
            g.m_280614_(f_96547_, UtopiaText.small(feeSummary(fee)), px + PAD, statusY, 0xFF8A93A8, false);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // 사전 지정 대상이 없으면 금액 단계에서 수신자 선택으로 돌아간다.
        if (step == 2 && presetTarget == null) goStep(1);
        else f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
