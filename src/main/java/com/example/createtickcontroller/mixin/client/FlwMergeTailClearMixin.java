/*
 * Wraps the range clear of the mergeable-page bit set inside parallelUpdate. With the switch on,
 * it walks nextSetBit and clears only the bits already set in [fromIndex, toIndex), one at a time,
 * instead of clearing the full range.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.GlSubmitSwitches;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.engine_room.flywheel.backend.util.AtomicBitSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * 包装 {@code IndirectInstancer.parallelUpdate} 里的 {@code AtomicBitSet.clear(from, to)}：
 * 开关打开时只沿 {@code nextSetBit} 逐个清掉区间内已置位的位，而不是清整个区间。
 */
@Pseudo
@Mixin(targets = "dev.engine_room.flywheel.backend.engine.indirect.IndirectInstancer", remap = false)
public abstract class FlwMergeTailClearMixin {

    @WrapOperation(method = "parallelUpdate()V",
            at = @At(value = "INVOKE",
                    target = "Ldev/engine_room/flywheel/backend/util/AtomicBitSet;clear(II)V"),
            require = 0)
    private void ctc$tailClear(AtomicBitSet set, int fromIndex, int toIndex, Operation<Void> original) {
        // A negative fromIndex always goes to the original range clear.
        if (GlSubmitSwitches.flwMergeTailClear && fromIndex >= 0) {
            // Example: bits 3, 7 and 12 set with range [0, 10). The loop clears 3, then 7, then
            // stops at 12, because toIndex is exclusive. It also stops when nextSetBit returns -1.
            for (int bit = set.nextSetBit(fromIndex); bit >= 0 && bit < toIndex; bit = set.nextSetBit(bit + 1)) {
                set.clear(bit);
            }
        } else {
            original.call(set, fromIndex, toIndex);
        }
    }
}
