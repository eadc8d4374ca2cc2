// Stand-in for Minecraft ClientGamePacketListener: only what Utopia calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
