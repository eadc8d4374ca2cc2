// Stand-in for Minecraft ArrayTag: only what Utopia calls.
package net.minecraft.nbt;

import java.util.Arrays;

/** Byte (7), int (11) and long (12) arrays; the value is a primitive array. */
public final class ArrayTag implements Tag {
    /**
     * One class stands in for the game's separate byte, int and long array tags.
     */
    final byte id;
    final Object array;

    public ArrayTag(byte[] a) { id = 7; array = a; }
    public ArrayTag(int[] a) { id = 11; array = a; }
    public ArrayTag(long[] a) { id = 12; array = a; }

    public byte getId() { return id; }
    public Tag copy() {
        return array instanceof byte[] a ? new ArrayTag(a.clone()) : array instanceof int[] a ? new ArrayTag(a.clone()) : new ArrayTag(((long[]) array).clone());
    }
    public Object array() { return array; }
    @Override public String toString() {
        StringBuilder b = new StringBuilder(id == 7 ? "[B;" : id == 11 ? "[I;" : "[L;");
        int n = java.lang.reflect.Array.getLength(array);
        for (int i = 0; i < n; i++) {
            if (i > 0) b.append(',');
            b.append(java.lang.reflect.Array.get(array, i)).append(id == 7 ? "b" : id == 12 ? "L" : "");
        }
        return b.append(']').toString();
    }
    @Override public boolean equals(Object o) { return o instanceof ArrayTag t && t.id == id && Arrays.deepEquals(new Object[]{array}, new Object[]{t.array}); }
    /**
     * The hash is one more than 31 plus the array's hash; the game hashes the array alone.
     */
    @Override public int hashCode() { return Arrays.deepHashCode(new Object[]{array}); }
}
