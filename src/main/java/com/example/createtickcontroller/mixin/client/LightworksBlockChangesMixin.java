package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;

import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mirrors the positions of Lightworks' block changes into a ring indexed by the change counter, so
 * {@code any} can answer from the ring instead of Lightworks' own walk. Once the counter moves in a way the
 * hooks cannot account for, the ring is marked broken and Lightworks answers again.
 */
@Pseudo
@Mixin(targets = "com.goldskinmc.lightworks.light.BlockChanges", remap = false)
public abstract class LightworksBlockChangesMixin {
    /**
     * Lightworks' change counter; each recorded change is expected to raise it by one.
     */
    @Shadow private static long count;

    /**
     * Ring size. The position for counter value c sits in slot c % 4096, so only the last 4096
     * changes are kept.
     */
    @Unique private static final int CREATETICKCONTROLLER$KEPT = 4096;
    @Unique private static final long[] createTickController$ring = new long[CREATETICKCONTROLLER$KEPT];
    // Counter value seen at the HEAD and at the RETURN of the last changed() call.
    @Unique private static long createTickController$before;
    @Unique private static long createTickController$after;
    /**
     * Only ever set to true in this class, so once the ring is broken, any stays with Lightworks.
     */
    @Unique private static boolean createTickController$broken;
    // Read once from the createtickcontroller.lightworks.changes system property; only an empty value enables it.
    @Unique private static Boolean createTickController$hooksOk;

    @Inject(method = "changed(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;)V",
            at = @At("HEAD"), require = 0)
    private static void createTickController$lwChangedHead(BlockGetter level, BlockPos pos, BlockState oldState,
            BlockState newState, CallbackInfo ci) {
        // The counter moved outside changed() since the last call, so the ring no longer matches it.
        if (count != createTickController$after) createTickController$broken = true;
        createTickController$before = count;
    }

    @Inject(method = "changed(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;)V",
            at = @At("RETURN"), require = 0)
    private static void createTickController$lwChangedReturn(BlockGetter level, BlockPos pos, BlockState oldState,
            BlockState newState, CallbackInfo ci) {
        long m = count;
        if (m == createTickController$before + 1L) {
            // Stored under the value before the increment, so counter 5000 goes to slot 904 and
            // any reads it back for that same bump.
            createTickController$ring[(int) (createTickController$before % CREATETICKCONTROLLER$KEPT)] = pos.asLong();
        } else if (m != createTickController$before) {
            // The counter advanced by more than one during this call.
            createTickController$broken = true;
        }
        // Kept so the next HEAD can tell whether the counter moved between calls.
        createTickController$after = m;
    }

    @Inject(method = "any(JLjava/util/function/LongPredicate;)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private static void createTickController$lwAny(long startLoop, LongPredicate posAcceptor,
            CallbackInfoReturnable<Boolean> cir) {
        if (!TickControllerClientConfig.lightworksChangeHistory || createTickController$broken) return;
        Boolean hooksOk = createTickController$hooksOk;
        if (hooksOk == null) {
            // An unset property yields null, which leaves the ring unused.
            createTickController$hooksOk = hooksOk = "".equals(System.getProperty("createtickcontroller.lightworks.changes"));
        }
        if (!hooksOk) return;
        long n = count;
        // Short spans stay with Lightworks; spans longer than the ring count as changed.
        if (n - startLoop <= 256L) return;
        // Older slots have been overwritten, so true is the conservative answer. Example: start
        // 1000 and count 6000 make a span of 5000.
        if (n - startLoop > CREATETICKCONTROLLER$KEPT) {
            cir.setReturnValue(true);
            return;
        }
        // Spans that reach this loop are 257 to 4096 long, so each slot read still holds the
        // change for that counter value.
        for (long bump = startLoop; bump < n; bump++) {
            if (posAcceptor.test(createTickController$ring[(int) (bump % CREATETICKCONTROLLER$KEPT)])) {
                cir.setReturnValue(true);
                return;
            }
        }
        // No position in the span was accepted.
        cir.setReturnValue(false);
    }
}
