// Stand-in for Minecraft TickTask: only what Utopia calls.
package net.minecraft.server;

/** A task queued on the server, with the tick it was made in. */
public class TickTask implements Runnable {
    private final Runnable runnable;

    /**
     * The tick number is dropped here, unlike the game's TickTask, which keeps it for getTick.
     */
    public TickTask(int tick, Runnable runnable) { this.runnable = runnable; }

    @Override
    public void run() { runnable.run(); }
}
