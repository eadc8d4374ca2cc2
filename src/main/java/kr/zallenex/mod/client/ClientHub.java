package kr.zallenex.mod.client;

import kr.zallenex.mod.client.hub.HubScreen;

import net.minecraft.client.Minecraft;

/**
 * 허브를 여는 공용 입구 — 단축키와 버튼이 같은 경로로 모인다.
 */
public final class ClientHub {

    private ClientHub() {
    }

    /** 허브를 연다. 살아 있는 비관전 플레이어면 태블릿으로, 아니면 일반 허브 화면으로 연다. */
    public static void open(String appId) {
        Minecraft mc = Minecraft.m_91087_();
        // Living, non-spectator players always get the tablet.
        if (mc.f_91074_ != null && mc.f_91074_.m_6084_() && !mc.f_91074_.m_5833_()) {
            openTablet(appId);
            return;
        }
        mc.m_91152_(new HubScreen(appId, false));
    }

    /** 허브 화면이 실제로 열렸을 때만 태블릿 세션을 시작한다. 열리지 않았으면 null. */
    static HubScreen openTablet(String appId) {
        Minecraft mc = Minecraft.m_91087_();
        HubScreen hub = new HubScreen(appId, true);
        mc.m_91152_(hub);
        // 열리는 도중 다른 화면으로 바뀌었으면 태블릿 세션을 시작하지 않는다.
        if (mc.f_91080_ != hub) {
            return null;
        }
        ClientEvents.beginTablet(mc, hub);
        // The session is already begun, so tabletHub matches and the button press is sent.
        ClientEvents.pressTablet(hub, true);
        return hub;
    }
}
