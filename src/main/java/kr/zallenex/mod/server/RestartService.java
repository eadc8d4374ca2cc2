/*
 * Runs a scheduled server restart. start sets the end time and reason; each server tick then turns
 * the remaining time into whole seconds and acts only when that second changes. Outside the freeze
 * window, configured seconds trigger a broadcast. Inside it, each player's position is recorded, a
 * count title is shown every second, players are moved back to their anchor and attacks on them
 * are cancelled. At zero it writes restart.flag and calls m_7570_. endsAt above zero marks a
 * running countdown, which joinBlocked and onLogin also read.
 */
package kr.zallenex.mod.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.display.DisplayText;
import kr.zallenex.mod.display.TitleService;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 관리자 예약 재시작.
 *
 * 카운트다운을 알리고, 마지막 구간엔 플레이어를 제자리에 고정하며, 끝나면 restart.flag에
 * 시각을 적고 서버를 멈춘다.
 */

@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RestartService {

    private RestartService() {
    }

    /**
     * -1 means no countdown. start, cancel and finish write it, while tick, login and join checks
     * read it.
     */
    private static volatile long endsAt = -1L;
    private static volatile String reason = "";
    /**
     * Last whole second handled by onTick; -1 makes the next tick act whatever the count.
     */
    private static int lastShown = -1;
    /**
     * Set by freeze and cleared by unfreeze, which start and cancel call.
     */
    private static boolean frozen;

    // ─────────────────────────────────────────────────────────────────────
    //  접속 차단
    // ─────────────────────────────────────────────────────────────────────

    /**
     * 재시작 진행 중이고 남은 시간이 접속 차단 기준 이내면 접속 거부 문구를, 아니면 null을
     * 돌려준다.
     */
    public static Component joinBlocked() {
        int limit = UtopiaConfig.SERVER.restartBlockJoinAt.get();
        long left = secondsLeft();
        // Returns null when there is no countdown, when the limit is zero or negative, or when
        // more than limit seconds remain. With limit 60, a player with 61 seconds left still gets
        // in and one with 60 does not.
        if (!active() || limit <= 0 || left > limit) {
            return null;
        }
        return Component.m_237113_("§6서버가 곧 재시작합니다§r\n\n"
                + reason + " · §e" + left + "초 §r뒤 재시작이 있어 지금은 접속할 수 없습니다.\n"
                + "잠시 뒤(약 1분) 다시 접속해 주세요.");
    }

    public static boolean active() {
        return endsAt > 0;
    }

    public static long secondsLeft() {
        // Rounds up and never drops below zero: 1,500 ms left gives (1500+999)/1000 = 2, 1 ms
        // gives 1, and a passed end time gives 0. Returns -1 when inactive.
        return active() ? Math.max(0, (endsAt - System.currentTimeMillis() + 999) / 1000) : -1;
    }

    public static String reason() {
        return reason;
    }

    public static void start(MinecraftServer server, int seconds, String why, String actor) {
        // A non-positive argument falls back to the configured default, and the count is then
        // raised to at least the freeze window; 10 seconds with a 30-second freeze becomes 30.
        int s = seconds > 0 ? seconds : UtopiaConfig.SERVER.restartDefaultSeconds.get();
        int minFreeze = UtopiaConfig.SERVER.restartFreezeAt.get();
        s = Math.max(minFreeze, s); // 최소한 고정 구간만큼은 센다
        reason = why == null || why.isBlank() ? UtopiaConfig.SERVER.restartDefaultReason.get()
                : why.strip();
        endsAt = System.currentTimeMillis() + s * 1000L;
        // The second announced here counts as shown, so the first tick does not announce it again.
        // Inside the freeze window the first tick still draws the count and freezes.
        lastShown = s > minFreeze ? s : -1;
        // Anchors and the frozen flag from an earlier countdown are dropped before the new one
        // starts.
        unfreeze(server);
        announce(server, s);
        audit(actor, "server.restart", s + "초 · " + reason);
        Utopia.LOG.info("[Utopia] 서버 재시작 카운트다운 {}초 ({}) — {}", s, reason, actor);
    }

    public static boolean cancel(MinecraftServer server, String actor) {
        if (!active()) {
            return false;
        }
        // With endsAt at -1, onTick returns at once from the next tick on and joinBlocked returns
        // null.
        endsAt = -1;
        unfreeze(server);
        TitleService.titleAll(server, UtopiaConfig.SERVER.restartCancelTitle.get());
        audit(actor, "server.restart_cancel", reason);
        return true;
    }

    private static void audit(String actor, String action, String detail) {
        // Written only while the server is running and not awaited; the actor is stored as a name
        // with no UUID.
        UtopiaServer.running().ifPresent(u -> u.db().submit(c -> {
            kr.zallenex.core.audit.AuditLog.record(c, System.currentTimeMillis(), null,
                    actor, action, null, detail);
            return null;
        }));
    }

    // ─────────────────────────────────────────────────────────────────────
    //  문구 — 설정의 틀에 초와 사유를 채운다
    // ─────────────────────────────────────────────────────────────────────

    private static String fill(String raw, long seconds) {
        // Replaces every placeholder, reading reason from the field, so it reflects the latest
        // start.
        return raw.replace("{seconds}", String.valueOf(seconds))
                .replace("{reason}", reason);
    }

    private static void announce(MinecraftServer server, long seconds) {
        var s = UtopiaConfig.SERVER;
        // Title and subtitle are joined with | into one string for titleAll, and the filled
        // subtitle is also sent on its own as a DisplayText component.
        TitleService.titleAll(server, fill(s.restartTitle.get(), seconds)
                + "|" + fill(s.restartSubtitle.get(), seconds));
        server.m_6846_().m_240416_(
                DisplayText.of(fill(s.restartSubtitle.get(), seconds), server, null), false);
    }

    private static Set<Integer> announceAt() {
        // Reparsed on each call and keeps only all-digit entries, so "60, 30,x,-5" gives {60, 30}.
        return Arrays.stream(UtopiaConfig.SERVER.restartAnnounceAt.get().split(","))
                .map(String::strip).filter(x -> x.matches("\\d+"))
                .map(Integer::parseInt).collect(Collectors.toSet());
    }

    // ─────────────────────────────────────────────────────────────────────
    //  틱 — 초가 바뀔 때만 처리한다
    // ─────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !active()) {
            return;
        }
        MinecraftServer server = UtopiaServer.running().map(UtopiaServer::server).orElse(null);
        if (server == null) {
            return;
        }
        // active() was checked above, so the value is zero or more here.
        int left = (int) secondsLeft();
        if (left == lastShown) {
            return; // 같은 초에 두 번 그리지 않는다
        }
        // Recorded before the branches, so each second triggers a broadcast, a count draw or
        // finish at most once.
        lastShown = left;

        var s = UtopiaConfig.SERVER;
        int freezeAt = s.restartFreezeAt.get();
        // Zero is tested before the freeze window, so the final second goes straight to finish.
        if (left <= 0) {
            finish(server);
            return;
        }
        // Every second inside the window redraws the count for all players, and freeze runs only
        // on the first such second.
        if (left <= freezeAt) {
            if (!frozen) {
                freeze(server);
                // 고정이 시작될 때 월드를 한 번 저장해 둔다
                server.m_195514_(true, false, false);
            }
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(0, 22, 4));
                TitleService.title(p, DisplayText.of(fill(s.restartCountTitle.get(), left), server, p),
                        DisplayText.of(fill(s.restartCountSubtitle.get(), left), server, p));
            }
        } else if (announceAt().contains(left)) {
            announce(server, left);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  고정 — 마지막 구간엔 플레이어를 제자리에 묶는다
    // ─────────────────────────────────────────────────────────────────────

    private static final Map<UUID, Vec3> FROZEN = new ConcurrentHashMap<>();

    /**
     * Anchors each online player at their current position. Players missed here get an anchor from
     * onLogin or from onPlayerTick.
     */
    private static void freeze(MinecraftServer server) {
        frozen = true;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            FROZEN.put(p.m_20148_(), p.m_20182_());
        }
    }

    /**
     * Clearing the flag and every anchor releases all players at once and stops attack cancelling.
     */
    private static void unfreeze(MinecraftServer server) {
        frozen = false;
        FROZEN.clear();
    }

    private static void finish(MinecraftServer server) {
        // Cleared first so later ticks return early and joins are no longer blocked.
        endsAt = -1;
        try {
            // The relative path resolves against the working directory. The file holds "restart"
            // and the epoch milliseconds, and a failed write is only logged, so the stop call
            // still runs.
            Files.writeString(Path.of("restart.flag"), "restart " + System.currentTimeMillis());
        } catch (Exception ex) {
            Utopia.LOG.warn("[Utopia] restart.flag를 쓰지 못함: {}", ex.toString());
        }
        Utopia.LOG.info("[Utopia] 서버 재시작: 저장 후 종료");
        // 서버를 멈춘다
        server.m_7570_(false);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        if (!frozen || e.phase != TickEvent.Phase.END
                || !(e.player instanceof ServerPlayer p)) {
            return;
        }
        // A player without an anchor gets their current position as one.
        Vec3 at = FROZEN.computeIfAbsent(p.m_20148_(), k -> p.m_20182_());
        // Moves the player back only when m_82557_ against the anchor exceeds 0.01, so tiny drift
        // is left alone.
        if (p.m_20182_().m_82557_(at) > 0.01) {
            p.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
        p.m_20256_(Vec3.f_82478_); // 고정 중엔 속도를 0으로 둔다
    }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent e) {
        // Cancels attacks only while frozen and only on players that have an anchor in FROZEN.
        if (frozen && e.getEntity() instanceof ServerPlayer p
                && FROZEN.containsKey(p.m_20148_())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!active() || !(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // A player joining mid-countdown sees the title filled with the seconds remaining.
        long left = secondsLeft();
        TitleService.title(p, DisplayText.of(fill(UtopiaConfig.SERVER.restartTitle.get(), left),
                p.m_20194_(), p),
                DisplayText.of(fill(UtopiaConfig.SERVER.restartSubtitle.get(), left),
                        p.m_20194_(), p));
        // Players joining during the freeze are anchored where they appear.
        if (frozen) {
            FROZEN.put(p.m_20148_(), p.m_20182_());
        }
    }
}
