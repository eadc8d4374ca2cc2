// Stand-in for Minecraft ItemStack: only what Utopia calls.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

/** An item, a count and an optional NBT tag. Empty when the count is 0 or the item is air. */
public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) {
        Item i = item == null ? null : item.m_5456_();
        this.item = i instanceof AirItem ? null : i;
        this.count = count;
    }

    /** isEmpty */
    public boolean m_41619_() { return this == f_41583_ || item == null || count <= 0; }
    /** getItem */
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    /** is */
    public boolean m_150930_(Item other) { return m_41720_() == other; }

    /** getCount */
    public int m_41613_() { return m_41619_() ? 0 : count; }
    public void setCount(int n) { if (this != f_41583_) count = n; }
    public void grow(int n) { setCount(count + n); }
    /** shrink */
    public void m_41774_(int n) { grow(-n); }
    /** getMaxStackSize */
    public int m_41741_() { return m_41720_().getMaxStackSize(this); }

    /** hasTag */
    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.isEmpty(); }
    /** getTag: may be null */
    public CompoundTag m_41783_() { return tag; }
    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }
    public void setTag(CompoundTag tag) { this.tag = tag; }

    /** copy */
    public ItemStack m_41777_() { return m_41619_() ? f_41583_ : m_255036_(count); }
    /** copyWithCount */
    public ItemStack m_255036_(int n) {
        if (m_41619_()) return f_41583_;
        ItemStack s = new ItemStack(item, n);
        if (tag != null) s.tag = tag.copy();
        return s;
    }
    /** split: takes up to n off this stack into a new one */
    public ItemStack m_41620_(int n) {
        int k = Math.min(n, m_41613_());
        ItemStack out = m_255036_(k);
        m_41774_(k);
        return out;
    }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        // An empty tag and no tag count as the same here, since norm turns both into null;
        // Minecraft compares the tags as they are, so those two stacks differ there.
        return a.m_41720_() == b.m_41720_() && (a.m_41619_() && b.m_41619_() || Objects.equals(norm(a.tag), norm(b.tag)));
    }
    private static CompoundTag norm(CompoundTag t) { return t == null || t.isEmpty() ? null : t; }

    /** getHoverName */
    public Component m_41786_() { return m_41720_().m_41466_(); }

    /** save: {id:"ns:path",Count:<byte>,tag:{...}} */
    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128359_("id", m_41720_().id().toString());
        out.m_128365_("Count", new NumericTag(1, (byte) m_41613_()));
        if (tag != null) out.m_128365_("tag", tag.copy());
        return out;
    }

    /** of: reads what save writes; unknown items give EMPTY */
    public static ItemStack m_41712_(CompoundTag in) {
        ResourceLocation id = ResourceLocation.m_135820_(in.m_128461_("id"));
        ItemStack s = new ItemStack(id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id), in.m_128451_("Count"));
        // Any empty result comes back as the shared EMPTY, where Minecraft returns a new stack
        // that only reports itself empty.
        if (s.m_41619_()) return f_41583_;
        if (in.m_128441_("tag")) s.tag = in.m_128469_("tag").copy();
        return s;
    }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
