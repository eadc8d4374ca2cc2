// Stand-in for Minecraft Player: only what Utopia calls.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player: profile, inventory and the open container menu (their own inventory menu when none). */
public class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    /** containerMenu */
    public AbstractContainerMenu f_36096_;
    private int containerCounter;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUUID(profile.getId());
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0F);
        inventoryMenu = new InventoryMenu(inventory);
        f_36096_ = inventoryMenu;
    }

    /** getGameProfile */
    public GameProfile m_36316_() { return profile; }
    /** getInventory */
    public Inventory m_150109_() { return inventory; }
    @Override public ItemStack m_21205_() { return inventory.getSelected(); }
    @Override public float m_20192_() { return m_6144_() ? 1.27F : 1.62F; }

    /** displayClientMessage: chat, or the action bar when overlay; only server players receive it */
    public void m_5661_(Component message, boolean overlay) {}

    /** drop: throws the stack in front of the player; null for an empty stack */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        if (stack.m_41619_() || m_9236_() == null) return null;
        ItemEntity e = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack.m_41777_());
        stack.setCount(0);
        m_9236_().m_7967_(e);
        return e;
    }

    /** openMenu: builds the provider's menu and makes it the open one */
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != inventoryMenu) m_6915_();
        containerCounter = containerCounter % 100 + 1;
        // The menu opens here for any Player, while in Minecraft the base Player's openMenu
        // returns an empty result and only ServerPlayer opens the menu.
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        f_36096_ = menu;
        return OptionalInt.of(containerCounter);
    }

    /** closeContainer: the open menu is removed and the inventory menu is back */
    public void m_6915_() {
        f_36096_.m_6877_(this);
        f_36096_ = inventoryMenu;
    }

    /** The inventory ticks its items; on the server a menu that is no longer valid closes. */
    @Override public void tick() {
        super.tick();
        inventory.tick();
        if (m_9236_() != null && !m_9236_().m_5776_() && f_36096_ != inventoryMenu && !f_36096_.m_6875_(this)) m_6915_();
    }

    @Override public String toString() { return "Player[" + profile.getName() + "]"; }
}
