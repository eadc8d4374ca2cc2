/*
 * Runs the mail flow across two executors. Menu and inventory work happens on the server thread.
 * Each database step goes through server.db().submit, and its result comes back through an async
 * stage run on server.server(). openCompose looks up the fee and opens MailComposeMenu. send
 * empties the attach slots into an encoded blob, stores the mail, and puts the stacks back if
 * storing fails. inbox lists at most 50 mails. claim claims mails through MailBox.claim and then
 * gives their decoded items to the player.
 */
package kr.zallenex.mod.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.net.SyncBalancePacket;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraftforge.network.NetworkHooks;

/**
 * 메일 — 작성 화면 열기, 발송, 받은 편지함, 수령.
 * 인벤토리를 건드리는 일은 게임 스레드에서, DB 일은 DB 스레드에서 한다.
 */
public final class MailService {
    private MailService() {}

    /** 수수료 값을 구해 수신자를 적은 작성 화면을 연다. */
    public static void openCompose(ServerPlayer player, UUID to, String toName) {
        UtopiaServer server = UtopiaServer.get();
        // The fee is looked up on the DB thread, and the screen is opened only afterwards on the
        // server executor. The fee shown is for display only; send looks it up again in its own DB
        // step.
        server.db().submit(c -> Fees.charge(c, Fees.Kind.MAIL, player.m_20148_()))
            .thenAcceptAsync(fee -> openCompose(player, to, toName, fee), server.server());
    }

