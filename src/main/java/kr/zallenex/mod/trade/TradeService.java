/*
 * Keeps pending trade requests and live trade sessions in two static maps keyed by player id, and
 * routes player actions into them. request records an offer under the target with a deadline
 * 60,000 ms ahead and sends a clickable prompt; accept or deny removes it, and accept registers
 * one TradeSession under both players and opens it. Sessions remove themselves through end, the
 * server tick drives each session's countdown, and logout cancels any session the leaver is in.
 */
package kr.zallenex.mod.trade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kr.zallenex.mod.command.Msg;
import kr.zallenex.mod.economy.NotificationService;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 거래 요청/응답 + 세션 레지스트리.
 * 대상은 /거래수락 또는 /거래거절. 60초 후 만료.
 */
@Mod.EventBusSubscriber(modid = "utopia")
public final class TradeService {

    private TradeService() {}

    /**
     * One pending request per target, so a newer request from anyone replaces the older one.
     */
    private static final Map<UUID, Map.Entry<UUID, Long>> PENDING = new ConcurrentHashMap<>(); // 대상→(요청자,만료)
    private static final Map<UUID, TradeSession> SESSIONS = new ConcurrentHashMap<>();

    public static Optional<TradeSession> of(ServerPlayer p) {
        return Optional.ofNullable(SESSIONS.get(p.m_20148_()));
    }

    /** 거래 창 → 서버. 음수 = Ready 토글, 0+ = 금액 지정. */
    public static void update(TradeSession s, ServerPlayer p, long money) {
        // A negative amount is the client's Ready signal, so -1 flips Ready while 0 or more, say
        // 500, replaces the sender's offered money.
        if (money < 0) s.toggleReady(p);
        else s.setMoney(p, money);
    }

    static void end(TradeSession s) {
        // The two-argument remove deletes a mapping only while it still points at this session, so
        // a newer session for either player is left alone.
        SESSIONS.remove(s.a.m_20148_(), s);
        SESSIONS.remove(s.b.m_20148_(), s);
    }

    /** 요청 생성. 반환값 = 사용자 메시지 키. */
    public static String request(ServerPlayer from, ServerPlayer to) {
        if (from.m_20148_().equals(to.m_20148_())) return "utopia.trade.self";
        // A player already in a session can neither send nor receive a request.
        if (SESSIONS.containsKey(from.m_20148_()) || SESSIONS.containsKey(to.m_20148_())) return "utopia.trade.busy";

        PENDING.put(to.m_20148_(), Map.entry(from.m_20148_(), System.currentTimeMillis() + 60_000L));
        String name = from.m_36316_().getName();
        to.m_213846_(Msg.prefix()
                .m_7220_(Component.m_237110_("utopia.trade.incoming", name))
                .m_130946_(" ")
                .m_7220_(Component.m_237115_("utopia.travel.accept").m_130938_(s -> s.m_131140_(ChatFormatting.GREEN).m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/거래수락"))))
                .m_130946_(" ")
                .m_7220_(Component.m_237115_("utopia.travel.deny").m_130938_(s -> s.m_131140_(ChatFormatting.RED).m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/거래거절")))));
        NotificationService.push(to, "trade.request", List.of(name), -1);
        return "utopia.trade.sent";
    }

    public static String accept(ServerPlayer to) {
        Map.Entry<UUID, Long> e = PENDING.remove(to.m_20148_());
        // The entry is removed before the deadline check, so an expired request is used up: with a
        // deadline of 1000 and a current time of 1001 this returns no_request and leaves nothing
        // pending.
        if (e == null || e.getValue() < System.currentTimeMillis()) return "utopia.trade.no_request";
        // The requester is looked up among online players by id; null means they have left.
        ServerPlayer from = to.m_20194_().m_6846_().m_11259_(e.getKey());
        if (from == null) return "utopia.trade.no_request";
        // Checked again because either player may have joined another session since the request
        // was made.
        if (SESSIONS.containsKey(from.m_20148_()) || SESSIONS.containsKey(to.m_20148_())) return "utopia.trade.busy";

        TradeSession s = new TradeSession(from, to);
        SESSIONS.put(from.m_20148_(), s);
        SESSIONS.put(to.m_20148_(), s);
        s.open();
        // An empty key means no chat reply; the opened trade window is the feedback.
        return "";
    }

    public static String deny(ServerPlayer to) {
        Map.Entry<UUID, Long> e = PENDING.remove(to.m_20148_());
        // No deadline is checked here, so a request past its deadline can still be denied and its
        // sender told.
        if (e == null) return "utopia.trade.no_request";
        ServerPlayer from = to.m_20194_().m_6846_().m_11259_(e.getKey());
        if (from != null) from.m_213846_(Msg.line("utopia.trade.denied", ChatFormatting.RED, to.m_36316_().getName()));
        return "utopia.trade.deny_done";
    }

    // ── 정리 ─────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || SESSIONS.isEmpty()) return;
        // Each session is stored twice, once per player, so the values are deduplicated into a
        // copy before ticking; the copy also lets sessions leave SESSIONS during the loop.
        for (TradeSession s : new ArrayList<>(new HashSet<>(SESSIONS.values()))) s.tick();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops requests addressed to the leaver; requests the leaver sent stay until accept finds
        // the sender offline.
        PENDING.remove(e.getEntity().m_20148_());
        TradeSession s = SESSIONS.get(e.getEntity().m_20148_());
        if (s != null) s.cancel(e.getEntity(), "utopia.trade.cancelled");
    }
}
