package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.RemeshFilter;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** {@code ClientChunkCache.onLightUpdate}: a section {@link RemeshFilter} finds unchanged is not marked dirty. */
@Mixin(ClientChunkCache.class)
public abstract class RemeshLightDirtyMixin {

    @Inject(method = "onLightUpdate", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$clientLightDirty(LightLayer layer, SectionPos pos, CallbackInfo ci) {
        if (!RemeshFilter.allowClientLightDirty(pos.x(), pos.y(), pos.z())) {
            ci.cancel();
        }
    }
}
