/*
 * Lets other code drive Iris's ByteBufferBuilderHolder through IrisHolderDuck. Every wasUsed call
 * first stores the holder in the static IrisHolderDuck.Last.holder. createTickController$wasUsed
 * forwards to the shadowed wasUsed, so it passes through that injection and also sets Last.holder.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.IrisHolderDuck;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.batchedentityrendering.impl.ByteBufferBuilderHolder",
        remap = false, priority = 2000)
public abstract class IrisBatchHolderMixin implements IrisHolderDuck {
    @Shadow(remap = false)
    public abstract void wasUsed();

    @Inject(method = "wasUsed", at = @At("HEAD"), require = 0)
    private void createTickController$recordHolder(CallbackInfo ci) {
        IrisHolderDuck.Last.holder = this;
    }

    @Override
    public void createTickController$wasUsed() {
        wasUsed();
    }
}
