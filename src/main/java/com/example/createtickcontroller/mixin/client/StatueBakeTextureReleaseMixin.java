package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.StatueBakeAlpha;

import net.minecraft.client.renderer.texture.AbstractTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When a texture's GL id is released, drop its cache entry before the
 * id can be reused for a different image.
 */
@Mixin(AbstractTexture.class)
public abstract class StatueBakeTextureReleaseMixin {

    /**
     * HEAD runs while this texture still holds its id, so its entry goes before the id can be
     * handed out again.
     */
    @Inject(method = "releaseId", at = @At("HEAD"), require = 0)
    private void createTickController$bakeRelease(CallbackInfo ci) {
        StatueBakeAlpha.textureChanged((AbstractTexture) (Object) this);
    }
}
