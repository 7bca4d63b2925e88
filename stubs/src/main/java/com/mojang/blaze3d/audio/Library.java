// Stand-in for Minecraft's Library: the OpenAL sound library.
package com.mojang.blaze3d.audio;

public class Library {
    /**
     * Always null here; Minecraft's gives null only when the pool is full.
     */
    public Channel acquireChannel(Pool pool) {
        return null;
    }

    public enum Pool {
        STATIC, STREAMING
    }
}
