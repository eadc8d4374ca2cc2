// Stand-in for Minecraft ClientboundBlockEntityDataPacket: only what Utopia calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A block entity's update tag for clients. */
public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) implements Packet<ClientGamePacketListener> {
    /** create: from the block entity's update tag */
    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity be) {
        // Unlike the game's packet, this one carries no block entity type.
        return new ClientboundBlockEntityDataPacket(be.m_58899_(), be.m_5995_());
    }
}
