// Stand-in for Chunky Server: only what Utopia calls.
package org.popcraft.chunky.platform;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** The worlds Chunky can generate in. */
public final class Server {
    private final List<String> worlds;

    public Server(Collection<String> worlds) { this.worlds = List.copyOf(worlds); }

    public Optional<World> getWorld(String name) {
        return worlds.contains(name) ? Optional.of(new World(name)) : Optional.empty();
    }
}
