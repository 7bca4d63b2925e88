// Stand-in for Minecraft's RegistryFriendlyByteBuf: the play-phase buffer that payload codecs read and write.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
