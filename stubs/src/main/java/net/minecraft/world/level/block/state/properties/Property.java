// Stand-in for Minecraft Property: only what Utopia calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A block state property: a name and its possible values (the first is the default). Values are named by toString(). */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    @SafeVarargs
    public Property(String name, T... values) { this.name = name; this.values = List.of(values); }

    public String getName() { return name; }
    public List<T> getPossibleValues() { return values; }
    public Optional<T> getValue(String text) { return values.stream().filter(v -> v.toString().equals(text)).findFirst(); }

    /**
     * Prints only the name, where Minecraft's Property prints its name, value class and possible
     * values.
     */
    @Override public String toString() { return name; }
}
