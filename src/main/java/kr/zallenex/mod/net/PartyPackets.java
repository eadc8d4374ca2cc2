/*
 * Drives the party screen. A Request, or the end of any Action, triggers send. Send gathers the
 * caller's party, invites, party account balance, members, skins and fee on the database executor,
 * then replies with Data on the server thread. Action handles the share and chat toggles itself
 * and passes the other actions to LandActions, replying with a Result key and then fresh Data.
 * refreshParty resends Data to every online member of one party. The state these paths share is
 * LandCache and the LandProtection.PARTY_CHAT collection.
 */
package kr.zallenex.mod.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.party.Parties;
import kr.zallenex.core.party.Party;
import kr.zallenex.core.party.PartyMember;
import kr.zallenex.core.party.PartyResult;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.core.player.PlayerRepository;
import kr.zallenex.core.player.Skin;
import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.land.LandActions;
import kr.zallenex.mod.land.LandCache;
import kr.zallenex.mod.land.LandProtection;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 파티 동기화 — 자기 파티 데이터만 보낸다.
 *
 * <p>데이터: 파티 이름 · 잔액 · 멤버(uuid, name, online, isLeader, 스킨 텍스처) · 받은 초대 ·
 * 땅 권한 공유 여부 · 파티 생성 수수료. 액션이 끝나면 다시 발송한다.
 */
public final class PartyPackets {

    private PartyPackets() {}

    // ---------- C2S : 데이터 요청 ----------

