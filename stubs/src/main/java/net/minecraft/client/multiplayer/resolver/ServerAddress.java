// Stand-in for Minecraft's ServerAddress: a host and port.
package net.minecraft.client.multiplayer.resolver;

public class ServerAddress {
}
