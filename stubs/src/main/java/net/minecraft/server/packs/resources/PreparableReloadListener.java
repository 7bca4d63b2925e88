// Stand-in for Minecraft's PreparableReloadListener: something told when resources reload.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
