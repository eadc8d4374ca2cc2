/*
 * Handles invites in two groups. Pending joiners get a verify prompt, send back a code and receive
 * a result. Players who are not pending create invites and view their own list. Server-bound
 * handlers check the sender, then hand off to InviteService or a database query, and send replies
 * from the server executor through UtopiaNet. Client-bound handlers forward to ClientInvite or
 * ClientNet only on the client distribution. Each encode and decode pair must keep its field order
 * and length caps identical.
 */
package kr.zallenex.mod.net;

import java.util.List;
import java.util.function.Supplier;

import kr.zallenex.core.invite.Invite;
import kr.zallenex.mod.client.invite.ClientInvite;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.invite.PendingPlayers;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 초대 패킷 묶음 — 신규 합류(인증)와 정식 플레이어의 본인 초대 코드 발급·조회.
 */
public final class InvitePackets {
    private InvitePackets() {}

    // ───── 신규 합류 인증 ─────

    /** 인증 모달 열기 — 만료까지 N초 + 남은 시도횟수. */
    public record OpenVerify(int seconds, int attemptsLeft) {
        public void encode(FriendlyByteBuf b) {
            b.m_130130_(seconds);
            b.m_130130_(attemptsLeft);
        }
        public static OpenVerify decode(FriendlyByteBuf b) {
            return new OpenVerify(b.m_130242_(), b.m_130242_());
        }
        /**
         * Opens the verify modal only on the client, passing the remaining seconds and attempts
         * unchanged.
         */
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientInvite.openVerify(seconds, attemptsLeft));
            ctx.get().setPacketHandled(true);
        }
    }

    /** 클라이언트 → 서버: 입력 코드. */
    public record VerifyCode(String code) {
        public void encode(FriendlyByteBuf b) { b.m_130072_(code, 32); }
        public static VerifyCode decode(FriendlyByteBuf b) {
            return new VerifyCode(b.m_130136_(32));
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // Handled is set before the checks, so the early returns still mark the packet as
            // handled.
            var p = ctx.get().getSender(); ctx.get().setPacketHandled(true);
            if (p == null) return;
            // Only a sender still in the pending set may submit a code; any other sender is
            // ignored without a reply.
            if (!PendingPlayers.isPending(p.m_20148_())) return;
            kr.zallenex.mod.invite.InviteService.verify(p, code);
        }
    }

    /** 인증 결과 — 성공 여부 + 메시지 키. */
    public record VerifyResult(boolean ok, String messageKey) {
        public void encode(FriendlyByteBuf b) {
            b.writeBoolean(ok);
            // The message key is capped at 128, and decode reads it with the same cap.
            b.m_130072_(messageKey, 128);
        }
        public static VerifyResult decode(FriendlyByteBuf b) {
            return new VerifyResult(b.readBoolean(), b.m_130136_(128));
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientInvite.verifyResult(ok, messageKey));
            ctx.get().setPacketHandled(true);
        }
    }

    // ───── 정식 플레이어의 본인 초대 관리 ─────

    /** 클라이언트 → 서버: 새 초대 생성 요청(이름). */
    public record Create(String name) {
        public void encode(FriendlyByteBuf b) { b.m_130072_(name, 32); }
        public static Create decode(FriendlyByteBuf b) {
            return new Create(b.m_130136_(32));
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            var p = ctx.get().getSender(); ctx.get().setPacketHandled(true);
            if (p == null) return;
            if (PendingPlayers.isPending(p.m_20148_())) return; // 신규 합류자는 못 함
            var u = UtopiaServer.get();
            // The invite is created under the sender's UUID and profile name with the requested
            // invite name; the outcome arrives asynchronously and is answered on the server
            // executor.
            kr.zallenex.mod.invite.InviteService.invite(p.m_20148_(),
                    p.m_36316_().getName(), name)
                    .thenAcceptAsync(o -> {
                        // On success the fixed created key is sent, otherwise the service's error
                        // key; name, code and expiry are copied from the same outcome in both
                        // cases.
                        UtopiaNet.sendTo(p, new CreateResult(o.ok(), o.ok()
                                ? "utopia.invite.created" : o.errorKey(),
                                o.name(), o.code(), o.expiresAt()));
                        MyInvites.send(p); // 갱신된 목록도 같이
                    }, u.server());
        }
    }

    /** 서버 → 클라이언트: 생성 결과(성공 시 code 포함). */
    public record CreateResult(boolean ok, String messageKey, String name,
                               String code, long expiresAt) {
        public void encode(FriendlyByteBuf b) {
            b.writeBoolean(ok);
            b.m_130072_(messageKey, 128);
            b.m_130072_(name, 32);
            // The code uses a 16 cap, and the name a 32 cap; decode must use the same caps in the
            // same order.
            b.m_130072_(code, 16);
            b.writeLong(expiresAt);
        }
        public static CreateResult decode(FriendlyByteBuf b) {
            return new CreateResult(b.readBoolean(), b.m_130136_(128),
                    b.m_130136_(32), b.m_130136_(16), b.readLong());
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /** 본인 초대 1건 요약 — 이름 + 상태 + 생성/만료 시각 + 보상 수령 여부. */
    public record Row(String name, String status, long createdAt, long expiresAt,
                      boolean rewarded) {}

    /** 클라이언트 → 서버: 본인 초대 목록 새로고침 요청. */
    public record MyInvitesRequest() {
        public void encode(FriendlyByteBuf b) {}
        public static MyInvitesRequest decode(FriendlyByteBuf b) {
            return new MyInvitesRequest();
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            var p = ctx.get().getSender(); ctx.get().setPacketHandled(true);
            // Any sender with a player may refresh, pending or not; only a null sender is ignored.
            if (p != null) MyInvites.send(p);
        }
    }

    /**
     * 서버 → 클라이언트: 본인 초대 목록(최대 10건) + 보상 설정(금액·시간).
     */
    public record MyInvites(List<Row> rows, long rewardAmount, int rewardHours) {
        public void encode(FriendlyByteBuf b) {
            // Each row is name, status, created time, expiry and reward flag, read back by decode
            // in the same order.
            b.m_236828_(rows, (bb, r) -> {
                bb.m_130072_(r.name(), 32);
                bb.m_130072_(r.status(), 16);
                bb.writeLong(r.createdAt());
                bb.writeLong(r.expiresAt());
                bb.writeBoolean(r.rewarded());
            });
            b.m_130103_(rewardAmount);
            b.m_130130_(rewardHours);
        }
        public static MyInvites decode(FriendlyByteBuf b) {
            return new MyInvites(
                    b.m_236845_(bb -> new Row(bb.m_130136_(32), bb.m_130136_(16),
                            bb.readLong(), bb.readLong(), bb.readBoolean())),
                    b.m_130258_(), b.m_130242_());
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }

        /** 본인 초대 목록 + 보상 여부 + 보상 설정을 즉석 조회해 보낸다. */
        static void send(ServerPlayer p) {
            // The reward amount and hours are read from config before the query, so the list and
            // settings go out in one packet.
            var u = UtopiaServer.get();
            long amount = UtopiaConfig.SERVER.inviteRewardAmount.get();
            int hours = UtopiaConfig.SERVER.inviteRewardHours.get();
            u.db().submit(c -> {
                var out = new java.util.ArrayList<Row>();
                // At most 10 invites by this inviter are listed, and each one gets its own reward
                // lookup inside the same submitted task.
                for (var i : kr.zallenex.core.invite.Invites.byInviter(c, p.m_20148_(), 10))
                    out.add(row(i, kr.zallenex.core.invite.InviteRewards
                            .rewarded(c, i.uuid())));
                return out;
            }).thenAcceptAsync(list -> UtopiaNet.sendTo(p,
                    new MyInvites(list, amount, hours)), u.server());
        }
    }

    /** 행 변환(보상 미수령으로 표시). */
    static Row row(Invite i) { return row(i, false); }
    /**
     * The one-argument overload delegates here with rewarded set to false.
     */
    static Row row(Invite i, boolean rewarded) {
        // 초대된 사람이 이미 플레이어로 등록돼 있으면 상태와 무관하게 VERIFIED 로 표시
        boolean joined = UtopiaServer.get().players().byUuid(i.uuid()).isPresent();
        // The status text is the stored status enum's name unless the invitee already has a player
        // record.
        return new Row(i.name(), joined ? "VERIFIED" : i.status().name(),
                i.createdAt(), i.expiresAt(), rewarded);
    }
}
