// Stand-in for Chunky ChunkyAPI: only what Utopia calls.
package org.popcraft.chunky.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.popcraft.chunky.Chunky;
import org.popcraft.chunky.GenerationTask;
import org.popcraft.chunky.Selection;
import org.popcraft.chunky.api.event.task.GenerationProgressEvent;

/** Starts, pauses and continues tasks by world name, and reports progress to listeners. */
public final class ChunkyAPI {
    private final Chunky chunky;
    private final List<Consumer<GenerationProgressEvent>> progress = new CopyOnWriteArrayList<>();

    public ChunkyAPI(Chunky chunky) { this.chunky = chunky; }

    /** False for an unknown world, a world that already runs a task, or a shape other than rectangle/square. */
    public boolean startTask(String world, String shape, double centerX, double centerZ,
                             double radiusX, double radiusZ, String pattern) {
        // Chunky itself also accepts circle and other shapes.
        if (!"rectangle".equals(shape) && !"square".equals(shape)) return false;
        if (chunky.getGenerationTasks().containsKey(world)) return false;
        return chunky.getServer().getWorld(world).map(w -> {
            new GenerationTask(chunky, new Selection(w, centerX, centerZ, radiusX, radiusZ, shape, pattern)).start();
            return true;
        }).orElse(false);
    }

    /** Continues the saved task of a world if it was paused, not cancelled. */
    public boolean continueTask(String world) {
        if (chunky.getGenerationTasks().containsKey(world)) return false;
        return chunky.getServer().getWorld(world).flatMap(w -> chunky.getTaskLoader().loadTask(w))
                .filter(t -> !t.isCancelled() && t.getChunkIterator().hasNext())
                .map(t -> { t.start(); return true; }).orElse(false);
    }

    /** Stops a running task without cancelling it, so it can continue later. */
    public boolean pauseTask(String world) {
        GenerationTask t = chunky.getGenerationTasks().get(world);
        if (t == null) return false;
        t.pause();
        return true;
    }

    public void onGenerationProgress(Consumer<GenerationProgressEvent> listener) { progress.add(listener); }

    /** Used by tasks to report progress. */
    public void fire(GenerationProgressEvent e) {
        for (Consumer<GenerationProgressEvent> l : progress) l.accept(e);
    }
}
