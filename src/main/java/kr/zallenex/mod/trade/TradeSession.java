/*
 * Runs one two-player trade: each side offers items in a nine-slot container plus an amount of
 * money, and both must be Ready for a 60-tick countdown to reach settlement. Any change to either
 * container or amount goes through changed, which clears both Ready flags and the countdown, and
 * every state change is mirrored to both clients through push. settle empties both offers, hands
 * the money transfer to a database task and, back on the server thread, either delivers the items
 * crosswise and closes or restores the offers and reopens. cancel returns each side's own items
 * and ends the session.
 */
package kr.zallenex.mod.trade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.mail.MailBox;
import kr.zallenex.core.trade.TradeSettlement;
import kr.zallenex.mod.command.Msg;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.EconomyEvents;
import kr.zallenex.mod.mail.ItemCodec;
import kr.zallenex.mod.net.TradePackets;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

/**
 * 양방향 거래 세션. 하는 일은 이것뿐이다 —
 * <ol>
 *   <li>둘 다 Ready → 60틱(3초) 카운트다운</li>
 *   <li>중간에 슬롯/금액이 바뀌면 카운트다운 즉시 취소 + Ready 해제</li>
 *   <li>60틱 끝 → 정산. Ready 양측이 유일한 승인이다.</li>
 * </ol>
 * 정산은 {@link kr.zallenex.core.trade.TradeSettlement} 단일 트랜잭션.
 * 실패하면 아이템을 제시 칸으로 되돌리고 다시 Ready를 받는다.
 * 취소하면 아이템은 각자의 인벤토리로, 접속이 끊겼으면 우편으로 돌아간다.
 */
public final class TradeSession {

    /**
     * 60 ticks at 20 per second gives the three seconds that push shows as 3, 2, 1.
     */
    static final int COUNTDOWN_TICKS = 60;

    final ServerPlayer a, b;

    enum State { OPEN, SETTLING, CLOSED }

    /**
     * Shared by both menus: offerA is player a's editable row and player b's read-only mirror, and
     * offerB the reverse.
     */
    final SimpleContainer offerA = offer();
    final SimpleContainer offerB = offer();
    long moneyA, moneyB;
    boolean readyA, readyB;
    /**
     * -1 means no countdown is running.
     */
    int countdown = -1;
    State state = State.OPEN;

    TradeMenu menuA, menuB;

    TradeSession(ServerPlayer a, ServerPlayer b) {
        this.a = a; this.b = b;
    }

    private SimpleContainer offer() {
        return new SimpleContainer(9) {
            @Override public void m_6596_() {
                super.m_6596_();
                // Every slot edit in either offer passes through this hook, which is how item
                // changes reset Ready.
                TradeSession.this.changed();
            }
        };
    }

    boolean editable() { return state == State.OPEN; }
    boolean closed() { return state == State.CLOSED; }

    boolean involves(ServerPlayer p) {
        return p.m_20148_().equals(a.m_20148_()) || p.m_20148_().equals(b.m_20148_());
    }

    private boolean isA(ServerPlayer p) { return p.m_20148_().equals(a.m_20148_()); }

    void open() {
        // Each menu is kept so closeMenus can tell whether the player still has this window open;
        // the buffer carries the other player's name, at most 32 characters, which the client-side
        // constructor reads.
        NetworkHooks.openScreen(a, new SimpleMenuProvider(
                        (id, inv, pl) -> menuA = new TradeMenu(id, inv, offerA, offerB, b.m_36316_().getName(), this),
                        Component.m_237115_("utopia.trade.title")),
                buf -> buf.m_130072_(b.m_36316_().getName(), 32));
        NetworkHooks.openScreen(b, new SimpleMenuProvider(
                        (id, inv, pl) -> menuB = new TradeMenu(id, inv, offerB, offerA, a.m_36316_().getName(), this),
                        Component.m_237115_("utopia.trade.title")),
                buf -> buf.m_130072_(a.m_36316_().getName(), 32));
        push();
    }

    // ── 변경 감지: 슬롯/금액 → 카운트다운 취소 ────────────────────

    void changed() {
        if (state != State.OPEN) return;
        // Both flags are cleared, not only the changer's, so neither side stays committed to an
        // offer altered after they agreed.
        if (readyA || readyB || countdown >= 0) {
            readyA = false; readyB = false; countdown = -1;
        }
        push();
    }

    void setMoney(ServerPlayer from, long value) {
        // Negative values are ignored here, since negative is the sign update uses for Ready.
        if (state != State.OPEN || value < 0) return;
        if (isA(from)) moneyA = value; else moneyB = value;
        changed();
    }

    void toggleReady(ServerPlayer from) {
        if (state != State.OPEN) return;
        if (isA(from)) readyA = !readyA; else readyB = !readyB;
        // Either side turning Ready off stops the countdown; both on restarts it from the full 60.
        countdown = (readyA && readyB) ? COUNTDOWN_TICKS : -1;
        push();
    }

    // ── 틱: 카운트다운 → 정산 ────────────────────────────────────

    void tick() {
        if (state != State.OPEN || countdown < 0) return;
        countdown--;
        // From 60 the first tick gives 59, so pushes happen at 40, 20 and 0, each time the
        // displayed second changes.
        if (countdown % 20 == 0) push();
        if (countdown == 0) settle();
    }

    // ── 동기화 ───────────────────────────────────────────────────

    void push() {
        // Rounds up to whole seconds: 59 gives (59+19)/20 = 3, 40 gives 2, 1 gives 1; -1 stays -1
        // for no countdown.
        int sec = countdown < 0 ? -1 : (countdown + 19) / 20;
        UtopiaNet.sendTo(a, new TradePackets.State(moneyA, moneyB, readyA, readyB, sec, state == State.SETTLING));
        // Each player's packet lists their own money and Ready first, so the two packets are
        // mirror images.
        UtopiaNet.sendTo(b, new TradePackets.State(moneyB, moneyA, readyB, readyA, sec, state == State.SETTLING));
    }

