// Stand-in for Minecraft AirItem: only what Utopia calls.
package net.minecraft.world.item;

/** The item of air: stacks of it are empty. */
public class AirItem extends Item {
    public AirItem() { super(new Properties()); }
}
