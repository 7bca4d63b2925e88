package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.StatueBakeAlpha;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.HttpTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A downloaded skin texture that is uploaded again invalidates what was
 * baked from it.
 */
@Mixin(HttpTexture.class)
public abstract class StatueBakeHttpTextureMixin {

    /**
     * HEAD runs before the new pixels are uploaded, so anything baked from the previous image is
     * dropped first. A missing target is tolerated.
     */
    @Inject(method = "upload", at = @At("HEAD"), require = 0)
    private void createTickController$bakeUpload(CallbackInfo ci) {
        StatueBakeAlpha.textureChanged((AbstractTexture) (Object) this);
    }
}
