/*
 * Places DrawMerge windows on the level's main buffer source by anchoring to renderLevel's
 * profiler section changes. It opens right after the switch to the entities section and again
 * after the switch to blockentities. It closes at the switch to destroyProgress and once more when
 * renderLevel returns. The order of those sections in renderLevel is what orders the windows.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.drawmerge.DrawMerge;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the entity and block-entity phases of {@code renderLevel} with {@link DrawMerge}
 * windows on the world buffer source. Opening the block-entity window closes the entity one.
 */
@Mixin(LevelRenderer.class)
public abstract class DrawMergeLevelRendererMixin {

    /**
     * Shadowed so the hooks reach the same RenderBuffers, and so the same bufferSource, that the
     * level renders into.
     */
    @Shadow @Final private RenderBuffers renderBuffers;

    /**
     * Matches the popPush call whose literal argument is entities. Shift AFTER opens the window
     * only once the profiler section has switched.
     */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE_STRING",
            target = "Lnet/minecraft/util/profiling/ProfilerFiller;popPush(Ljava/lang/String;)V", args = "ldc=entities",
            shift = At.Shift.AFTER), require = 0)
    private void createTickController$dmOpenEntities(CallbackInfo ci) {
        DrawMerge.open(renderBuffers.bufferSource(), DrawMerge.W_ENTITIES);
    }

    @Inject(method = "renderLevel", at = @At(value = "INVOKE_STRING",
            target = "Lnet/minecraft/util/profiling/ProfilerFiller;popPush(Ljava/lang/String;)V", args = "ldc=blockentities",
            shift = At.Shift.AFTER), require = 0)
    private void createTickController$dmOpenBlockEntities(CallbackInfo ci) {
        // No close is called between the two opens, so the handoff from the entity window depends
        // on DrawMerge.open.
        DrawMerge.open(renderBuffers.bufferSource(), DrawMerge.W_BLOCK_ENTITIES);
    }

    /**
     * Without a shift, the close runs just before the profiler enters destroyProgress, so that
     * phase's draws fall outside the block-entity window.
     */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE_STRING",
            target = "Lnet/minecraft/util/profiling/ProfilerFiller;popPush(Ljava/lang/String;)V", args = "ldc=destroyProgress"),
            require = 0)
    private void createTickController$dmCloseBlockEntities(CallbackInfo ci) {
        DrawMerge.close();
    }

    @Inject(method = "renderLevel", at = @At("RETURN"), require = 0)
    private void createTickController$dmCloseLevel(CallbackInfo ci) {
        // A phase marker that was not found never leaves a window open past the level.
        DrawMerge.close();
    }
}
