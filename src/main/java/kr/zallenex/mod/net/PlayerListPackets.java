/*
 * Backs the transfer-target picker. A Request names a filter, and sendList loads the requester's
 * favorites, recent counterparties, every skin, balance, transfer fee rate and assets in one
 * database task. Back on the server thread, it builds one Entry per known player other than the
 * requester and replies with Data. ToggleFavorite flips one favorite in the database and then
 * resends the list with the "all" filter. Data also carries the confirm and transfer limits and
 * the fee rule, so the client can compute fees and the largest sendable amount through Remittance.
 */
package kr.zallenex.mod.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import kr.zallenex.core.bank.BankRates;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.FeeRule;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.Remittance;
import kr.zallenex.core.player.Favorites;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.core.player.PlayerRepository;
import kr.zallenex.core.player.Skin;
import kr.zallenex.mod.bank.BankActions;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.land.LandCache;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 송금 대상 선택 화면 — 플레이어 목록(Skin 같이)·즐겨찾기 토글. */
public final class PlayerListPackets {
    /** 최근 거래 상대 조회 수. */
    private static final int RECENT = 8;

    private PlayerListPackets() {}

    /** C→S: 대상 목록 요청. filter = "all"/"party"/"online"/"noparty". */
    public record Request(String filterId) {
        /**
         * The 16 limit must match the one in decode. An id other than "online", "noparty" or
         * "party" skips every filter in sendList, so "all" and unknown ids both list everyone.
         */
        public void encode(FriendlyByteBuf buf) { buf.m_130072_(filterId, 16); }
        public static Request decode(FriendlyByteBuf buf) { return new Request(buf.m_130136_(16)); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            // The packet is marked handled before the sender check, so it counts as handled even
            // when there is no sender and nothing is sent back.
            ctx.get().setPacketHandled(true);
            if (player == null) return;
            sendList(player, filterId);
        }
    }

    /** C→S: 즐겨찾기 토글 후 all 필터로 목록 재전송. */
    public record ToggleFavorite(UUID target) {
        public void encode(FriendlyByteBuf buf) { buf.m_130077_(target); }
        public static ToggleFavorite decode(FriendlyByteBuf buf) { return new ToggleFavorite(buf.m_130259_()); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            // A missing sender ends here with no reply.
            if (player == null) return;
            // 서버에 실재하는 유저만
            if (UtopiaServer.get().players().byUuid(target).isEmpty()) return;
            // Favorites.toggle runs on the database executor. The resend is scheduled with the
            // server as its executor, so sendList starts on the server thread. If the target is
            // unknown, the check above returns before anything is written or resent.
            UtopiaServer u = UtopiaServer.get();
            u.db().submit(c -> Favorites.toggle(c, player.m_20148_(), target))
                    .thenAcceptAsync(on -> sendList(player, "all"), u.server());
        }
    }

    /**
     * A snapshot of the requester's data, filled in one database task so the list building that
     * follows needs no further database access.
     */
    private record Db(Set<UUID> favorites, List<UUID> recent,
                      Map<UUID, Skin> skins, long balance, int transferFeeBps,
                      long assets) {}

