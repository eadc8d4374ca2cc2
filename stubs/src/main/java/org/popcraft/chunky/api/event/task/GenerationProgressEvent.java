// Stand-in for Chunky GenerationProgressEvent: only what Utopia calls.
package org.popcraft.chunky.api.event.task;

/** Progress of a world's task: chunks done, percent, chunks per second, and whether it is complete. */
public record GenerationProgressEvent(String world, long chunks, boolean complete, float progress, double rate) {
}
