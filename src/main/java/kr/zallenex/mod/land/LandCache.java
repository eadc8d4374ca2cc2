/*
 * Serves land lookups from an in-memory snapshot so that protection checks never wait on the
 * database. reload reads claims, trusts, party memberships, parties and land sharers on the
 * database thread, builds immutable maps and publishes them by one write to the volatile snap
 * field. Each reader dereferences snap on each call, so a single lookup never sees a half-built
 * state. Claim names and the market index are held in their own volatile fields and are set inside
 * that same database task. Server start resets the prune marker and triggers the first reload, and
 * each server tick may prune old block-log rows once per game day.
 */
package kr.zallenex.mod.land;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.core.land.ChunkKey;
import kr.zallenex.core.land.ClaimInfo;
import kr.zallenex.core.land.Claims;
import kr.zallenex.core.land.LandService;
import kr.zallenex.core.land.TrustLevel;
import kr.zallenex.core.party.Parties;
import kr.zallenex.core.party.Party;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.server.WorldClock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 메모리 땅 캐시.
 *
 * <p>스냅샷은 통째 불변이며 단일 volatile 필드 교체로 바뀐다.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LandCache {

    private record Snapshot(Map<Long, ClaimInfo> byId,
                            Map<ChunkKey, List<ClaimInfo>> columns,
                            Map<Long, Map<UUID, TrustLevel>> trusts,
                            Map<UUID, Long> membership,
                            Map<Long, Party> parties,
                            java.util.Set<UUID> landSharers) {}

    /**
     * Starts as an all-empty snapshot, so every lookup made before the first reload finishes
     * returns empty, false or an empty collection instead of failing.
     */
    private static volatile Snapshot snap = new Snapshot(
            Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), java.util.Set.of());

    /** 클레임 id별 이름 — 지어진 것만. */
    private static volatile Map<Long, String> names = Map.of();

    /** 현재 시장지수(bps). */
    private static volatile int indexBps = 10000;

    /** 현재 시장지수(bps). 아직 {@link #reload}가 끝나지 않았으면 10000. */
    public static int index() {
        return indexBps;
    }

    /**
     * A value set here lasts only until the next reload, which overwrites it with the index read
     * from the database.
     */
    public static void setIndex(int bps) {
        indexBps = bps;
    }

    /** 마지막으로 블록 기록을 정리한 게임일. */
    private static long pruneDay = Long.MIN_VALUE;

    private LandCache() {}

    public static ChunkKey key(Level level, BlockPos pos) {
        // Shifting right by 4 turns each block coordinate into its chunk coordinate and floors
        // negatives, so 17 gives 1 and -1 gives -1.
        return new ChunkKey(level.m_46472_().m_135782_().toString(), pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** pos를 감싸는 클레임. */
    public static Optional<ClaimInfo> at(Level level, BlockPos pos) {
        return at(key(level, pos), pos.m_123342_());
    }

    public static Optional<ClaimInfo> at(ChunkKey k, int y) {
        // Columns are sorted by yMin in reload, so the lowest claim containing y is returned when
        // more than one would match.
        for (ClaimInfo ci : snap.columns().getOrDefault(k, List.of())) {
            if (ci.contains(y)) return Optional.of(ci);
        }
        return Optional.empty();
    }

    /** 플레이어가 자기 땅 위에 있는가 — 파티 땅은 소유 파티 멤버면 본인 것. */
    public static boolean onOwnLand(ServerPlayer p) {
        // Ownership is compared as strings: a player's UUID string for player claims, and the
        // decimal party id for party claims. Server claims never count, and a position with no
        // claim gives false.
        return at(p.m_9236_(), p.m_20183_()).map(claim -> switch (claim.ownerType()) {
            case PLAYER -> claim.ownerId().equals(p.m_20148_().toString());
            case PARTY -> partyOf(p.m_20148_())
                    .map(pid -> claim.ownerId().equals(String.valueOf(pid)))
                    .orElse(false);
            case SERVER -> false;
        }).orElse(false);
    }

    public static Optional<ClaimInfo> byId(long id) {
        return Optional.ofNullable(snap.byId().get(id));
    }

    public static List<ClaimInfo> column(ChunkKey k) {
        return snap.columns().getOrDefault(k, List.of());
    }

    public static Map<UUID, TrustLevel> trusts(long claimId) {
        return snap.trusts().getOrDefault(claimId, Map.of());
    }

    public static Optional<Long> partyOf(UUID uuid) {
        return Optional.ofNullable(snap.membership().get(uuid));
    }

    public static Optional<Party> party(long id) {
        return Optional.ofNullable(snap.parties().get(id));
    }

    /** 파티 멤버 uuid 전원. */
    public static List<UUID> partyMembers(long id) {
        // Membership is keyed by player, so this scans every entry and costs time in proportion to
        // all memberships.
        return snap.membership().entrySet().stream()
                .filter(e -> e.getValue() == id).map(Map.Entry::getKey).toList();
    }

    public static boolean sharesLand(UUID uuid) {
        return snap.landSharers().contains(uuid);
    }

    /** 클레임의 이름 — 지어진 것만. */
    public static Optional<String> name(long claimId) {
        return Optional.ofNullable(names.get(claimId));
    }

    /** 전체 클레임 — 읽기 전용 스냅샷 뷰. */
    public static Map<Long, ClaimInfo> all() {
        return snap.byId();
    }

    /** 미클레임 위치의 자유 Y 범위 — pos를 감싸고 기존 클레임과 겹치지 않는 구간.
     *  월드 Y 범위 밖이거나 이미 클레임된 위치면 empty. */
    public static Optional<int[]> freeRange(Level level, BlockPos pos) {
        LandService.Bounds bounds = LandActions.bounds(level);
        ChunkKey k = key(level, pos);
        int y = pos.m_123342_();
        // Gives empty for a position outside the world's Y bounds or one already inside a claim,
        // so every claim in the column below lies wholly above or wholly below y.
        if (y < bounds.minY() || y > bounds.maxY() || at(k, y).isPresent()) return Optional.empty();
        int[] r = LandService.defaultRange(y, LandPolicy.vertical(), bounds);
        int lo = r[0];
        int hi = r[1];
        // Narrows the default range against its neighbours. For example, at y=64 with a default of
        // 54..80, a claim at 30..60 raises lo to 61 and a claim at 70..90 lowers hi to 69, giving
        // 61..69.
        for (ClaimInfo o : column(k)) {
            if (o.yMax() < y) lo = Math.max(lo, o.yMax() + 1);
            else if (o.yMin() > y) hi = Math.min(hi, o.yMin() - 1);
        }
        return Optional.of(new int[]{lo, hi});
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        // Resetting to the minimum makes the first END tick after start see a new day and prune
        // once.
        pruneDay = Long.MIN_VALUE; // 기동 직후 첫 틱에서 한 번 정리된다.
        LandCache.reload();
    }

    /** 블록 기록 정리 — 게임일이 넘어갈 때 한 번. */
    @SubscribeEvent
    public static void onTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        // The tick event fires in both phases, so without this check the work would run twice per
        // tick.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        net.minecraft.server.MinecraftServer server = event.getServer();
        long day = kr.zallenex.core.time.WorldTime.day(WorldClock.now(server));
        // The day is recorded before the cutoff is checked, so a day with no cutoff is not retried
        // on later ticks.
        if (pruneDay == day) return;
        pruneDay = day;
        // The pruning runs on the database thread, and its outcome (the row count or the error) is
        // only logged.
        WorldClock.retentionCutoff(server, UtopiaConfig.SERVER.blockLogDays.get()).ifPresent(before ->
                UtopiaServer.get().db().submit(c -> kr.zallenex.core.blocklog.BlockLog.prune(c, before))
                        .thenAccept(n -> Utopia.LOG.info("[Utopia] 오래된 블록 기록 {}건 정리", n))
                        .exceptionally(err -> { Utopia.LOG.error("[Utopia] 오래된 블록 기록 정리 실패", err); return null; }));
    }

    /** DB 스레드에서 읽어 스냅샷을 한 번에 교체한다. */
    public static CompletableFuture<Void> reload() {
        UtopiaServer u = UtopiaServer.get();
        // Claims.all is read once to fill both the id map and the per-chunk columns.
        return u.db().submit(c -> {
            Map<Long, ClaimInfo> byId = new HashMap<>();
            Map<ChunkKey, List<ClaimInfo>> columns = new HashMap<>();
            for (ClaimInfo ci : Claims.all(c)) {
                byId.put(ci.id(), ci);
                columns.computeIfAbsent(ci.key(), k -> new ArrayList<>()).add(ci);
            }
            // Sorting by yMin is the ordering that the single-position lookup relies on.
            Map<ChunkKey, List<ClaimInfo>> sorted = new HashMap<>();
            columns.forEach((k, list) -> sorted.put(k,
                    list.stream().sorted(java.util.Comparator.comparingInt(ClaimInfo::yMin)).toList()));
            Map<Long, Party> parties = new HashMap<>();
            for (Party p : Parties.all(c)) parties.put(p.id(), p);
            // These two fields are updated as soon as they are read, before the snapshot swap, and
            // they keep their new values even if a later step in this task throws.
            indexBps = kr.zallenex.core.market.PriceIndex.current(c);
            names = java.util.Map.copyOf(kr.zallenex.core.land.ChunkNames.current(c));
            // Map.copyOf and Set.copyOf reject null keys or values, and any exception here lands
            // in the exceptionally handler, which logs it and leaves the previous snapshot in
            // place.
            return new Snapshot(Map.copyOf(byId), Map.copyOf(sorted),
                    Map.copyOf(Claims.allTrusts(c)), Map.copyOf(Parties.allMemberships(c)),
                    Map.copyOf(parties), java.util.Set.copyOf(Parties.landSharers(c)));
        }).thenAccept(s -> snap = s)
          .exceptionally(err -> { Utopia.LOG.error("[Utopia] 땅 캐시 적재 실패", err); return null; });
    }
}
