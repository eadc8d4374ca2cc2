// Stand-in for Chunky ChunkyProvider: only what Utopia calls.
package org.popcraft.chunky;

/** Holds the loaded Chunky; the launcher registers it and drives its tasks with {@link #tick()}. */
public final class ChunkyProvider {
    private static volatile Chunky instance;

    private ChunkyProvider() {}

    /** @throws IllegalStateException while Chunky is not loaded */
    public static Chunky get() {
        Chunky c = instance;
        if (c == null) throw new IllegalStateException("Chunky is not loaded");
        return c;
    }

    public static void register(Chunky chunky) { instance = chunky; }

    public static void unregister() { instance = null; }

    /** One server tick of generation for every running task (the launcher's hook). */
    public static void tick() {
        Chunky c = instance;
        if (c != null) c.tick();
    }
}
