// Stand-in for Minecraft's SoundInstance: a playing sound.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    net.minecraft.sounds.SoundSource getSource();
}
