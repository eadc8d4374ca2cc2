// Stand-in for Chunky World: only what Utopia calls.
package org.popcraft.chunky.platform;

/** A world known to Chunky, by its dimension name. */
public record World(String getName) {
}
