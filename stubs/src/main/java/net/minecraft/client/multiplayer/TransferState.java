// Stand-in for Minecraft's TransferState: cookies carried over a server transfer.
package net.minecraft.client.multiplayer;

public record TransferState(java.util.Map<net.minecraft.resources.ResourceLocation, byte[]> cookies) {
}
