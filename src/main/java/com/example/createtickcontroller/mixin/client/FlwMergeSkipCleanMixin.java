/*
 * Replaces the mergeable-page bit set of each Flywheel indirect instancer with a
 * FlwMergeableBitSet, and lets parallelUpdate be skipped when that set reports a pass with nothing
 * to do. The constructor hook runs before any parallelUpdate, so every later pass sees the
 * replacement. If the field holds any other AtomicBitSet, the skip check falls through and the
 * original update runs.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FastPathSwitches;
import com.example.createtickcontroller.client.flw.FlwMergeableBitSet;

import dev.engine_room.flywheel.backend.util.AtomicBitSet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flywheel {@code backend.engine.indirect.IndirectInstancer}：每个实例创建时把 {@code mergeablePages}
 * 换成 {@link FlwMergeableBitSet}，开关打开且该位图报告本轮无事可做时跳过整个 {@code parallelUpdate}。
 */
@Pseudo
@Mixin(targets = "dev.engine_room.flywheel.backend.engine.indirect.IndirectInstancer", remap = false)
public abstract class FlwMergeSkipCleanMixin {

    @Shadow
    @Final
    @Mutable
    private AtomicBitSet mergeablePages;

    /**
     * 构造器 TAIL：原构造器已给 {@code mergeablePages} 赋值，这里立刻换掉。
     */
    @Inject(method = "<init>(Ldev/engine_room/flywheel/backend/engine/InstancerKey;Ldev/engine_room/flywheel/backend/engine/AbstractInstancer$Recreate;)V", at = @At("TAIL"), require = 0)
    private void ctc$installMergeableFlag(CallbackInfo ci) {
        this.mergeablePages = new FlwMergeableBitSet();
    }

    /**
     * {@code parallelUpdate()} 开头：{@link FlwMergeableBitSet#beginPass()} 返回 true 时取消本次调用。
     */
    @Inject(method = "parallelUpdate()V", at = @At("HEAD"), cancellable = true, require = 0)
    private void ctc$skipCleanMerge(CallbackInfo ci) {
        // The switch and the type are checked first, so beginPass, and any pass state it keeps, is
        // only touched when both hold.
        if (FastPathSwitches.flwMergeSkipClean
                && this.mergeablePages instanceof FlwMergeableBitSet s
                && s.beginPass()) {
            // Cancelling at HEAD skips the whole parallelUpdate body for this pass, not just the
            // merge.
            ci.cancel();
        }
    }
}
