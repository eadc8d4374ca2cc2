// Stand-in for Minecraft BlockBehaviour: only what Utopia calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/** What a block does when used, removed and drawn, and its physical properties. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public float destroyTime() { return properties.destroyTime; }
    public float explosionResistance() { return properties.explosionResistance; }
    public PushReaction pushReaction() { return properties.pushReaction; }
    public SoundType soundType() { return properties.sound; }

    /** use: a right-click on the block; PASS by default */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** onRemove: the block at pos was replaced by newState; a block entity goes when the block changes */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (this instanceof EntityBlock && !state.m_60713_(newState.m_60734_())) level.removeBlockEntity(pos);
    }

    /** getRenderShape */
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    public static class Properties {
        float destroyTime, explosionResistance;
        SoundType sound = SoundType.STONE;
        MapColor mapColor = MapColor.NONE;
        PushReaction pushReaction = PushReaction.NORMAL;

        /** of */
        public static Properties m_284310_() { return new Properties(); }
        /** strength: break time (-1 unbreakable) and explosion resistance */
        public Properties m_60913_(float destroyTime, float resistance) { this.destroyTime = destroyTime; this.explosionResistance = resistance; return this; }
        /** sound */
        public Properties m_60918_(SoundType s) { sound = s; return this; }
        /** mapColor */
        public Properties m_284180_(MapColor c) { mapColor = c; return this; }
        /** pushReaction */
        public Properties m_278166_(PushReaction r) { pushReaction = r; return this; }
    }
}
