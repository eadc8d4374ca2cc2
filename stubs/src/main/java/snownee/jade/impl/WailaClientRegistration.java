// Stand-in for Jade WailaClientRegistration: only what Utopia calls.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade's client side: builds each {@code @WailaPlugin} class, lets it register, and builds the
 * tooltip of a looked-at block or entity from the providers registered for its class.
 */
public final class WailaClientRegistration implements IWailaClientRegistration {
    public static final WailaClientRegistration INSTANCE = new WailaClientRegistration();

    private record Reg<P>(P provider, Class<?> target) {}

    private final List<Reg<IBlockComponentProvider>> blocks = new ArrayList<>();
    private final List<Reg<IEntityComponentProvider>> entities = new ArrayList<>();
    private final IPluginConfig config = new IPluginConfig() {};

    private WailaClientRegistration() {}

    @Override
    public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
        blocks.add(new Reg<>(provider, blockClass));
    }

    @Override
    public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
        entities.add(new Reg<>(provider, entityClass));
    }

    /** Loads the plugins among the given classes (the launcher passes the mod's classes). */
    public static void loadPlugins(Iterable<Class<?>> classes) throws ReflectiveOperationException {
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(WailaPlugin.class) && IWailaPlugin.class.isAssignableFrom(c)) {
                var ctor = c.getDeclaredConstructor();
                ctor.setAccessible(true);
                ((IWailaPlugin) ctor.newInstance()).registerClient(INSTANCE);
            }
        }
    }

    /** The tooltip lines for the block at pos. */
    public List<Component> tooltip(Level level, BlockPos pos) {
        BlockAccessor accessor = new BlockAccessor(level, pos);
        List<Component> lines = new ArrayList<>();
        // Every provider registered for a matching class runs, in the order it was registered,
        // with no sorting by priority, unlike Jade, which orders a block's providers by priority.
        for (Reg<IBlockComponentProvider> r : blocks) {
            if (r.target().isInstance(accessor.getBlock())) r.provider().appendTooltip(lines::add, accessor, config);
        }
        return lines;
    }

    /** The tooltip lines for an entity. */
    public List<Component> tooltip(Entity entity) {
        EntityAccessor accessor = new EntityAccessor(entity);
        List<Component> lines = new ArrayList<>();
        for (Reg<IEntityComponentProvider> r : entities) {
            if (r.target().isInstance(entity)) r.provider().appendTooltip(lines::add, accessor, config);
        }
        return lines;
    }
}