    // ── 정산 ─────────────────────────────────────────────────────

    private static List<ItemStack> drain(SimpleContainer c) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8016_(i);
            // Each slot is emptied as it is read, and empty stacks are not kept.
            if (!s.m_41619_()) out.add(s);
        }
        return out;
    }

    private static void restore(SimpleContainer c, List<ItemStack> items) {
        // Items go back into the first slots in order, so stacks drained from slots 2 and 5 return
        // in slots 0 and 1.
        for (int i = 0; i < items.size(); i++) c.m_6836_(i, items.get(i));
    }

    private void settle() {
        // Leaving OPEN before draining makes changed ignore the drain and makes the offer slots
        // refuse edits until the task finishes.
        state = State.SETTLING;
        List<ItemStack> fromA = drain(offerA), fromB = drain(offerB);
        push(); // 클라에 SETTLING 표시 — 정산 중엔 수정 불가

        // Amounts and names are captured now so the database task uses the values agreed at
        // settlement.
        long ma = moneyA, mb = moneyB;
        BigDecimal rate = BigDecimal.valueOf(UtopiaConfig.SERVER.taxTransfer.get());
        String memo = a.m_36316_().getName() + "↔" + b.m_36316_().getName();
        String detail = "A=" + ItemCodec.encode(fromA) + " $" + ma + " / B=" + ItemCodec.encode(fromB) + " $" + mb;
        long now = System.currentTimeMillis();

        UtopiaServer u = UtopiaServer.get();
        // The transfer and the audit record run in one database task, and the audit entry is
        // written only for OK.
        u.db().submit(c -> {
            var r = TradeSettlement.settle(c, a.m_20148_(), b.m_20148_(), ma, mb, rate, memo, now);
            if (r == TradeSettlement.Result.OK)
                AuditLog.record(c, now, a.m_20148_(), a.m_36316_().getName(), "trade",
                        b.m_20148_().toString(), detail);
            return r;
        }).handleAsync((r, err) -> {
            if (err != null || r != TradeSettlement.Result.OK) {
                // 아이템을 제시 칸으로 되돌리고 Ready부터 다시
                state = State.OPEN;
                restore(offerA, fromA); restore(offerB, fromB);
                readyA = false; readyB = false; countdown = -1;
                // Only B_SHORT names b; any other failure, including an exception, names a.
                ServerPlayer shortP = r == TradeSettlement.Result.B_SHORT ? b : a;
                msg(a, Msg.line("utopia.trade.short", ChatFormatting.RED, shortP.m_36316_().getName()));
                msg(b, Msg.line("utopia.trade.short", ChatFormatting.RED, shortP.m_36316_().getName()));
                // State is already OPEN, so cancel proceeds and returns each side's restored items
                // when either player has disconnected.
                if (a.m_9232_() || b.m_9232_()) cancel(a.m_9232_() ? a : b, "utopia.trade.cancelled");
                else push();
                return null;
            }
            state = State.CLOSED;
            // Crosswise: a's items go to b with a as sender, and b's to a.
            deliver(b, a, fromA);
            deliver(a, b, fromB);
            EconomyEvents.refresh(a.m_20148_());
            EconomyEvents.refresh(b.m_20148_());
            closeMenus();
            msg(a, Msg.line("utopia.trade.done", ChatFormatting.GREEN, b.m_36316_().getName()));
            msg(b, Msg.line("utopia.trade.done", ChatFormatting.GREEN, a.m_36316_().getName()));
            TradeService.end(this);
            return null;
        }, u.server());
    }

    private static void msg(ServerPlayer p, Component c) {
        if (p.m_9232_()) return;
        p.m_213846_(c);
    }

    /** 받은 아이템을 수신자 인벤토리로. 접속 중이면 넣고, 아니면 우편으로. */
    private static void deliver(ServerPlayer to, ServerPlayer from, List<ItemStack> items) {
        if (items.isEmpty()) return;
        // A disconnected recipient gets mail holding the encoded items and zero money.
        if (to.m_9232_()) {
            String blob = ItemCodec.encode(items);
            long now = System.currentTimeMillis();
            UtopiaServer.get().db().submit(c ->
                    MailBox.send(c, from.m_20148_(), to.m_20148_(), 0L, blob, "거래 물품", 0L, now));
        } else {
            for (ItemStack s : items)
                if (!to.m_150109_().m_36054_(s)) to.m_36176_(s, false);
        }
    }

    private void closeMenus() {
        // Closes a window only for an online player still viewing this session's menu.
        if (!a.m_9232_() && a.f_36096_ == menuA) a.m_6915_();
        if (!b.m_9232_() && b.f_36096_ == menuB) b.m_6915_();
    }

    /** 창 닫기나 로그아웃 — 아이템을 각자의 인벤토리/우편으로 돌려보낸다. */
    void cancel(Player by, String key) {
        // Closing the menus runs TradeMenu's close hook, which calls cancel again; the CLOSED
        // state makes that second call return, and SETTLING blocks cancelling mid-settlement.
        if (state != State.OPEN) return;
        state = State.CLOSED;
        // Each side is both sender and recipient of its own returned items.
        deliver(a, a, drain(offerA));
        deliver(b, b, drain(offerB));
        closeMenus();
        String who = by.m_36316_().getName();
        msg(a, Msg.line(key, ChatFormatting.YELLOW, who));
        msg(b, Msg.line(key, ChatFormatting.YELLOW, who));
        TradeService.end(this);
    }
}
