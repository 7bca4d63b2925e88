/*
 * Memoizes ClientLevel.getSkyColor through SkyColorMemo: a head hook returns a stored colour when
 * SkyColorMemo has one for this level, position and partial tick, and a return hook hands every
 * computed result back to SkyColorMemo.put.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.SkyColorMemo;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class SkyColorMemoClientLevelMixin {

    @Inject(method = "getSkyColor", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$skyMemoGet(
            final Vec3 pos, final float partialTick, final CallbackInfoReturnable<Vec3> cir) {
        // A null memo means no stored value, so vanilla getSkyColor runs; on a hit the method
        // returns from this hook and the RETURN hook below is not reached.
        final Vec3 memo = SkyColorMemo.get(this, pos, partialTick);
        if (memo != null) cir.setReturnValue(memo);
    }

    @Inject(method = "getSkyColor", at = @At("RETURN"), require = 0)
    private void createTickController$skyMemoPut(
            final Vec3 pos, final float partialTick, final CallbackInfoReturnable<Vec3> cir) {
        SkyColorMemo.put(this, pos, partialTick, cir.getReturnValue());
    }
}
