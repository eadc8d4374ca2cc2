// Stand-in for Forge PermissionType: only what Utopia calls.
package net.minecraftforge.server.permission.nodes;

/** The value type of a permission node. */
public final class PermissionType<T> {
    private final Class<T> type;

    PermissionType(Class<T> type) { this.type = type; }

    public Class<T> typeToken() { return type; }
}
