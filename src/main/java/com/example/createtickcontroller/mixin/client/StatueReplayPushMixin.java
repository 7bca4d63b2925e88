package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.StatueReplay;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.vertex.BufferBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Tell the active statue replay recorder about each {@code beginVertex};
 * the returned pointer is passed through unchanged.
 */
@Mixin(BufferBuilder.class)
public abstract class StatueReplayPushMixin {

    /**
     * Used only to observe beginVertex after it has run. The pointer must come back unchanged, or
     * vertex writes land somewhere else.
     */
    @ModifyReturnValue(method = "beginVertex", at = @At("RETURN"), require = 0)
    private long createTickController$replayBeginVertex(long cursor) {
        // When nothing is recording, the hook costs one field read.
        if (StatueReplay.recorder != null) {
            StatueReplay.onBeginVertex(this);
        }
        return cursor;
    }
}