    /**
     * Runs in two stages: the database task fills a Db, then a stage on the server executor
     * filters players and sends Data. The timestamp and rate policy are read on the calling thread
     * before the task is submitted.
     */
    static void sendList(ServerPlayer player, String filterId) {
        UtopiaServer u = UtopiaServer.get();
        UUID me = player.m_20148_();
        long now = System.currentTimeMillis();
        BankRates.Policy policy = BankActions.ratePolicy();
        u.db().submit(c -> {
            // The account id is resolved first because the recent counterparties and the balance
            // are looked up by account, while favorites and assets use the player UUID.
            long acc = Accounts.playerAccount(c, me, now);
            return new Db(Favorites.of(c, me), Ledger.recentCounterparties(c, acc, RECENT),
                    PlayerRepository.skins(c), Accounts.balance(c, acc),
                    BankRates.current(c, policy).transferFeeBps(), Fees.assets(c, me));
        }).thenAcceptAsync(d -> {
            MinecraftServer server = u.server();
            List<Entry> entries = new ArrayList<>();
            // An empty query with an Integer.MAX_VALUE limit asks for every known player, and the
            // predicate drops the requester, so a player never appears in their own list.
            for (PlayerInfo p : u.players().search("", x -> !x.uuid().equals(me), Integer.MAX_VALUE)) {
                // A player counts as online only when the server's player list returns a non-null
                // player for the UUID.
                boolean online = server.m_6846_().m_11259_(p.uuid()) != null;
                if ("online".equals(filterId) && !online) continue;
                if ("noparty".equals(filterId) && LandCache.partyOf(p.uuid()).isPresent()) continue;
                // The party filter skips a player when the requester has no party, or when the two
                // Optionals differ. For example, requester in party A and target in none gives
                // Optional.of(A) against empty, so the target is skipped.
                if ("party".equals(filterId) && (LandCache.partyOf(me).isEmpty()
                        || !LandCache.partyOf(me).equals(LandCache.partyOf(p.uuid())))) continue;
                // A player without a stored skin gets empty strings for both skin fields. A skin
                // with a null signature gets an empty signature.
                Skin skin = d.skins().get(p.uuid());
                // recentRank is the position in the recent counterparty list: 0 for the first, and
                // -1 when the player is not among the last RECENT counterparties.
                entries.add(new Entry(p.uuid(), p.name(), online, p.lastSeen(),
                        d.favorites().contains(p.uuid()), d.recent().indexOf(p.uuid()),
                        skin == null ? "" : skin.value(), skin == null || skin.signature() == null ? "" : skin.signature()));
            }
            // The confirm threshold and the maximum transfer come from the server config at send
            // time. The fee rule comes from Fees, not from the database snapshot.
            UtopiaNet.sendTo(player, new Data(entries, UtopiaConfig.SERVER.confirmThreshold.get(),
                    UtopiaConfig.SERVER.maxTransfer.get(), d.balance(), d.transferFeeBps(),
                    Fees.rule(Fees.Kind.TRANSFER), d.assets()));
        }, u.server());
    }

    public record Entry(UUID uuid, String name, boolean online, long lastSeen, boolean favorite,
                        int recentRank, String skinValue, String skinSignature) {
        /**
         * Fields are written in the order read expects, and the length limits (32 for the name,
         * 4096 for each skin string) must match on both sides.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130077_(uuid); buf.m_130072_(name, 32); buf.writeBoolean(online); buf.writeLong(lastSeen);
            buf.writeBoolean(favorite); buf.m_130130_(recentRank);
            buf.m_130072_(skinValue, 4096); buf.m_130072_(skinSignature, 4096);
        }
        static Entry read(FriendlyByteBuf buf) {
            return new Entry(buf.m_130259_(), buf.m_130136_(32), buf.readBoolean(), buf.readLong(),
                    buf.readBoolean(), buf.m_130242_(), buf.m_130136_(4096), buf.m_130136_(4096));
        }
    }

    /** S→C: 목록 + 확인·송금 한도와 수수료 설정. */
    public record Data(List<Entry> entries, long confirmThreshold, long maxTransfer,
                       long balance, int transferFeeBps, FeeRule feeRule, long assets) {
        /** 화면의 수수료·최대 금액 표시. */
        public long fee(long amount) {
            // Uses the same Remittance helpers with the sent fee rate, rule and assets, so the
            // screen shows a fee consistent with those inputs.
            return Remittance.fee(amount, transferFeeBps, feeRule, assets);
        }
        public long maximum() {
            return Remittance.maximum(balance, transferFeeBps, feeRule, assets);
        }
        /**
         * The entry list goes first, followed by the scalars. FeeRule is flattened into mode,
         * asset rate, min and max, and decode rebuilds it from those four values in the same
         * order.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_236828_(entries, (b, e) -> e.write(b));
            buf.writeLong(confirmThreshold);
            buf.writeLong(maxTransfer);
            buf.writeLong(balance);
            buf.m_130130_(transferFeeBps);
            buf.m_130068_(feeRule.mode());
            buf.m_130130_(feeRule.assetBps());
            buf.m_130103_(feeRule.min());
            buf.m_130103_(feeRule.max());
            buf.writeLong(assets);
        }
        public static Data decode(FriendlyByteBuf buf) {
            return new Data(buf.m_236845_(Entry::read), buf.readLong(), buf.readLong(),
                    buf.readLong(), buf.m_130242_(),
                    new FeeRule(buf.m_130066_(FeeRule.Mode.class),
                            buf.m_130242_(), buf.m_130258_(), buf.m_130258_()),
                    buf.readLong());
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // Delivery runs only on a client distribution. Elsewhere the packet is just marked
            // handled.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

}