    private static void openCompose(ServerPlayer player, UUID to, String toName, long fee) {
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
            (id, inv, pl) -> new MailComposeMenu(id, inv, to, toName, fee),
            Component.m_237115_("utopia.mail.compose.title")),
            buf -> {
                // The order here (UUID, name, fee) must stay in step with the MailComposeMenu
                // buffer constructor.
                buf.m_130077_(to);
                buf.m_130072_(toName, 32);
                buf.writeLong(fee);
            });
    }

    /** 발송. 결과 locale 키를 돌려준다. */
    public static CompletableFuture<String> send(ServerPlayer player, long money, String message) {
        // Refused when the open menu is not a compose menu, or when an earlier send on it has not
        // been answered yet.
        if (!(player.f_36096_ instanceof MailComposeMenu menu) || menu.sending) {
            return CompletableFuture.completedFuture("utopia.mail.result.closed");
        }
        if (menu.to.equals(player.m_20148_())) {
            return CompletableFuture.completedFuture("utopia.mail.result.self");
        }
        // Zero money is allowed, so a mail may carry only items or only a message. Negative
        // amounts are rejected before any slot is touched.
        if (money < 0) return CompletableFuture.completedFuture("utopia.cash.result.invalid_amount");

        List<net.minecraft.world.item.ItemStack> items = new ArrayList<>();
        for (int i = 0; i < menu.attach.m_6643_(); i++) {
            if (!menu.attach.m_8020_(i).m_41619_()) items.add(menu.attach.m_8020_(i).m_41777_());
        }
        String msg = message.strip();
        // Example: no stacks, money 0 and a message of spaces only, which strips to empty, returns
        // the empty key and nothing is charged.
        if (items.isEmpty() && money == 0 && msg.isEmpty()) {
            return CompletableFuture.completedFuture("utopia.mail.result.empty");
        }
        // Set before the slots are emptied, so any send arriving before the DB reply gets the
        // closed key.
        menu.sending = true;
        // 첨부를 미리 비우고 직렬화해 둔다 — 게임 스레드의 아이템 처리는 여기서 끝.
        List<net.minecraft.world.item.ItemStack> backup = new ArrayList<>();
        // backup has one entry per slot, empty ones included, so the restore loop puts each stack
        // back into its own slot by index.
        for (int i = 0; i < menu.attach.m_6643_(); i++) backup.add(menu.attach.m_8016_(i));
        menu.m_38946_(); // 비운 슬롯을 클라이언트에 반영
        String blob = ItemCodec.encode(items);
        long now = System.currentTimeMillis();
        String from = player.m_36316_().getName();

        UtopiaServer server = UtopiaServer.get();
        return server.db().submit(c -> {
            // 발송 시점의 수수료.
            long fee = Fees.charge(c, Fees.Kind.MAIL, player.m_20148_());
            // An empty id counts as failure below and is reported with the no_money key. The audit
            // entry is written only when an id exists.
            var id = kr.zallenex.core.mail.MailBox.send(c, player.m_20148_(), menu.to,
                money, blob, msg, fee, now);
            if (id.isPresent()) {
                kr.zallenex.core.audit.AuditLog.record(c, now, player.m_20148_(), from,
                    "mail.send", menu.to.toString(), "#" + id.get() + " money=" + money
                        + " items=" + blob);
            }
            // The next stage reads this array by index: [0] is the success flag and [1] is the
            // sender's balance.
            return new Object[] { id.isPresent(),
                kr.zallenex.core.money.Accounts.balance(c,
                    kr.zallenex.core.money.Accounts.playerAccount(c, player.m_20148_(), now)) };
        }).handleAsync((result, err) -> {
            // Cleared first, so the menu accepts another send whether this one succeeded, was
            // refused or threw.
            menu.sending = false;
            // On a DB exception result is null; the err check short-circuits before result[0] is
            // read.
            boolean ok = err == null && (Boolean) result[0];
            if (!ok) {
                // 발송 실패 — 첨부를 되돌린다.
                if (player.f_36096_ == menu) {
                    for (int i = 0; i < backup.size(); i++) menu.attach.m_6836_(i, backup.get(i));
                    menu.m_38946_();
                } else {
                    // The screen is already closed; stacks go to the inventory or drop at the player.
                    for (net.minecraft.world.item.ItemStack stack : backup) {
                        if (!stack.m_41619_() && !player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
                    }
                }
                // A refused send and a DB exception both end with this key.
                return "utopia.mail.result.no_money";
            }
            // On success the sender gets the new balance. The recipient is notified with the
            // sender name, the money and the number of attached stacks (not items), and then the
            // screen is closed.
            UtopiaNet.sendTo(player, new SyncBalancePacket((long) result[1]));
            kr.zallenex.mod.economy.NotificationService.notify(menu.to, "mail.received",
                List.of(from, String.valueOf(money), String.valueOf(items.size())));
            // 화면을 닫는다.
            player.m_6915_();
            return "utopia.mail.result.sent";
        }, server.server());
    }

    /** 받은 편지함 (최대 50통). */
    public static CompletableFuture<List<kr.zallenex.core.mail.Mail>> inbox(UUID me) {
        return UtopiaServer.get().db().submit(c -> kr.zallenex.core.mail.MailBox.inbox(c, me, 50));
    }

    /** 첨부를 받는다 — id 가 0이면 전부. 결과 locale 키를 돌려준다. */
    public static CompletableFuture<String> claim(ServerPlayer player, long id) {
        UtopiaServer server = UtopiaServer.get();
        long now = System.currentTimeMillis();
        return server.db().submit(c -> {
            List<kr.zallenex.core.mail.Mail> got = new ArrayList<>();
            List<Long> ids = new ArrayList<>();
            // With id 0, the ids of up to 50 inbox mails are collected first and then claimed one
            // by one. Mails for which MailBox.claim returns empty are simply left out of got.
            if (id == 0) {
                // 모두 받기 — 받은 편지함의 최대 50통.
                for (var m : kr.zallenex.core.mail.MailBox.inbox(c, player.m_20148_(), 50)) ids.add(m.id());
            } else ids.add(id);
            for (long one : ids) {
                kr.zallenex.core.mail.MailBox.claim(c, player.m_20148_(), one, now).ifPresent(got::add);
            }
            // [0] holds the claimed mails and [1] the balance afterwards.
            return new Object[] { got, kr.zallenex.core.money.Accounts.balance(c,
                kr.zallenex.core.money.Accounts.playerAccount(c, player.m_20148_(), now)) };
        }).thenApplyAsync(result -> {
            @SuppressWarnings("unchecked")
            List<kr.zallenex.core.mail.Mail> got = (List<kr.zallenex.core.mail.Mail>) result[0];
            // When nothing was claimed, there is no item handout and no balance sync.
            if (got.isEmpty()) return "utopia.mail.result.nothing";
            for (var m : got) {
                for (net.minecraft.world.item.ItemStack stack : ItemCodec.decode(m.items())) {
                    // Stacks that do not fit go to the ground at the player, so a full inventory
                    // does not stop the claim.
                    if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
                }
            }
            UtopiaNet.sendTo(player, new SyncBalancePacket((long) result[1]));
            return "utopia.mail.result.claimed";
        }, server.server());
    }
}
