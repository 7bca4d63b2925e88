/*
 * Throttles Flywheel dynamic-visual beginFrame calls frame by frame. The supplier built by
 * wrapSupplier advances a per-storage frame counter on each contextual get, builds a Frame from
 * the client config and the camera, and publishes it in the State's volatile field. wrapAction
 * then reads that field for each visual and either hands the frame to a Forwarding visual, asks a
 * DynamicVisualThrottleDuck gate, or runs the original action. A null frame means the frame runs
 * at full rate. isEligible picks the visuals that take part, and phaseOf staggers them by block
 * position.
 */
package com.example.createtickcontroller.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.task.functional.ConsumerWithContext;
import dev.engine_room.flywheel.lib.task.functional.SupplierWithContext;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DynamicVisualThrottle {
    public static final String BLOCK_ENTITY_STORAGE =
        "dev.engine_room.flywheel.impl.visualization.storage.BlockEntityStorage";

    /**
     * Visual classes whose names start with this prefix count as this mod's own, and isEligible
     * excludes them.
     */
    private static final String OWN_PREFIX = "com.example.createtickcontroller.";

    /**
     * Runs the prefix test once per visual class, so isEligible does not repeat the string
     * comparison on every call.
     */
    private static final ClassValue<Boolean> OWN_VISUAL = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return type.getName().startsWith(OWN_PREFIX);
        }
    };

    private DynamicVisualThrottle() {
    }

    /**
     * Immutable data for one frame, shared by every visual processed in that frame: the frame
     * number, the far-frame divisor, the camera position and the squared full-rate distance.
     */
    public static final class Frame {
        public final long index;
        public final int divisor;
        public final double camX;
        public final double camY;
        public final double camZ;
        public final double fullRateDistanceSq;

        Frame(long index, int divisor, double camX, double camY, double camZ,
              double fullRateDistanceSq) {
            this.index = index;
            this.divisor = divisor;
            this.camX = camX;
            this.camY = camY;
            this.camZ = camZ;
            this.fullRateDistanceSq = fullRateDistanceSq;
        }

        /**
         * True on one frame out of every divisor, offset by the phase so that visuals take their
         * turns on different frames. With divisor 4 and phase 3, frames 1, 5 and 9 qualify, since
         * 4, 8 and 12 are multiples of 4.
         */
        public boolean farTurn(int phase) {
            return (this.index + phase) % this.divisor == 0L;
        }
    }

    /** Per-{@code BlockEntityStorage} frame counter and the current frame snapshot. */
    public static final class State {
        /**
         * Advanced only by FrameSupplier and starts at 0, so the first snapshot gets index 1.
         */
        private long frameIndex;

        /**
         * Volatile, so the thread running wrapAction's lambda sees the frame the supplier
         * published.
         */
        private volatile Frame frame;
    }

    /** Visuals that handle a throttled frame themselves. */
    public interface Forwarding {
        void ctc$beginFrameThrottled(DynamicVisual.Context ctx, Frame frame);
    }

    static Frame snapshot(long frameIndex, DynamicVisual.Context ctx) {
        // Null means full rate. A divisor of 1 would make every frame a far turn, and values below
        // 1 are treated the same way, which also keeps farTurn from dividing by zero.
        if (!TickControllerClientConfig.dynamicVisualThrottle) return null;
        int divisor = TickControllerClientConfig.dynamicVisualFarDivisor;
        if (divisor <= 1) return null;
        // Negative distances clamp to 0. The cast to double happens before the multiply, so large
        // settings square without int overflow: 64 gives 4096.0.
        int full = Math.max(0, TickControllerClientConfig.dynamicVisualFullRateDistance);
        Vec3 cam = ctx.camera().getPosition();
        return new Frame(frameIndex, divisor, cam.x, cam.y, cam.z, (double) full * full);
    }

    public static boolean isEligible(Object visual, VisualizationContext ctx, Level level) {
        // A visual qualifies only when it is a SimpleDynamicVisual, is not inside a
        // VisualEmbedding, lives in a ClientLevel, and its class is not one of this mod's own.
        if (!(visual instanceof SimpleDynamicVisual)) return false;
        if (ctx instanceof VisualEmbedding) return false;
        if (!(level instanceof ClientLevel)) return false;
        return !OWN_VISUAL.get(visual.getClass());
    }

    public static int phaseOf(BlockPos pos) {
        // Mixes the packed position into a non-negative per-block phase.
        long h = pos.asLong() * -7046029254386353131L;
        // The shift keeps only the top 31 bits, so the result lies between 0 and 2^31-1 and the
        // cast never yields a negative int.
        h ^= h >>> 29;
        return (int) (h >>> 33);
    }

    public static SupplierWithContext.Ignored<DynamicVisual.Context, List<SimpleDynamicVisual>> wrapSupplier(
        State state, SupplierWithContext.Ignored<DynamicVisual.Context, List<SimpleDynamicVisual>> original) {
        return new FrameSupplier(state, original);
    }

    /**
     * Forwards one visual's {@code beginFrame} for the current frame: full
     * rate when throttling is off, through {@link Forwarding} when the visual
     * implements it, otherwise gated by {@link DynamicVisualThrottleDuck}.
     */
    public static void forwardFrame(SimpleDynamicVisual visual, DynamicVisual.Context ctx, Frame frame) {
        if (frame == null) {
            visual.beginFrame(ctx);
        } else if (visual instanceof Forwarding forwarding) {
            forwarding.ctc$beginFrameThrottled(ctx, frame);
        } else if (!(visual instanceof DynamicVisualThrottleDuck duck) || duck.ctc$shouldBeginFrame(frame)) {
            visual.beginFrame(ctx);
        }
    }

    /**
     * Wraps the per-visual update-frame action so each visual is forwarded,
     * skipped or run as the current frame snapshot decides.
     */
    public static ConsumerWithContext<SimpleDynamicVisual, DynamicVisual.Context> wrapAction(
        State state, ConsumerWithContext<SimpleDynamicVisual, DynamicVisual.Context> original) {
        return (visual, ctx) -> {
            // Reads the volatile field once, so every check below uses the same snapshot.
            Frame frame = state.frame;
            if (frame != null && visual instanceof Forwarding forwarding) {
                forwarding.ctc$beginFrameThrottled(ctx, frame);
            } else if (frame == null
                    || !(visual instanceof DynamicVisualThrottleDuck duck)
                    || duck.ctc$shouldBeginFrame(frame)) {
                // Unlike forwardFrame, the pass-through case calls the wrapped action rather than
                // beginFrame directly.
                original.accept(visual, ctx);
            }
        };
    }

    private static final class FrameSupplier implements SupplierWithContext.Ignored<DynamicVisual.Context, List<SimpleDynamicVisual>> {
        private final State state;
        private final SupplierWithContext.Ignored<DynamicVisual.Context, List<SimpleDynamicVisual>> original;

        FrameSupplier(State state,
                      SupplierWithContext.Ignored<DynamicVisual.Context, List<SimpleDynamicVisual>> original) {
            this.state = state;
            this.original = original;
        }

        @Override
        public List<SimpleDynamicVisual> get() {
            // The context-free call only delegates. It neither advances the counter nor publishes
            // a frame.
            return this.original.get();
        }

        @Override
        public List<SimpleDynamicVisual> get(DynamicVisual.Context ctx) {
            Frame frame;
            try {
                // Pre-increment, so each contextual get uses a new frame index, even when snapshot
                // returns null.
                frame = snapshot(++this.state.frameIndex, ctx);
            } catch (RuntimeException ignored) {
                frame = null;
            }
            // Published before the list is returned and replaces any previous frame, including
            // with null.
            this.state.frame = frame;
            return this.original.get();
        }
    }
}
