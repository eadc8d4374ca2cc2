// Stand-in for Minecraft CompoundTag: only what Utopia calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** Named tags; missing or mistyped keys read as zero, "" or empty. */
public class CompoundTag implements Tag {
    private static final Pattern BARE = Pattern.compile("[A-Za-z0-9._+-]+");
    /**
     * Keys keep insertion order here, in keys() and in toString(), unlike Minecraft's CompoundTag,
     * which holds them in a plain HashMap.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public byte getId() { return 10; }

    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }

    public Set<String> keys() { return tags.keySet(); }
    public Tag get(String key) { return tags.get(key); }
    public boolean isEmpty() { return tags.isEmpty(); }

    /** put */
    public Tag m_128365_(String key, Tag tag) { return tags.put(key, tag); }
    /** putInt */
    public void m_128405_(String key, int v) { tags.put(key, new NumericTag(3, v)); }
    /** putLong */
    public void m_128356_(String key, long v) { tags.put(key, new NumericTag(4, v)); }
    /** putString */
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }
    /** putBoolean */
    public void m_128379_(String key, boolean v) { tags.put(key, new NumericTag(1, (byte) (v ? 1 : 0))); }
    /** putUUID: four ints, as the game stores it */
    public void m_128362_(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        tags.put(key, new ArrayTag(new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l}));
    }
    /** putLongArray */
    public void m_128388_(String key, long[] v) { tags.put(key, new ArrayTag(v)); }

    /** contains */
    public boolean m_128441_(String key) { return tags.containsKey(key); }
    /** hasUUID */
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof ArrayTag a && a.array instanceof int[] i && i.length == 4;
    }
    /** getUUID */
    public UUID m_128342_(String key) {
        int[] i = (int[]) ((ArrayTag) tags.get(key)).array;
        return new UUID((long) i[0] << 32 | (i[1] & 0xFFFFFFFFL), (long) i[2] << 32 | (i[3] & 0xFFFFFFFFL));
    }
    private Number num(String key) { return tags.get(key) instanceof NumericTag n ? n.value : 0; }
    /** getInt */
    public int m_128451_(String key) { return num(key).intValue(); }
    /** getLong */
    public long m_128454_(String key) { return num(key).longValue(); }
    /** getBoolean */
    public boolean m_128471_(String key) { return num(key).byteValue() != 0; }
    /** getString */
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.value() : ""; }
    /** getCompound */
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    /** getList: the list when its elements have the given type (or it is empty), else an empty list */
    public ListTag m_128437_(String key, int type) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == type) ? l : new ListTag();
    }
    /** getLongArray */
    public long[] m_128467_(String key) { return tags.get(key) instanceof ArrayTag a && a.array instanceof long[] l ? l : new long[0]; }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            b.append(BARE.matcher(e.getKey()).matches() ? e.getKey() : Tag.quote(e.getKey())).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
}
