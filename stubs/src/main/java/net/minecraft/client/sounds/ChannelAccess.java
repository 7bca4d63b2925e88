// Stand-in for Minecraft's ChannelAccess: the sound channel pool.
package net.minecraft.client.sounds;

public class ChannelAccess {
    public class ChannelHandle {
        /**
         * The channel is ignored here, while Minecraft's handle keeps it.
         */
        public ChannelHandle(com.mojang.blaze3d.audio.Channel channel) {
        }
    }
}
