// Stand-in for Forge LazyOptional: only what Utopia calls.
package net.minecraftforge.common.util;

import java.util.function.Supplier;

public final class LazyOptional<T> {
    private static final LazyOptional<Object> EMPTY = new LazyOptional<>(null);
    private final Supplier<T> supplier;

    private LazyOptional(Supplier<T> supplier) { this.supplier = supplier; }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) { return new LazyOptional<>(supplier); }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    /**
     * This calls the supplier on every check, whereas Forge's LazyOptional resolves it once and
     * keeps the value.
     */
    public boolean isPresent() { return supplier != null && supplier.get() != null; }
}
