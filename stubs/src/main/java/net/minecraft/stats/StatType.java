// Stand-in for Minecraft StatType: only what Utopia calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A family of statistics, one per value (e.g. the custom ones, by location). */
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public StatType(String name) { this.name = name; }

    /** get: this type's statistic for value */
    public Stat<T> m_12902_(T value) { return stats.computeIfAbsent(value, v -> new Stat<>(this, v)); }

    @Override public String toString() { return name; }
}
