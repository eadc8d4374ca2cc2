// Stand-in for Chunky GenerationTask: only what Utopia calls.
package org.popcraft.chunky;

import org.popcraft.chunky.api.event.task.GenerationProgressEvent;
import org.popcraft.chunky.event.task.GenerationTaskFinishEvent;
import org.popcraft.chunky.iterator.ChunkIterator;

/**
 * One world's generation run. It stops either paused (not cancelled, can continue) or cancelled;
 * a run whose iterator is used up cancels itself, as Chunky does when a task completes.
 */
public final class GenerationTask {
    private final Chunky chunky;
    private final Selection selection;
    private final ChunkIterator iterator;
    private boolean cancelled;
    private long startTime, startDone;

    public GenerationTask(Chunky chunky, Selection selection) {
        this.chunky = chunky;
        this.selection = selection;
        this.iterator = new ChunkIterator(selection);
    }

    public Selection getSelection() { return selection; }

    public boolean isCancelled() { return cancelled; }

    public ChunkIterator getChunkIterator() { return iterator; }

    /** Runs (or runs again after a pause) from where the iterator stands. */
    public void start() {
        startTime = System.currentTimeMillis();
        startDone = iterator.done();
        chunky.getGenerationTasks().put(selection.world().getName(), this);
    }

    /** Generates up to n chunks, reports progress, and finishes the task once all are done. */
    void step(int n) {
        for (int i = 0; i < n && iterator.hasNext(); i++) iterator.next();
        boolean complete = !iterator.hasNext();
        if (complete) stop(true);
        double seconds = Math.max(0.05, (System.currentTimeMillis() - startTime) / 1000.0);
        chunky.getApi().fire(new GenerationProgressEvent(selection.world().getName(), iterator.done(), complete,
                100f * iterator.done() / iterator.total(), (iterator.done() - startDone) / seconds));
    }

    /** Stops without cancelling, so the saved task can continue. */
    public void pause() { stop(false); }

    /** Leaves the running map, is saved, and fires the finish event. */
    private void stop(boolean cancel) {
        cancelled = cancel;
        chunky.getGenerationTasks().remove(selection.world().getName(), this);
        chunky.save(this);
        chunky.getEventBus().call(new GenerationTaskFinishEvent(this));
    }
}
