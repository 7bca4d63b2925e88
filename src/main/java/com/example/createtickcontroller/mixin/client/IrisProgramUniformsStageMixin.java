package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.IrisUniformPush;
import com.google.common.collect.ImmutableList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * ProgramUniforms: records the program being updated, and flags a static write when
 * {@code updateStage} is passed a non-empty stage list other than the program's dynamic one.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.program.ProgramUniforms", remap = false)
public abstract class IrisProgramUniformsStageMixin {
    /**
     * Compared by reference below, not by contents.
     */
    @Shadow(remap = false) @Final private ImmutableList<?> dynamic;

    @Inject(method = "update", at = @At("HEAD"), require = 0)
    private void createTickController$updateHead(CallbackInfo ci) {
        // Record which program is updating; the updateStage hook below sets staticWrite if a
        //   non-dynamic stage writes during this update.
        IrisUniformPush.lastUpdated = this;
        // Reset at the start of every update, so the flag only describes this update's stages.
        IrisUniformPush.staticWrite = false;
    }

    @Inject(method = "updateStage", at = @At("HEAD"), require = 0)
    private void createTickController$stage(ImmutableList<?> stage, CallbackInfo ci) {
        // The program's own dynamic list (same instance), null, and an empty list never count as a
        // static write.
        if (stage == dynamic || stage == null || stage.isEmpty()) return;
        IrisUniformPush.staticWrite = true;
    }
}
