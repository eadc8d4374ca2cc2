// Stand-in for Minecraft BlockState: only what Utopia calls.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** A block with a value for each of its properties; written as ns:id[prop=value,...]. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** getBlock */
    public Block m_60734_() { return block; }
    /** is */
    public boolean m_60713_(Block b) { return block == b; }
    public boolean isAir() { return block instanceof AirBlock; }
    /** getDestroySpeed: -1 for unbreakable blocks */
    public float m_60800_(Level level, BlockPos pos) { return block.destroyTime(); }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        @SuppressWarnings("unchecked") T v = (T) values.get(p);
        return v;
    }
    /** setValue: the state with p set to v */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> p, V v) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        if (!p.getPossibleValues().contains(v)) throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + block);
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, v);
        // Builds a new state on every call, where Minecraft hands back its one shared instance for
        // that combination, so compare states here with equals, not ==.
        return new BlockState(block, m);
    }

    /** Reads ns:id[prop=value,...]; unknown blocks, properties or values throw IllegalArgumentException. */
    public static BlockState parse(HolderLookup<Block> blocks, String text) {
        int b = text.indexOf('[');
        ResourceLocation id = ResourceLocation.m_135820_((b < 0 ? text : text.substring(0, b)).trim());
        Block block = id == null ? null : blocks.lookup(id).orElse(null);
        if (block == null) throw new IllegalArgumentException("Unknown block: " + text);
        BlockState s = block.m_49966_();
        if (b < 0) return s;
        if (!text.endsWith("]")) throw new IllegalArgumentException("Unclosed properties: " + text);
        String body = text.substring(b + 1, text.length() - 1).trim();
        for (String pair : body.isEmpty() ? new String[0] : body.split(",")) {
            String[] kv = pair.split("=", 2);
            Property<?> p = block.properties().stream().filter(q -> q.getName().equals(kv[0].trim())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown property " + kv[0] + " of " + id));
            s = with(s, p, kv.length < 2 ? "" : kv[1].trim());
        }
        return s;
    }
    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String v) {
        return s.m_61124_(p, p.getValue(v).orElseThrow(() -> new IllegalArgumentException("Bad value " + v + " for " + p)));
    }

    @Override public String toString() {
        // Starts with the bare id, giving ns:id[...], the form parse reads; Minecraft's state text
        // instead begins with the block's own toString, Block{ns:id}.
        StringBuilder out = new StringBuilder(block.id().toString());
        if (!values.isEmpty()) {
            out.append('[');
            values.forEach((p, v) -> out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append(p.getName()).append('=').append(v));
            out.append(']');
        }
        return out.toString();
    }
    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return System.identityHashCode(block) * 31 + values.hashCode(); }
}
