// Stand-in for NeoForge's PermissionDynamicContext: an extra key/value given to a permission query.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionDynamicContext<T>(String name, T value) {
}
