// Stand-in for Chunky Chunky: only what Utopia calls.
package org.popcraft.chunky;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.popcraft.chunky.api.ChunkyAPI;
import org.popcraft.chunky.event.EventBus;
import org.popcraft.chunky.platform.Server;

/**
 * The Chunky instance: running tasks by world name, tasks saved when they stop, the API and the
 * event bus. Nothing is really generated; a task walks its chunks at {@link #CHUNKS_PER_TICK}.
 */
public final class Chunky {
    public static final String VERSION = "1.3.146";
    public static final int CHUNKS_PER_TICK = 64;

    private final Server server;
    private final Map<String, GenerationTask> tasks = new ConcurrentHashMap<>();
    private final Map<String, GenerationTask> saved = new ConcurrentHashMap<>();
    private final EventBus eventBus = new EventBus();
    private final ChunkyAPI api = new ChunkyAPI(this);
    /**
     * Saved tasks live only in memory here, unlike Chunky, which writes them to disk so they
     * survive a restart.
     */
    private final TaskLoader taskLoader = world -> Optional.ofNullable(saved.get(world.getName()));

    public Chunky(Collection<String> worldNames) {
        this.server = new Server(worldNames);
    }

    public String getVersion() { return VERSION; }

    public Map<String, GenerationTask> getGenerationTasks() { return tasks; }

    public Server getServer() { return server; }

    public TaskLoader getTaskLoader() { return taskLoader; }

    public ChunkyAPI getApi() { return api; }

    public EventBus getEventBus() { return eventBus; }

    /** Keeps a stopped task as if written to disk, where loadTask finds it. */
    void save(GenerationTask task) { saved.put(task.getSelection().world().getName(), task); }

    /** Advances every running task; finished or stopped ones leave the running map. */
    void tick() {
        for (GenerationTask t : List.copyOf(tasks.values())) t.step(CHUNKS_PER_TICK);
    }
}
