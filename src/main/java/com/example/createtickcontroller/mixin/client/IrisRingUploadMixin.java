package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.IrisRingUpload;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BufferUploader.class)
public abstract class IrisRingUploadMixin {
    /** Inside a flush the ring upload may take over the draw; the original runs when it declines. */
    @Inject(method = "drawWithShader", at = @At("HEAD"), cancellable = true, require = 0)
    private static void createTickController$ringDraw(MeshData mesh, CallbackInfo ci) {
        // Outside a flush the original always draws.
        if (!IrisRingUpload.flushActive()) return;
        // A true result means the ring upload drew the mesh. On false the original draws it as
        // usual.
        if (IrisRingUpload.draw(mesh)) ci.cancel();
    }

    // Let the ring upload drop its state whenever BufferUploader invalidates.
    @Inject(method = "invalidate", at = @At("HEAD"), require = 0)
    private static void createTickController$ringInvalidate(CallbackInfo ci) {
        // At HEAD, so the ring upload drops its state before BufferUploader resets its own.
        IrisRingUpload.onInvalidate();
    }
}
