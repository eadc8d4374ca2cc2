/*
 * Sends party members' positions to the client for map markers: UUID, name, dimension string and
 * three integer coordinates. PartyMapMarkers.onData receives the whole list, and decode reads the
 * fields in the order encode writes them.
 */
package kr.zallenex.mod.net;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import kr.zallenex.mod.client.party.PartyMapMarkers;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C — 파티원 위치(차원 · 좌표)를 지도 마커용으로 보낸다. */
public record PartyMapPacket(List<Pos> members) {

    public record Pos(UUID uuid, String name, String dim, int x, int y, int z) {}

    public void encode(FriendlyByteBuf b) {
        b.m_236828_(members, (bb, m) -> {
            // The dimension string uses a larger bound (128) than the name (32), and decode uses
            // the same pair.
            bb.m_130077_(m.uuid()); bb.m_130072_(m.name(), 32); bb.m_130072_(m.dim(), 128);
            // Coordinates go as three ints in x, y, z order, which decode reads back positionally.
            bb.m_130130_(m.x()); bb.m_130130_(m.y()); bb.m_130130_(m.z());
        });
    }

    public static PartyMapPacket decode(FriendlyByteBuf b) {
        return new PartyMapPacket(b.m_236845_(bb -> new Pos(bb.m_130259_(), bb.m_130136_(32),
                bb.m_130136_(128), bb.m_130242_(), bb.m_130242_(), bb.m_130242_())));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                PartyMapMarkers.onData(this));
        ctx.get().setPacketHandled(true);
    }
}
