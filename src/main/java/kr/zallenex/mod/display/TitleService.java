/*
 * Puts text on players' screens through titles, the action bar, and the tab list header and
 * footer. Each string is expanded per player by DisplayText.of. On login a player gets the
 * configured join title and the tab list. After that, the end-of-tick handler refreshes every
 * player's tab about every 100 ticks and rotates the configured announcements through the action
 * bar. The counters and the rotation index are static fields changed only in onTick.
 */
package kr.zallenex.mod.display;

import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 화면 채널 — 타이틀(큰 글씨)·액션바·탭 목록으로 글자를 띄운다.
 *
 * <p>텍스트는 {@link DisplayText#of}가 &색코드와 {@code {day}} 등 치환자를 전개한다.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TitleService {

    private static int tabTicks;

    private TitleService() {
    }

    /** 플레이어에게 타이틀과 부제를 보낸다(페이드 10·70·20틱). */
    public static void title(ServerPlayer p, Component title, Component subtitle) {
        // The fade timings (10 ticks in, 70 stay, 20 out) are sent first so they apply to the text
        // that follows. The subtitle is sent before the title so it is already set when the title
        // appears.
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
        p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
    }

    /** 서버 전체에 타이틀을 보낸다 — {@code 제목|부제}, 접속자 수를 돌려준다. */
    public static int titleAll(MinecraftServer server, String raw) {
        // The limit of 2 splits only at the first '|'. "A|B|C" gives title "A" and subtitle "B|C",
        // whose remaining '|' DisplayText.of turns into a line break. With no '|' the subtitle is
        // empty.
        String[] parts = raw.split("\\|", 2);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            title(p, DisplayText.of(parts[0], server, p),
                    DisplayText.of(parts.length > 1 ? parts[1] : "", server, p));
        }
        // Returns the same online count that DisplayText substitutes for {online}.
        return server.m_6846_().m_11309_();
    }

    /** 서버 전체에 액션바를 보낸다 — {@code |}는 공백으로 접힌다(액션바는 한 줄). */
    public static int actionBarAll(MinecraftServer server, String raw) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_5661_(DisplayText.of(raw.replace("|", " "), server, p), true);
        }
        return server.m_6846_().m_11309_();
    }

    /** 접속 타이틀 + 첫 탭 갱신. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        UtopiaConfig.Server s = UtopiaConfig.SERVER;
        MinecraftServer server = p.m_20194_();
        // A blank join title skips the title entirely, even if a subtitle is configured; the tab
        // list is still sent.
        if (!s.displayJoinTitle.get().isBlank()) {
            title(p, DisplayText.of(s.displayJoinTitle.get(), server, p),
                    DisplayText.of(s.displayJoinSubtitle.get(), server, p));
        }
        sendTab(p);
    }

    /** 탭 헤더/푸터를 설정에서 채워 한 플레이어에게 보낸다. */
    static void sendTab(ServerPlayer p) {
        UtopiaConfig.Server s = UtopiaConfig.SERVER;
        p.f_8906_.m_9829_(new ClientboundTabListPacket(
                DisplayText.of(s.displayTabHeader.get(), p.m_20194_(), p),
                DisplayText.of(s.displayTabFooter.get(), p.m_20194_(), p)));
    }

    /** 5초마다 탭 갱신 + 공지 목록 로테이션(액션바). */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        UtopiaServer u = UtopiaServer.running().orElse(null);
        if (u == null) {
            return;
        }
        // 100 ticks is about 5 seconds at 20 ticks per second. The counter advances only while
        // UtopiaServer reports a running server.
        if (++tabTicks >= 100) {
            tabTicks = 0;
            u.server().m_6846_().m_11314_().forEach(TitleService::sendTab);
        }
        int every = UtopiaConfig.SERVER.displayAnnounceSeconds.get();
        // A value of every ≤ 0 disables rotation and freezes announceTicks. For example, every =
        // 30 fires once the counter reaches 600 ticks.
        if (every > 0 && ++announceTicks >= every * 20) { // 20틱 = 1초
            announceTicks = 0;
            // The list is re-read from config each time this fires, so edits show up on the next
            // rotation. Entries are separated by '|', and blank ones are dropped.
            java.util.List<String> list = java.util.Arrays.stream(
                            UtopiaConfig.SERVER.displayAnnouncements.get().split("\\|"))
                    .map(String::strip).filter(x -> !x.isEmpty()).toList();
            if (!list.isEmpty()) {
                // The modulo keeps the index in range even after the list shrinks. With 3 entries,
                // successive firings show entries 0, 1, 2, 0 and so on.
                actionBarAll(u.server(), list.get(announceIndex++ % list.size())); // 라운드 로빈 순회
            }
        }
    }

    /**
     * These are static state like tabTicks. announceIndex is never reset, so after the list is
     * edited the rotation resumes at the old index modulo the new size.
     */
    private static int announceTicks;
    private static int announceIndex;
}
