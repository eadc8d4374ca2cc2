/*
 * Tells the client to open the hub on the app whose id the packet carries. The id crosses as a
 * single string with bound 64, and the constants below are the ids the code names.
 */
package kr.zallenex.mod.net;

import java.util.function.Supplier;

import kr.zallenex.mod.client.ClientHub;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C — 클라 측에서 Hub 의 특정 앱 화면을 열도록. */
public record OpenHubPacket(String appId) {

    /** 사전 정의된 앱 id 들. */
    public static final String HOME = "";
    public static final String HELP = "help";
    public static final String WALLET = "wallet";
    public static final String NOTIFICATIONS = "notifications";

    public void encode(FriendlyByteBuf buf) { buf.m_130072_(appId, 64); }
    public static OpenHubPacket decode(FriendlyByteBuf buf) { return new OpenHubPacket(buf.m_130136_(64)); }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // ClientHub is reached only on the client distribution through DistExecutor.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientHub.open(appId));
        ctx.get().setPacketHandled(true);
    }
}
