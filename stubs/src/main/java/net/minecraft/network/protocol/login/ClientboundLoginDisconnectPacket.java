// Stand-in for Minecraft ClientboundLoginDisconnectPacket: only what Utopia calls.
package net.minecraft.network.protocol.login;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundLoginDisconnectPacket(Component reason) implements Packet<Object> {
}
