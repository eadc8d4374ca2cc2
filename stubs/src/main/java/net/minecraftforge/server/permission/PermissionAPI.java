// Stand-in for Forge PermissionAPI: only what Utopia calls.
package net.minecraftforge.server.permission;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;

/** The default permission handler: every node is answered by its own default resolver. */
public final class PermissionAPI {
    private static final Set<PermissionNode<?>> NODES = ConcurrentHashMap.newKeySet();
    private static volatile boolean gathered;

    private PermissionAPI() {}

    /** Launcher hook (server start): posts PermissionGatherEvent.Nodes and keeps the nodes handed in. */
    public static synchronized void initializePermissionAPI() {
        PermissionGatherEvent.Nodes e = new PermissionGatherEvent.Nodes();
        MinecraftForge.EVENT_BUS.post(e);
        NODES.clear();
        NODES.addAll(e.getNodes());
        gathered = true;
    }

    public static Collection<PermissionNode<?>> getRegisteredNodes() { return Set.copyOf(NODES); }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        check(node);
        // Always uses the node's default resolver, unlike Forge, which asks the permission handler
        // chosen in its config.
        return node.getDefaultResolver().resolve(player, player.m_20148_(), context);
    }

    public static <T> T getOfflinePermission(UUID player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        check(node);
        return node.getDefaultResolver().resolve(null, player, context);
    }

    private static void check(PermissionNode<?> node) {
        if (!gathered) initializePermissionAPI();
        if (!NODES.contains(node)) throw new IllegalStateException("Permission node not registered: " + node.getNodeName());
    }
}
