// Stand-in for Minecraft's ClientPacketListener: the client side of the play connection.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
