package kr.zallenex.mod.client;

import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.client.party.PartyMapMarkers;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 클라이언트가 서버에서 받아 들고 있는 상태(관리자 여부·잔액).
 * 서버가 준 값이 유일한 진실 소스 — 클라에서 독자 판정하지 않는다.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientState {

    /**
     * Volatile makes each write visible to any reading thread.
     */
    private static volatile boolean admin;
    /** 서버가 보낸 잔액. 아직 못 받았으면 -1. */
    private static volatile long balance = -1;

    private ClientState() {
    }

    public static boolean isAdmin() {
        return admin;
    }

    /** 서버 값 수신 시 호출. */
    public static void setAdmin(boolean value) {
        admin = value;
        Utopia.LOG.info("[Utopia] 관리자 여부 동기화: {}", value);
    }

    public static long balance() {
        return balance;
    }

    public static void setBalance(long value) {
        balance = value;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // 서버별 권위 상태 — 재접속 시 이전 세션 값이 새는 걸 막는다
        admin = false;
        // Callers should treat a negative balance as not yet received. The party markers from the
        // previous server are dropped as well.
        balance = -1;
        PartyMapMarkers.clear();
    }
}
