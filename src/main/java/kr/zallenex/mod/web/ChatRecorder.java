/*
 * Appends each server chat message to the chat log through the database queue. Once per prune
 * interval of end-phase server ticks, it deletes rows older than the configured number of days.
 * Both steps do nothing when no server instance is running.
 */
package kr.zallenex.mod.web;

import kr.zallenex.core.web.ChatLog;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.land.LandProtection;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 웹 대시보드의 채팅 탭을 위한 채팅 기록기 — 채팅을 유저/시각/채널과 함께 추가하고,
 * 72000틱마다 보관 기간이 지난 행을 지웁니다. 기록 실패는 채팅을 막지 않고 로그만 남깁니다.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChatRecorder {

    /**
     * At the standard 20 ticks per second this is one hour.
     */
    private static final int PRUNE_TICKS = 72000;

    private static int ticks;

    private ChatRecorder() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onChat(ServerChatEvent e) {
        ServerPlayer p = e.getPlayer();
        UtopiaServer.running().ifPresent(u -> {
            // The time, channel, name and text are fixed here on the event thread, so the queued
            // database task records values as they were when the message was sent.
            long now = System.currentTimeMillis();
            String channel = LandProtection.PARTY_CHAT.contains(p.m_20148_()) ? "PARTY" : "ALL";
            String name = p.m_36316_().getName();
            String text = e.getRawText();
            u.db().submit(c -> {
                ChatLog.record(c, now, p.m_20148_(), name, channel, text);
                return null;
            }).exceptionally(err -> {
                Utopia.LOG.warn("[Utopia] 채팅 기록 실패", err);
                return null;
            });
        });
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        // Because of short-circuiting, the counter only advances on END phases.
        if (e.phase != TickEvent.Phase.END || ++ticks < PRUNE_TICKS) {
            return;
        }
        ticks = 0;
        // The long cast keeps the multiplication from overflowing int: 7 days places the cutoff
        // 604800000 ms before now.
        long before = System.currentTimeMillis()
                - (long) UtopiaConfig.SERVER.dashboardChatDays.get() * 86400000L;
        UtopiaServer.running().ifPresent(u ->
                u.db().submit(c -> ChatLog.prune(c, before)));
    }
}
