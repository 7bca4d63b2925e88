package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.util.DupeFixWalk;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Deferred stack walk for {@code BlockStateBase.canSurvive}, active only while
 * {@link DupeFixWalk#deferActive()} is true.
 *
 * <p>The original call runs with the thread's {@link DupeFixWalk.Frame} state
 * set to 1. If {@code DupeFixStackWalkMixin} answered
 * {@code isShipDisassembly} with {@code false} during that call, the state is
 * 2 afterwards: a {@code true} result is returned directly, a {@code false}
 * result (or an exception) is replaced by an actual {@link DupeFixWalk#walk()}.
 * The previous state is always restored.</p>
 *
 * <p>{@code require=0}: a signature change skips the wrapper.</p>
 */
@Mixin(value = BlockBehaviour.BlockStateBase.class, remap = false)
public abstract class DupeFixCanSurviveDeferMixin {

    /**
     * Each nested canSurvive saves and resets the state. A deferral is therefore handled by the
     * innermost active call, and the restore hides it from outer calls.
     */
    @WrapMethod(method = "canSurvive", require = 0)
    private boolean createTickController$deferDupeCheck(
            LevelReader level,
            BlockPos pos,
            Operation<Boolean> original) {

        if (!DupeFixWalk.deferActive()) {
            return original.call(level, pos);
        }

        DupeFixWalk.Frame f = DupeFixWalk.frame();
        int saved = f.state;
        // State 1 tells DupeFixStackWalkMixin to answer false and record the deferral instead of
        // walking.
        f.state = 1; // pending: the walk may be deferred during this call

        boolean result;
        try {
            result = original.call(level, pos);
        } catch (Throwable t) {
            // Restore the state; if the walk was deferred, run it now.
            int after = f.state;
            f.state = saved;
            // If a deferred walk returns true, the exception is dropped and true is returned.
            // Otherwise the exception is rethrown.
            if (after == 2) {
                DupeFixWalk.DEFERRED_WALKED.inc();
                if (DupeFixWalk.walk()) return true;
            }
            throw t;
        }

        int after = f.state;
        f.state = saved;

        // A state still at 1 means isShipDisassembly was not reached during this call, or its hook
        // did not defer.
        if (after != 2) {
            // Nothing was deferred; the result stands.
            return result;
        }

        // The walk was deferred during this call.
        if (result) {
            DupeFixWalk.DEFERRED_SKIPPED.inc();
            return true;
        }
        DupeFixWalk.DEFERRED_WALKED.inc();
        // A false result may come from the deferred false answer, so the actual walk decides.
        return DupeFixWalk.walk();
    }
}
