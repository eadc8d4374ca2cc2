// Stand-in for Minecraft NumericTag: only what Utopia calls.
package net.minecraft.nbt;

/** byte (1), short (2), int (3), long (4), float (5) and double (6) tags. */
public final class NumericTag implements Tag {
    final byte id;
    final Number value;

    public NumericTag(int id, Number value) { this.id = (byte) id; this.value = value; }

    public byte getId() { return id; }
    public Tag copy() { return this; }
    public Number number() { return value; }
    @Override public String toString() { return value + switch (id) { case 1 -> "b"; case 2 -> "s"; case 4 -> "L"; case 5 -> "f"; case 6 -> "d"; default -> ""; }; }
    @Override public boolean equals(Object o) { return o instanceof NumericTag t && t.id == id && t.value.equals(value); }
    @Override public int hashCode() { return value.hashCode() * 31 + id; }
}
