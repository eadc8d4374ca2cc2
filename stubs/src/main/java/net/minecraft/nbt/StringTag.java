// Stand-in for Minecraft StringTag: only what Utopia calls.
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String value;

    /**
     * m_129297_ passes null straight through to here, while Minecraft's valueOf throws on null.
     */
    private StringTag(String value) { this.value = value; }

    /** valueOf */
    public static StringTag m_129297_(String value) { return new StringTag(value); }

    public byte getId() { return 8; }
    public Tag copy() { return this; }
    public String value() { return value; }
    @Override public String toString() { return Tag.quote(value); }
    @Override public boolean equals(Object o) { return o instanceof StringTag t && t.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
}
