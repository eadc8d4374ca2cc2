// Stand-in for Minecraft Stat: only what Utopia calls.
package net.minecraft.stats;

/** One statistic: a type and a value of it. */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) { this.type = type; this.value = value; }

    public StatType<T> getType() { return type; }
    public T getValue() { return value; }
    @Override public String toString() { return type + ":" + value; }
}
