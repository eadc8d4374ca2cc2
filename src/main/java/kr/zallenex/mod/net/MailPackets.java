/*
 * Carries mail traffic between client and server: opening the compose screen, sending, listing the
 * inbox and claiming attachments. Client-to-server records get the sender, mark the packet handled
 * and hand off to MailService. Outcomes return as CashPackets.Result on the server executor. The
 * inbox is rebuilt through sendInbox after each claim and whenever Claim carries a negative id.
 */
package kr.zallenex.mod.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import kr.zallenex.core.mail.Mail;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.mod.mail.ItemCodec;
import kr.zallenex.mod.mail.MailService;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 우편 패킷 — 작성 GUI 열기, 전송, 받은 우편함, 첨부 수령. */
public final class MailPackets {

    private MailPackets() {}

    /** 새 우편 작성 GUI 열기 요청. */
    public record Compose(UUID to) {

        public void encode(FriendlyByteBuf buf) { buf.m_130077_(to); }

        public static Compose decode(FriendlyByteBuf buf) { return new Compose(buf.m_130259_()); }

        /**
         * A self-addressed compose gets a result key back. An unknown recipient UUID gets no reply
         * at all.
         */
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (player == null) return;
            // 자기 자신에게는 보낼 수 없다.
            if (to.equals(player.m_20148_())) {
                UtopiaNet.sendTo(player, new CashPackets.Result("utopia.mail.result.self"));
                return;
            }
            UtopiaServer.get().players().byUuid(to)
                .ifPresent(info -> MailService.openCompose(player, to, info.name()));
        }
    }

    /** 우편 전송. */
    public record Send(long money, String message) {

        /**
         * The message is capped at 200 characters on both sides; money travels as a plain long.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.writeLong(money);
            buf.m_130072_(message, 200);
        }

        public static Send decode(FriendlyByteBuf buf) {
            return new Send(buf.readLong(), buf.m_130136_(200));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (player == null) return;
            // The service's result is relayed to the sender from the server executor.
            MailService.send(player, money, message).thenAcceptAsync(result -> {
                UtopiaNet.sendTo(player, new CashPackets.Result(result));
            }, UtopiaServer.get().server());
        }
    }

    /** 우편 1건. {@code items}는 클라 미리보기용으로 디코드된 형태. */
    public record Row(long id, String from, long at, long money, List<ItemStack> items, String message) {}

    /** 받은 우편함 전체 → 클라 GUI. */
    public record Inbox(List<Row> rows) {

        /**
         * Each row is written as id, sender name capped at 32 characters, time, money, a nested
         * item list, then message. decode must read in the same order.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_236828_(rows, (out, r) -> {
                out.writeLong(r.id());
                out.m_130072_(r.from(), 32);
                out.writeLong(r.at());
                out.writeLong(r.money());
                out.m_236828_(r.items(), (o, s) -> o.m_130055_(s));
                out.m_130072_(r.message(), 200);
            });
        }

        public static Inbox decode(FriendlyByteBuf buf) {
            return new Inbox(buf.m_236845_(in -> new Row(
                in.readLong(), in.m_130136_(32), in.readLong(), in.readLong(),
                in.m_236845_(FriendlyByteBuf::m_130267_), in.m_130136_(200))));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /** 수신자의 받은 우편함을 클라로 보낸다. 보낸 사람을 모르면 "?"로 표시한다. */
    static void sendInbox(ServerPlayer player) {
        // Sender names are resolved and items decoded on the server executor, so the client
        // receives ready item stacks and display names.
        UtopiaServer server = UtopiaServer.get();
        MailService.inbox(player.m_20148_()).thenAcceptAsync(list -> {
            List<Row> rows = new ArrayList<>();
            for (Mail m : list) {
                String from = server.players().byUuid(m.from()).map(PlayerInfo::name).orElse("?");
                rows.add(new Row(m.id(), from, m.at(), m.money(), ItemCodec.decode(m.items()), m.message()));
            }
            UtopiaNet.sendTo(player, new Inbox(rows));
        }, server.server());
    }

    /** 우편함 열기 / 첨부 수령. {@code id < 0}이면 목록 재전송만. */
    public record Claim(long id) {

        public void encode(FriendlyByteBuf buf) { buf.writeLong(id); }

        public static Claim decode(FriendlyByteBuf buf) { return new Claim(buf.readLong()); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (player == null) return;
            // A negative id only re-sends the inbox, for example Claim(-1) to open or refresh it;
            // zero and positive ids go to claiming.
            if (id < 0) {
                sendInbox(player);
                return;
            }
            // The claim result is sent first, then a fresh inbox, so the client list reflects the
            // claimed mail.
            MailService.claim(player, id).thenAcceptAsync(result -> {
                UtopiaNet.sendTo(player, new CashPackets.Result(result));
                sendInbox(player);
            }, UtopiaServer.get().server());
        }
    }
}
