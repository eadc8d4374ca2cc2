// Stand-in for Minecraft EntityType: only what Utopia calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

/** A kind of entity, known by id; a few kinds are known. */
public class EntityType<T extends Entity> {
    private static final Map<ResourceLocation, EntityType<?>> BY_ID = new HashMap<>();

    public static final EntityType<Entity> PLAYER = new EntityType<>("player", null);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", (t, l) -> new ItemEntity(l));
    /**
     * The text_display kind builds a plain Entity here, while Minecraft builds a
     * Display.TextDisplay for it.
     */
    public static final EntityType<Entity> TEXT_DISPLAY = new EntityType<>("text_display", Entity::new);

    private final ResourceLocation id;
    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(String name, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = new ResourceLocation(name);
        this.factory = factory;
        BY_ID.put(id, this);
    }

    public ResourceLocation id() { return id; }

    /** loadEntityRecursive: builds the entity named by the tag's "id", loads the tag, then applies after; null for unknown ids */
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> after) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        EntityType<?> type = id == null ? null : BY_ID.get(id);
        if (type == null || type.factory == null) return null;
        Entity e = type.create(level);
        e.m_20258_(tag);
        return after.apply(e);
    }

    private T create(Level level) { return factory.apply(this, level); }

    @Override public String toString() { return id.toString(); }
}
