// Stand-in for Minecraft's Channel: an OpenAL source.
package com.mojang.blaze3d.audio;

public class Channel {
}
