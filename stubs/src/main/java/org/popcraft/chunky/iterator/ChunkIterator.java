// Stand-in for Chunky ChunkIterator: only what Utopia calls.
package org.popcraft.chunky.iterator;

import org.popcraft.chunky.Selection;

/** Walks the chunks of a rectangular selection row by row. */
public final class ChunkIterator {
    private final long minX, minZ, width, total;
    private long index;

    public ChunkIterator(Selection s) {
        minX = Math.floorDiv((long) Math.floor(s.centerX() - s.radiusX()), 16);
        minZ = Math.floorDiv((long) Math.floor(s.centerZ() - s.radiusZ()), 16);
        width = Math.floorDiv((long) Math.floor(s.centerX() + s.radiusX()), 16) - minX + 1;
        long height = Math.floorDiv((long) Math.floor(s.centerZ() + s.radiusZ()), 16) - minZ + 1;
        total = width * height;
    }

    public boolean hasNext() { return index < total; }

    /** The next chunk as {x, z}. */
    public long[] next() {
        long i = index++;
        // Row order for every pattern, unlike Chunky, which picks its walk order from the pattern.
        return new long[] {minX + i % width, minZ + i / width};
    }

    public long total() { return total; }

    public long done() { return index; }
}
