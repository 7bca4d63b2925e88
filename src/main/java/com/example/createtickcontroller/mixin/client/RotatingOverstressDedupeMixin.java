/*
 * Wraps the applyOverstressEffect call inside SingleAxisRotatingVisual.tick so that the coloring
 * step is skipped when RotatingOverstressDedupe reports its inputs unchanged.
 * FastPathSwitches.rotatingOverstressDedupe and RotatingOverstressDedupe.eligible are checked
 * first. If either fails, the original call runs as normal with no dedupe bookkeeping.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FastPathSwitches;
import com.example.createtickcontroller.client.flw.RotatingOverstressDedupe;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.RotatingInstance;
import com.simibubi.create.content.kinetics.base.SingleAxisRotatingVisual;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * 对 {@code SingleAxisRotatingVisual} 及其子类在 overstress 上色那一步做“值未变则整段跳过”。
 *
 * <p>wrap {@code tick(Context)} 中的 {@code applyOverstressEffect} 调用：开关打开、visual 类型合格且
 * {@link RotatingOverstressDedupe#unchanged} 判定结果未变时跳过本次调用，否则照常执行。
 */
@Mixin(value = SingleAxisRotatingVisual.class, remap = false)
public abstract class RotatingOverstressDedupeMixin {

    /**
     * require = 0 lets the mixin load without error when the call site is not found, in which case
     * tick runs unwrapped.
     */
    @WrapOperation(method = "tick(Ldev/engine_room/flywheel/api/visual/TickableVisual$Context;)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/content/kinetics/base/SingleAxisRotatingVisual;applyOverstressEffect("
                            + "Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;"
                            + "[Lcom/simibubi/create/content/kinetics/base/RotatingInstance;)V"),
            require = 0
    )
    private void ctc$dedupeOverstress(KineticBlockEntity be, RotatingInstance[] parts,
                                      Operation<Void> original) {
        // getClass() gives the runtime class of the visual, so each subclass is judged on its own
        // by eligible rather than all passing as SingleAxisRotatingVisual.
        if (!FastPathSwitches.rotatingOverstressDedupe || !RotatingOverstressDedupe.eligible(getClass())) {
            original.call(be, parts);
            return;
        }
        if (RotatingOverstressDedupe.unchanged(be, parts)) return;
        original.call(be, parts);
    }
}
