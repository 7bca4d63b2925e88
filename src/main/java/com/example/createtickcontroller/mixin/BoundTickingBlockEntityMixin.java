package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.client.ClientTickGate;
import com.example.createtickcontroller.profiler.TickProfiler;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps {@code LevelChunk.BoundTickingBlockEntity.tick()}, which every ticking
 * block entity goes through.
 *
 * <ul>
 *   <li><b>Client gate</b> — on the client, {@link ClientTickGate#shouldSkip}
 *       may cancel the tick.</li>
 *   <li><b>Server throttle</b> — when {@link TickControllerManager#isExternalThrottleActive()}
 *       is set and the fast path is not taken, block entities whose class is
 *       externally throttled (except {@link SmartBlockEntity}s) tick only when
 *       {@link TickControllerManager#shouldTickType} allows it.</li>
 *   <li><b>Profiling</b> — only while {@link TickProfiler#active}, each tick is
 *       timed with {@code System.nanoTime()}. The counters are reset and the
 *       block entity re-registers whenever {@link TickProfiler#epoch} changes.</li>
 * </ul>
 */
@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity")
public abstract class BoundTickingBlockEntityMixin implements TickProfiler.Ticker {

    /**
     * The block entity this ticker drives. Every gate and every profiling counter below is about
     * this one instance.
     */
    @Shadow @Final private BlockEntity blockEntity;

    /**
     * A value of 0 means this call was not timed, and postTick skips the sample. It is cleared at
     * HEAD, so a cancelled tick or a tick taken while profiling is off never reuses an older
     * timestamp.
     */
    @Unique private long createTickController$start;
    @Unique private int  createTickController$epoch;
    @Unique private int  createTickController$ticks;
    @Unique private int  createTickController$mainTicks;
    @Unique private long createTickController$nanos;
    @Unique private long createTickController$mainNanos;

    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true)
    private void createTickController$preTick(CallbackInfo ci) {
        // Reset on every tick, not just when skipping, so the RETURN injection
        // can never pick up a timestamp from an earlier call
        createTickController$start = 0L;
        Level levelHead = blockEntity.getLevel();
        // The client gate is checked first, so a tick it cancels never reaches the server
        // throttle. A block entity with no level passes this gate.
        if (levelHead != null && levelHead.isClientSide() && ClientTickGate.shouldSkip(blockEntity)) {
            ci.cancel();
            return;
        }
        // Server-side throttle for externally throttled block entity classes;
        // SmartBlockEntity is never gated here.
        if (TickControllerManager.isExternalThrottleActive()
                && !TickControllerManager.gateFastPath()) {
            // The throttle applies only when no fast path is taken, and never to SmartBlockEntity
            // or to classes that are not externally throttled.
            BlockEntity gateBe = blockEntity;
            if (!(gateBe instanceof SmartBlockEntity)
                    && TickControllerManager.isExternalThrottled(gateBe.getClass())) {
                Level gateLevel = gateBe.getLevel();
                // Only server levels are throttled. A null level always ticks.
                if (gateLevel != null && !gateLevel.isClientSide()) {
                    // The position is packed into one long. shouldTickType keys on this long, the
                    // class's simple name and the level.
                    long skipPos = gateBe.getBlockPos().asLong();
                    if (!TickControllerManager.shouldTickType(
                            gateBe.getClass().getSimpleName(), gateLevel, skipPos)) {
                        ci.cancel();
                        return;
                    }
                }
            }
        }
        if (TickProfiler.active) {
            createTickController$start = System.nanoTime();
        }
    }

    @Inject(method = "tick()V", at = @At("RETURN"))
    private void createTickController$postTick(CallbackInfo ci) {
        long t0 = createTickController$start;
        // Skips untimed calls. It also drops the sample if profiling was switched off during the
        // tick.
        if (t0 == 0L || !TickProfiler.active) return;
        long dt = System.nanoTime() - t0;

        int current = TickProfiler.epoch;
        // The first timed tick after an epoch change zeroes every counter before adding dt. The
        // counts therefore never mix two epochs, and registration happens once per epoch.
        if (createTickController$epoch != current) {
            createTickController$epoch = current;
            createTickController$ticks = 0;
            createTickController$mainTicks = 0;
            createTickController$nanos = 0L;
            createTickController$mainNanos = 0L;
            // a fresh collector: start a new epoch for this BE.
            TickProfiler.register(this, blockEntity, current);
        }
        createTickController$nanos += dt;
        createTickController$ticks++;
        // The main counters are a subset of the totals, so mainTicks <= ticks and mainNanos <=
        // nanos.
        if (TickProfiler.onServerThread()) {
            createTickController$mainNanos += dt;
            createTickController$mainTicks++;
        }
    }

    /**
     * These values describe the current epoch only while ctc$profEpoch() equals
     * TickProfiler.epoch.
     */
    @Override public BlockEntity ctc$profBlockEntity() { return blockEntity; }
    @Override public int  ctc$profEpoch()      { return createTickController$epoch; }
    @Override public long ctc$profNanos()      { return createTickController$nanos; }
    @Override public int  ctc$profTicks()      { return createTickController$ticks; }
    @Override public long ctc$profMainNanos()  { return createTickController$mainNanos; }
    @Override public int  ctc$profMainTicks()  { return createTickController$mainTicks; }
}
