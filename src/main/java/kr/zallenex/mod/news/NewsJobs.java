package kr.zallenex.mod.news;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.core.db.Kv;
import kr.zallenex.core.news.Newspaper;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.NotificationService;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 주간 신문 스케줄러.
 *  NewsJobs 는 1분(1200틱)마다 직전 발행 시각을 계산해, kv 에 저장된 마지막 연호보다 새것이면 그 사이 기간으로 간행하고 헤드라인을 공지한다.
 *  최초 기동(kv 없음)엔 소급 간행하지 않고 직전 연호만 기록한다. 비활성(newsEnabled=false)이면 건너뛴다.
 *  진행 중인 작업이 있으면 새로 시작하지 않는다.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NewsJobs {

    private NewsJobs() {
    }

    /** kv 키 — 마지막 간행 연호. */
    private static final String LAST = "news.lastEdition";
    private static int ticks;
    /**
     * Cleared only in the completion callback, on success, failure or no result alike. While a
     * database job is still running, later checks are skipped, so the same range is never
     * published twice.
     */
    private static volatile boolean pending;

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        // 1분(1200틱)에 한 번만 확인한다.
        if (++ticks < 20 * 60) {
            return;
        }
        // Reset even when the check below bails out, so a disabled feature or a busy job waits
        // another 1200 ticks.
        ticks = 0;
        UtopiaServer u = UtopiaServer.running().orElse(null);
        if (u == null || pending || !UtopiaConfig.SERVER.newsEnabled.get()) {
            return;
        }
        pending = true;
        final int dow = UtopiaConfig.SERVER.newsDayOfWeek.get();
        final int hour = UtopiaConfig.SERVER.newsHour.get();
        // Read once, so the edition, the publish range end and the announcement all share one
        // timestamp.
        final long now = System.currentTimeMillis();
        // 최초 기동(kv 없음)은 직전 연호만 기록하고 간행하지 않는다.
        u.db().submit(c -> {
            long edition = Newspaper.previousEdition(dow, hour, now);
            long last = Kv.getLong(c, LAST, Long.MIN_VALUE);
            if (last == Long.MIN_VALUE) {
                Kv.setLong(c, LAST, edition);
                return null;
            }
            // Also holds when the clock moves backwards: nothing is published until a newer
            // edition appears.
            if (edition <= last) {
                return null;
            }
            int no = Newspaper.publish(c, last, edition, now);
            // Written only after publish returns, so a throw leaves LAST unchanged and the next
            // check retries the same range.
            Kv.setLong(c, LAST, edition);
            // Slot 0 is the issue number and slot 1 the staged deliveries; the callback casts by
            // these positions.
            return new Object[]{no, NotificationService.stageAnnouncement(c, now, "news.published", List.of(String.valueOf(no)))};
        }).whenCompleteAsync((r, err) -> {
            pending = false;
            if (err != null) {
                Utopia.LOG.error("[Utopia] 신문 발행 실패", err);
            } else if (r != null) {
                @SuppressWarnings("unchecked")
                List<NotificationService.Delivery> d = (List<NotificationService.Delivery>) r[1];
                NotificationService.deliver(u, d);
                Utopia.LOG.info("[Utopia] 주간 신문 {}호 발행", r[0]);
            }
        }, u.server());
    }

    /**
     * 수동 발행 — 지난 7일 데이터로 지금 당장 한 호를 간행한다(스케줄과 무관).
     */
    public static CompletableFuture<Integer> publishNow() {
        UtopiaServer u = UtopiaServer.get();
        long now = System.currentTimeMillis();
        return u.db().submit(c -> {
                    // 7 × 24 × 3,600,000 = 604,800,000 ms back from now. LAST is not touched, so
                    // the scheduled run still covers its own range.
                    int no = Newspaper.publish(c, now - 7L * 24 * 3_600_000L, now, now);
                    return new Object[]{no, NotificationService.stageAnnouncement(c, now, "news.published", List.of(String.valueOf(no)))};
                })
                .thenApplyAsync(r -> {
                    @SuppressWarnings("unchecked")
                    List<NotificationService.Delivery> d = (List<NotificationService.Delivery>) r[1];
                    NotificationService.deliver(u, d);
                    return (Integer) r[0];
                }, u.server());
    }
}
