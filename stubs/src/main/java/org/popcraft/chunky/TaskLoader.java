// Stand-in for Chunky TaskLoader: only what Utopia calls.
package org.popcraft.chunky;

import java.util.Optional;

import org.popcraft.chunky.platform.World;

/** Reads the task saved for a world (the stand-in keeps saved tasks in memory). */
public interface TaskLoader {
    Optional<GenerationTask> loadTask(World world);
}
