// Stand-in for Minecraft Level: only what Utopia calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * One dimension: block states in a map (air unless placed; nothing is generated), block entities by
 * position, entities with positions, game and day time. Everything is loaded.
 */
public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    /** isClientSide */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final MinecraftServer server;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private DimensionDataStorage dataStorage;
    private long gameTime, dayTime;
    private BlockPos spawn = new BlockPos(0, 64, 0);

    public Level(ResourceKey<Level> dimension, boolean clientSide, MinecraftServer server) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.server = server;
    }

    private static ResourceKey<Level> key(String name) { return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(name)); }

    /** isClientSide */
    public boolean m_5776_() { return f_46443_; }
    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }
    /** The server this level belongs to; null on the client. */
    public MinecraftServer getServer() { return server; }
    /** getWorldBorder */
    public net.minecraft.world.level.border.WorldBorder m_6857_() { return worldBorder; }
    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();

    // ── time ──
    /** getGameTime: ticks since the world began */
    public long m_46467_() { return gameTime; }
    /** getDayTime: the time of day, which commands may set */
    public long m_46468_() { return dayTime; }
    public void setGameTime(long t) { gameTime = t; }
    public void setDayTime(long t) { dayTime = t; }

    /** One tick: both clocks advance and every entity ticks. */
    public void tick() {
        gameTime++;
        // The day clock always advances here, while Minecraft stops it when the doDaylightCycle
        // game rule is off.
        dayTime++;
        // Removed entities are skipped but stay listed until removeEntity is called; Minecraft's
        // entity manager takes them out itself.
        for (Entity e : new ArrayList<>(entities)) if (!e.m_213877_()) e.tick();
    }

    // ── blocks ──
    /** getMinBuildHeight */
    public int m_141937_() { return -64; }
    /** getMaxBuildHeight */
    public int m_151558_() { return 320; }
    /** isLoaded: every position inside the build height is loaded */
    public boolean m_46749_(BlockPos pos) { return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_(); }

    /** getBlockState: air unless something was placed */
    public BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(pos);
        // Positions outside the build height also read as plain air here; Minecraft gives void air
        // there.
        return s != null ? s : Blocks.f_50016_.m_49966_();
    }

    /**
     * setBlock: puts the state at pos. The old block's onRemove runs first (which drops its block
     * entity when the block changes); a new entity block gets its block entity. False when nothing
     * changed or pos is outside the build height.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (!m_46749_(pos)) return false;
        BlockState old = m_8055_(pos);
        if (old.equals(state)) return false;
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        old.m_60734_().m_6810_(old, this, pos, state, false);
        if (state.m_60734_() instanceof EntityBlock eb && !blockEntities.containsKey(pos)) {
            BlockEntity be = eb.m_142194_(pos, state);
            if (be != null) setBlockEntity(be);
        } else if (blockEntities.containsKey(pos)) {
            blockEntities.get(pos).setBlockState(state);
        }
        // flags reaches only the empty sendBlockUpdated, so no neighbour or shape updates run, and
        // setBlock never calls the new block's onPlace, unlike Minecraft.
        m_7260_(pos, old, state, flags);
        return true;
    }

    /**
     * Places state as placer would with stack in hand: sets the block and runs the block's
     * setPlacedBy. The caller posts Forge's place event first.
     */
    public boolean placeBlock(BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (!m_7731_(pos, state, 3)) return false;
        state.m_60734_().m_6402_(this, pos, state, placer, stack);
        return true;
    }

    /** Turns the block at pos into air. The caller posts Forge's break event first. */
    public boolean destroyBlock(BlockPos pos) {
        // No drops, particles or break sound, unlike Minecraft's destroyBlock.
        return !m_8055_(pos).isAir() && m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** The positions holding something other than air. */
    public Map<BlockPos, BlockState> blocks() { return java.util.Collections.unmodifiableMap(blocks); }

    /** sendBlockUpdated: tells watching clients about a change; nothing to tell here. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /** getChunk */
    public LevelChunk m_6325_(int cx, int cz) { return new LevelChunk(this, cx, cz); }

    /** holderLookup: read access to a registry, e.g. the blocks for BlockStateParser */
    public <T> HolderLookup<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) {
        @SuppressWarnings("unchecked") Registry<T> r = (Registry<T>) BuiltInRegistries.registry((ResourceKey) key);
        return HolderLookup.of(r);
    }

    /** getSharedSpawnPos */
    public BlockPos m_220360_() { return spawn; }
    public void setSpawn(BlockPos pos) { spawn = pos; }

    // ── block entities ──
    /** getBlockEntity */
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }
    public void setBlockEntity(BlockEntity be) {
        // The block entity is stored whatever block stands at its position; Minecraft's chunk
        // keeps it only where the block state has a block entity.
        BlockEntity old = blockEntities.put(be.m_58899_(), be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
    }
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    // ── entities ──
    /** addFreshEntity: adds the entity unless Forge's EntityJoinLevelEvent is canceled */
    public boolean m_7967_(Entity e) {
        // Duplicates are found by instance, so another entity with the same UUID is still added;
        // Minecraft refuses an entity whose UUID is already in use.
        if (e.m_213877_() || entities.contains(e)) return false;
        e.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this))) return false;
        entities.add(e);
        return true;
    }
    /** getEntity by uuid */
    public Entity m_8791_(UUID id) {
        for (Entity e : entities) if (e.m_20148_().equals(id)) return e;
        return null;
    }
    /** getEntity by numeric id */
    public Entity m_6815_(int id) {
        for (Entity e : entities) if (e.m_19879_() == id) return e;
        return null;
    }
    public List<Entity> entities() { return java.util.Collections.unmodifiableList(entities); }
    /** Takes the entity out of this level (it was discarded, or moved elsewhere). */
    public void removeEntity(Entity e) { entities.remove(e); }

    // ── saved data ──
    /** getDataStorage: the level's saved data, kept in files when the server gave it a folder */
    public DimensionDataStorage m_8895_() {
        if (dataStorage == null) dataStorage = new DimensionDataStorage(null);
        return dataStorage;
    }
    public void setDataStorage(DimensionDataStorage storage) { dataStorage = storage; }

    @Override public String toString() { return "Level[" + dimension.m_135782_() + "]"; }
}
