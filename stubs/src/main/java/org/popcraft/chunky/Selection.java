// Stand-in for Chunky Selection: only what Utopia calls.
package org.popcraft.chunky;

import org.popcraft.chunky.platform.World;

/** The area of a task: centre and radius in blocks, with its shape and pattern names. */
public record Selection(World world, double centerX, double centerZ, double radiusX, double radiusZ,
                        String shape, String pattern) {
}
