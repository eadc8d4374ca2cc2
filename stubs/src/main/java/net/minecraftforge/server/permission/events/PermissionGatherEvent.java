// Stand-in for Forge PermissionGatherEvent: only what Utopia calls.
package net.minecraftforge.server.permission.events;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public class PermissionGatherEvent extends Event {
    /** Posted on the game bus so mods hand in the nodes they will ask about. */
    public static class Nodes extends PermissionGatherEvent {
        private final Set<PermissionNode<?>> nodes = new LinkedHashSet<>();

        public void addNodes(PermissionNode<?>... add) { nodes.addAll(Arrays.asList(add)); }

        public Collection<PermissionNode<?>> getNodes() { return Collections.unmodifiableSet(nodes); }
    }
}
