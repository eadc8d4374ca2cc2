// Stand-in for Minecraft ServerStatsCounter: only what Utopia calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A player's statistics. */
public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    /** getValue: 0 when never counted */
    public int m_13015_(Stat<?> stat) { return values.getOrDefault(stat, 0); }
    public void setValue(Stat<?> stat, int value) { values.put(stat, value); }
    public void increment(Stat<?> stat, int by) { values.merge(stat, by, Integer::sum); }
}
