// Stand-in for Forge PermissionDynamicContext: only what Utopia calls.
package net.minecraftforge.server.permission.nodes;

/** Extra context handed to a permission check (none is used by Utopia). */
public record PermissionDynamicContext<T>(String name, T value) {}
