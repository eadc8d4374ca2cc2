/*
 * Assigns a height range at server start to old claims that have none. The server thread builds
 * the plan because it must look up levels and read chunks. Server-owned claims get the full Y
 * range, and other claims get a default range around the median surface height of their chunk. All
 * updates then run in one database transaction, each with an audit entry, and the land cache is
 * reloaded. The database calls are joined, so server start blocks until both finish.
 */
package kr.zallenex.mod.land;

import java.util.ArrayList;
import java.util.List;

import kr.zallenex.core.db.Tx;
import kr.zallenex.core.land.ClaimInfo;
import kr.zallenex.core.land.Claims;
import kr.zallenex.core.land.LandService;
import kr.zallenex.core.land.OwnerType;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 높이 정보가 없는 옛 땅의 높이를 서버 시작 때 확정한다.
 *
 * <p>보호구역은 전체 높이, 그 외는 그 청크의 현재 표면 y로 기본 범위를 잡는다.
 * 차원이 없는 땅은 다음 시작에 다시 시도한다.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LandLegacy {

    private LandLegacy() {}

    private record Resolution(ClaimInfo claim, int y0, int yMin, int yMax, String method) {}

    /**
     * High priority makes this run before default-priority ServerStartedEvent subscribers, such as
     * the land cache's own initial reload.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onStarted(ServerStartedEvent e) {
        UtopiaServer u = UtopiaServer.get();
        List<ClaimInfo> pending = u.db().submit(Claims::legacyPending).join();
        if (pending.isEmpty()) return;

        List<Resolution> plan = new ArrayList<>();
        for (ClaimInfo ci : pending) {
            if (ci.ownerType() == OwnerType.SERVER) {
                plan.add(new Resolution(ci, 0, ClaimInfo.Y_ANY_MIN,
                        ClaimInfo.Y_ANY_MAX, "보호구역 전체 높이"));
                continue;
            }
            ServerLevel level = e.getServer()
                    .m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(ci.key().dim())));
            // A claim whose dimension has no loaded level is left out of the plan, so no row is
            // written for it.
            if (level == null) {
                Utopia.LOG.warn("[Utopia] 옛 땅 #{} ({}): 차원이 없어 다음 시작에 다시 시도합니다",
                        ci.id(), ci.key());
                continue;
            }
            int y0 = surfaceY(level, ci.key().cx(), ci.key().cz());
            // Uses the same default-range rule as new claims, fed by the sampled surface height
            // and the level's Y bounds.
            int[] range = LandService.defaultRange(y0, LandPolicy.vertical(), LandActions.bounds(level));
            plan.add(new Resolution(ci, y0, range[0], range[1], "지표"));
        }

        // One timestamp is taken for the whole batch, so every audit entry from this start shares
        // it.
        long now = System.currentTimeMillis();
        int resolved = u.db().submit(c -> Tx.run(c, () -> {
            int n = 0;
            for (Resolution r : plan) {
                // A false result means the proposed range would overlap another claim in the same
                // chunk column. The claim is then neither counted nor audited.
                if (!Claims.resolveLegacy(c, r.claim().id(), r.yMin(), r.yMax())) {
                    // 같은 칸의 다른 땅과 높이가 겹치면 건너뛴다.
                    Utopia.LOG.warn("[Utopia] 옛 땅 #{} ({}) 높이 y{}~{}가 같은 칸의 다른 부동산과 겹쳐 건너뜁니다",
                            r.claim().id(), r.claim().key(), r.yMin(), r.yMax());
                    continue;
                }
                // The audit detail holds the sampled y, the final range and the method label, so a
                // later reader can see how each height was chosen.
                kr.zallenex.core.audit.AuditLog.record(c, now, null, "server", "land.legacy_resolve",
                        r.claim().ref().toString(), "y0=" + r.y0() + " range=" + r.yMin() + "~" + r.yMax()
                                + " method=" + r.method());
                n++;
            }
            return n;
        })).join();
        Utopia.LOG.info("[Utopia] 옛 땅 높이 확정 {}건", resolved);
        // Without this reload the cache would keep serving these claims as they were before their
        // heights were set.
        kr.zallenex.mod.land.LandCache.reload();
    }

    /** 중심과 네 지점의 표면 y 중앙값. */
    private static int surfaceY(ServerLevel level, int cx, int cz) {
        net.minecraft.world.level.chunk.LevelChunk chunk = level.m_6325_(cx, cz);
        // Local block offsets inside the 16x16 chunk: its centre plus the four quarter points.
        int[][] spots = {{8, 8}, {4, 4}, {12, 4}, {4, 12}, {12, 12}};
        int[] ys = new int[spots.length];
        for (int i = 0; i < spots.length; i++) {
            ys[i] = chunk.m_5885_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    spots[i][0], spots[i][1]) + 1;
        }
        java.util.Arrays.sort(ys);
        // With five sorted samples, index 2 is the median. For example, 63, 64, 64, 70 and 90 give
        // 64, so one tree or pillar cannot move the result.
        return ys[ys.length / 2];
    }
}
