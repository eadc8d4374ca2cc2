// Stand-in for Minecraft Block: only what Utopia calls.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/** A kind of block; its id is its key in BuiltInRegistries.BLOCK. */
public class Block extends BlockBehaviour implements ItemLike {
    private final List<Property<?>> properties;
    private final BlockState defaultState;
    private Item item;

    public Block(BlockBehaviour.Properties props) {
        super(props);
        StateDefinition.Builder<Block, BlockState> b = new StateDefinition.Builder<>();
        m_7926_(b);
        properties = List.copyOf(b.properties());
        Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        for (Property<?> p : properties) defaults.put(p, p.getPossibleValues().get(0));
        // The default is fixed at each property's first value and m_49966_ is final, so a subclass
        // cannot pick another default as Minecraft blocks do with registerDefaultState.
        defaultState = new BlockState(this, defaults);
    }

    public ResourceLocation id() { return BuiltInRegistries.BLOCK.m_7981_(this); }
    public String getDescriptionId() { return "block." + id().getNamespace() + "." + id().getPath(); }
    public List<Property<?>> properties() { return properties; }

    /** defaultBlockState: each property at its first value */
    public final BlockState m_49966_() { return defaultState; }
    /** createBlockStateDefinition: subclasses add their properties */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}
    /** getStateForPlacement */
    public BlockState m_5573_(BlockPlaceContext ctx) { return m_49966_(); }
    /** setPlacedBy: after a placer put the block down */
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}

    /** asItem: the block's item, air when it has none */
    public Item m_5456_() { return item != null ? item : Items.f_41852_; }
    public void setItem(Item item) { this.item = item; }

    @Override public String toString() { return "Block{" + id() + "}"; }
}
