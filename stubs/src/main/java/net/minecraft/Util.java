// Stand-in for Minecraft Util: only what Utopia calls.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    private Util() {}

    /** Launcher hook: game time run ahead of the wall clock (each tick the launcher runs adds its 50 ms). */
    public static volatile long aheadMs;

    /** A monotonic clock in milliseconds. */
    public static long m_137550_() { return System.nanoTime() / 1_000_000L + aheadMs; }

    /** The shared pool for background work. */
    public static ExecutorService m_183991_() { return BACKGROUND; }

    /**
     * The game reports the detected operating system here, but this always gives CONSOLE.
     */
    public static OS m_137581_() { return OS.CONSOLE; }

    /** The platform: on the console stand-in, opening a link prints it. */
    public enum OS {
        CONSOLE;

        public void m_137648_(java.net.URI uri) { System.out.println("[open] " + uri); }
    }
}
