// Stand-in for NeoForge's PermissionType: the value type of a permission node.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionType<T> {
    /**
     * Both arguments are discarded here.
     */
    PermissionType(Class<T> typeToken, String typeName) {}
}