    public record Request() {
        public void encode(FriendlyByteBuf b) {}
        public static Request decode(FriendlyByteBuf b) { return new Request(); }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            // Request has no fields. Without a sending player the packet is still marked handled,
            // but nothing is sent.
            if (p != null) send(p);
        }
    }

    // ---------- S2C : 응답 ----------

    /** 파티 멤버 행 (스킨 텍스처 포함). */
    public record Member(UUID uuid, String name, boolean online, boolean leader,
                         String skinValue, String skinSig) {}

    /** 받은 초대 행. */
    public record InviteRow(long partyId, String name) {}

    /**
     * Decode builds Data positionally from the order encode writes, so adding or moving a field
     * means changing both.
     */
    public record Data(boolean inParty, String name, boolean leader, long balance,
                       boolean partyChat, List<Member> members, List<InviteRow> invites,
                       /** 땅 권한 공유 여부 ({@link LandCache#sharesLand}). */
                       boolean shareLand,
                       /** 파티 생성 수수료. */
                       long createCost) {

        public void encode(FriendlyByteBuf b) {
            b.writeBoolean(inParty);
            b.m_130072_(name, 32);
            b.writeBoolean(leader);
            b.writeLong(balance);
            b.writeBoolean(partyChat);
            b.m_236828_(members, (bb, m) -> {
                bb.m_130077_(m.uuid()); bb.m_130072_(m.name(), 32);
                bb.writeBoolean(m.online()); bb.writeBoolean(m.leader());
                // 스킨 텍스처는 긴 base64 문자열이라 4096 까지 허용.
                bb.m_130072_(m.skinValue(), 4096); bb.m_130072_(m.skinSig(), 4096);
            });
            b.m_236828_(invites, (bb, i) -> { bb.writeLong(i.partyId()); bb.m_130072_(i.name(), 32); });
            b.writeBoolean(shareLand);
            // createCost is written with m_130103_ and read with m_130258_, unlike the other
            // longs, so these two calls must stay paired.
            b.m_130103_(createCost);
        }
        public static Data decode(FriendlyByteBuf b) {
            return new Data(b.readBoolean(), b.m_130136_(32), b.readBoolean(), b.readLong(), b.readBoolean(),
                    b.m_236845_(bb -> new Member(bb.m_130259_(), bb.m_130136_(32), bb.readBoolean(),
                            bb.readBoolean(), bb.m_130136_(4096), bb.m_130136_(4096))),
                    b.m_236845_(bb -> new InviteRow(bb.readLong(), bb.m_130136_(32))),
                    b.readBoolean(), b.m_130258_());
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    // ---------- C2S : 액션 ----------

    /**
     * @param action  create / invite / accept / leave / kick / disband / chat / share
     * @param name    create 의 파티 이름
     * @param target  invite 의 대상 / kick 의 대상 (UUID)
     * @param partyId accept 의 대상 파티 id
     */
    public record Action(String action, String name, UUID target, long partyId) {
        public void encode(FriendlyByteBuf b) {
            b.m_130072_(action, 16);
            b.m_130072_(name, 32);
            // target may be null; invite and kick check for that. The paired m_236821_ and
            // m_236868_ calls carry it across.
            b.m_236821_(target, (bb, t) -> bb.m_130077_(t));
            b.writeLong(partyId);
        }
        public static Action decode(FriendlyByteBuf b) {
            return new Action(b.m_130136_(16), b.m_130136_(32), b.m_236868_(bb -> bb.m_130259_()), b.readLong());
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (p == null) return;
            var u = UtopiaServer.get();
            CompletableFuture<PartyResult> future;
            if ("share".equals(action)) {
                // 땅 권한 공유 토글 — 바뀐 값을 기록하고 LandCache 를 다시 읽은 뒤 응답.
                boolean next = !LandCache.sharesLand(p.m_20148_());
                u.db().submit(c -> {
                    boolean ok = Parties.setShareLand(c, p.m_20148_(), next);
                    if (ok) AuditLog.record(c, System.currentTimeMillis(), p.m_20148_(), p.m_36316_().getName(), "party.share_land", null, String.valueOf(next));
                    return ok;
                }).thenCompose(ok -> LandCache.reload().thenApply(v -> ok)).thenAcceptAsync(ok -> {
                    // When setShareLand returns false, the reply is the not_in_party key.
                    UtopiaNet.sendTo(p, new Result(ok, ok ? (next ? "utopia.party.share.on" : "utopia.party.share.off")
                            : "utopia.party.result.not_in_party"));
                    send(p);
                }, u.server());
                return;
            }
            if ("chat".equals(action)) {
                // 파티 채팅 토글 — 파티에 속해 있을 때만.
                if (LandCache.partyOf(p.m_20148_()).isPresent()) {
                    // remove returns false when the player was not in PARTY_CHAT, so the player is
                    // then added; one call toggles the state.
                    if (!LandProtection.PARTY_CHAT.remove(p.m_20148_()))
                        LandProtection.PARTY_CHAT.add(p.m_20148_());
                }
                // The chat toggle sends no Result; the client sees the new state only in this
                // Data. Outside a party nothing changes, but Data is still sent.
                send(p);
                return;
            }
            future = switch (action) {
                case "create" -> LandActions.createParty(p, name);
                case "invite" -> target == null ? null : LandActions.invite(p, target);
                case "accept" -> LandActions.accept(p, partyId);
                case "leave" -> LandActions.leave(p);
                case "kick" -> target == null ? null : LandActions.kick(p, target);
                case "disband" -> LandActions.disband(p);
                default -> null;
            };
            // Unknown actions, and invite or kick without a target, get no reply at all.
            if (future == null) return;
            // On the server thread, the Result key goes first, then refreshed Data for the acting
            // player.
            future.thenAcceptAsync(r -> {
                UtopiaNet.sendTo(p, new Result(r.ok(), LandActions.key(r)));
                send(p);
            }, u.server());
        }
    }

    public record Result(boolean ok, String key) {
        public void encode(FriendlyByteBuf b) { b.writeBoolean(ok); b.m_130072_(key, 64); }
        public static Result decode(FriendlyByteBuf b) { return new Result(b.readBoolean(), b.m_130136_(64)); }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /** 해당 파티에 속한 접속 중인 플레이어 모두에게 다시 보낸다. */
    public static void refreshParty(long partyId) {
        // Players with no party map to -1L and so do not match a real party id.
        for (ServerPlayer m : UtopiaServer.get().server().m_6846_().m_11314_()) {
            if (LandCache.partyOf(m.m_20148_()).orElse(-1L) == partyId) send(m);
        }
    }

    static void send(ServerPlayer p) {
        var u = UtopiaServer.get();
        UUID me = p.m_20148_();
        // One timestamp is shared by the invite query and the party account lookup.
        long now = System.currentTimeMillis();
        u.db().submit(c -> {
            Optional<Party> party = Parties.partyOf(c, me);
            // Invites are loaded only for a player without a party. Members and balance are loaded
            // only for a player with one.
            List<Party> invites = party.isEmpty()
                    ? Parties.pendingInvites(c, me, now) : List.of();
            long balance = party.isPresent()
                    ? Accounts.balance(c,
                        Accounts.account(c, AccountType.PARTY, "" + party.get().id(), now))
                    : 0L;
            List<UUID> memberUuids = party.isPresent()
                    ? Parties.members(c, party.get().id())
                            .stream().map(PartyMember::uuid).toList()
                    : List.of();
            // 스킨 텍스처 일괄 로드.
            Map<UUID, Skin> skins = PlayerRepository.skins(c);
            // 파티 생성 수수료.
            long fee = Fees.charge(c, Fees.Kind.PARTY, me);
            // The results travel as an Object array. Indices 0 to 5 must match the casts and
            // unboxing below, with balance at 2 and fee at 5.
            return new Object[]{party, invites, balance, memberUuids, skins, fee};
        }).thenAcceptAsync(r -> {
            @SuppressWarnings("unchecked") Optional<Party> party = (Optional<Party>) r[0];
            @SuppressWarnings("unchecked") List<Party> invites = (List<Party>) r[1];
            @SuppressWarnings("unchecked") List<UUID> memberUuids = (List<UUID>) r[3];
            @SuppressWarnings("unchecked") Map<UUID, Skin> skins = (Map<UUID, Skin>) r[4];
            // 멤버 행 구성 — 리더 여부는 파티 정보에서.
            List<Member> list = new ArrayList<>();
            // memberUuids is empty when party is absent, so party.get() inside the loop runs only
            // when a party exists.
            for (UUID uuid : memberUuids) {
                Skin s = skins.get(uuid);
                // A name unknown to players() becomes "?". A member counts as online when the
                // server's player list finds the UUID.
                list.add(new Member(uuid,
                        u.players().byUuid(uuid).map(PlayerInfo::name).orElse("?"),
                        u.server().m_6846_().m_11259_(uuid) != null,
                        party.get().leader().equals(uuid),
                        s == null ? "" : s.value(),
                        s == null || s.signature() == null ? "" : s.signature()));
            }
            // PARTY_CHAT and LandCache.sharesLand are read here on the server thread at send time,
            // not in the database task.
            UtopiaNet.sendTo(p, new Data(party.isPresent(), party.map(Party::name).orElse(""),
                    party.map(pp -> pp.leader().equals(me)).orElse(false),
                    (long) r[2],
                    LandProtection.PARTY_CHAT.contains(me),
                    list, invites.stream().map(pp -> new InviteRow(pp.id(), pp.name())).toList(),
                    LandCache.sharesLand(me),
                    (long) r[5]));
        }, u.server());
    }
}
