// Stand-in for Minecraft BlockEntity: only what Utopia calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

/** Data attached to one block position. */
public class BlockEntity implements ICapabilityProvider {
    private final BlockEntityType<?> type;
    /** level */
    protected Level f_58857_;
    /** worldPosition */
    protected final BlockPos f_58858_;
    private BlockState state;
    private boolean removed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos;
        this.state = state;
    }

    public BlockEntityType<?> getType() { return type; }
    /** getBlockPos */
    public BlockPos m_58899_() { return f_58858_; }
    /** getBlockState */
    public BlockState m_58900_() { return state; }
    public void setBlockState(BlockState state) { this.state = state; }
    /** getLevel */
    public Level m_58904_() { return f_58857_; }
    public void setLevel(Level level) { f_58857_ = level; }
    /** isRemoved */
    public boolean m_58901_() { return removed; }
    public void setRemoved() { removed = true; }
    /** setChanged: marks the data as needing a save; nothing to mark here */
    public void m_6596_() {}

    /** saveAdditional: writes the entity's own data */
    protected void m_183515_(CompoundTag tag) {}
    /** load: reads what saveAdditional (or getUpdateTag) wrote */
    public void m_142466_(CompoundTag tag) {}
    /** The entity's saved data. */
    public CompoundTag saveWithoutMetadata() {
        CompoundTag t = new CompoundTag();
        m_183515_(t);
        return t;
    }
    /** getUpdateTag: the data sent to clients; nothing by default */
    public CompoundTag m_5995_() { return new CompoundTag(); }
    /** getUpdatePacket: the packet that carries getUpdateTag to clients; none by default */
    public Packet<ClientGamePacketListener> m_58483_() { return null; }
}
