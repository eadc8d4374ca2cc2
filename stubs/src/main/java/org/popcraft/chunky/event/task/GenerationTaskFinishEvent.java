// Stand-in for Chunky GenerationTaskFinishEvent: only what Utopia calls.
package org.popcraft.chunky.event.task;

import org.popcraft.chunky.GenerationTask;

/** Fired when a task stops: completed, paused or cancelled. */
public record GenerationTaskFinishEvent(GenerationTask generationTask) {
}
