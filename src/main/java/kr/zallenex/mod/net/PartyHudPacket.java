/*
 * Sends each party member's UUID, name, online flag, health and max health to the client, where
 * PartyHud.onData receives the whole list at once. Encode and decode walk each member's fields in
 * the same order.
 */
package kr.zallenex.mod.net;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import kr.zallenex.mod.client.party.PartyHud;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C — HUD 에 표시할 파티원 접속 여부와 HP. */
public record PartyHudPacket(List<Member> members) {

    public record Member(UUID uuid, String name, boolean online, float health, float maxHealth) {}

    public void encode(FriendlyByteBuf b) {
        b.m_236828_(members, (bb, m) -> {
            bb.m_130077_(m.uuid()); bb.m_130072_(m.name(), 32);
            bb.writeBoolean(m.online());
            // Decode must read the two floats in this order, health then max health, or the values
            // swap.
            bb.writeFloat(m.health()); bb.writeFloat(m.maxHealth());
        });
    }

    public static PartyHudPacket decode(FriendlyByteBuf b) {
        return new PartyHudPacket(b.m_236845_(bb -> new Member(bb.m_130259_(), bb.m_130136_(32),
                bb.readBoolean(), bb.readFloat(), bb.readFloat())));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // PartyHud is touched only on the client distribution. The packet is marked handled on
        // both sides.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                PartyHud.onData(this));
        ctx.get().setPacketHandled(true);
    }
}
