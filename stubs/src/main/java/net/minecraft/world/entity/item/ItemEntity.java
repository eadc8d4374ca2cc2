// Stand-in for Minecraft ItemEntity: only what Utopia calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped stack lying in the world. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;

    public ItemEntity(Level level) { super(EntityType.ITEM, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(level);
        // Only the position is set here, while Minecraft's constructor also gives the dropped item
        // a random yaw and starting motion.
        m_6027_(x, y, z);
        this.item = item;
    }

    /** getItem */
    public ItemStack m_32055_() { return item; }

    @Override protected void addAdditionalSaveData(CompoundTag tag) { if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag())); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { item = ItemStack.m_41712_(tag.m_128469_("Item")); }
    @Override public String toString() { return "ItemEntity[" + item + "]"; }
}
