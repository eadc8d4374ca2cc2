// Stand-in for Minecraft ListTag: only what Utopia calls.
package net.minecraft.nbt;

import java.util.ArrayList;

/** A list of tags of one type. */
public class ListTag extends ArrayList<Tag> implements Tag {
    public byte getId() { return 9; }

    /** The element type, 0 when empty. */
    public int elementType() { return isEmpty() ? 0 : get(0).getId(); }

    public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag t : this) out.add(t.copy());
        return out;
    }

    /** getCompound: the compound at i, or an empty one. */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < size(); i++) { if (i > 0) b.append(','); b.append(get(i)); }
        return b.append(']').toString();
    }
}
