// Stand-in for Minecraft's SoundEngine: the sound system.
package net.minecraft.client.sounds;

public class SoundEngine {
}
