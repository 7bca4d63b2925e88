/*
 * Runs a machine's GPU parts from Flywheel's tick. Each tick passes the config gate, the
 * render-range test and the skip hook, then asks the subclass for a key and calls pose only when
 * the key differs from the last posed one. onGpu and posedKey are the shared state; onGpu is
 * mirrored into the block entity's holder flag, which only tick raises and only fallBack and
 * _delete lower. tick, updateLight, collectCrumblingInstances and _delete are final and
 * synchronized on the visual, so subclasses hook in only through the abstract methods, and those
 * calls never overlap.
 */
package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visual.TickableVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleTickableVisual;

import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Base visual that draws a machine's partial models as Flywheel instances. While the parts are posed on the GPU the
 * holder's GPU-parts flag is set so the CPU render can leave them out; whenever this visual cannot draw them (config
 * off, out of range, hook not ready, key or pose failure) it falls back: the flag is cleared and the instances are
 * hidden.
 *
 * Subclasses provide the per-part key (built with {@link #mix}/{@link #finish}, or {@link #CPU} when the CPU render
 * must keep drawing), the pose and the instances.
 */
public abstract class GpuPartsVisual<T extends SmartBlockEntity> extends AbstractBlockEntityVisual<T>
        implements SimpleTickableVisual {

    /** Returned by {@link #key} when the CPU render must keep drawing the parts. */
    protected static final long CPU = Long.MIN_VALUE;
    /**
     * Equals Long.MIN_VALUE + 1, so it is distinct from CPU. After a fallback no key from finish
     * can match posedKey, and the next tick re-poses.
     */
    private static final long NONE = -0x7FFFFFFFFFFFFFFFL;

    /**
     * The block entity viewed as its holder; the cast throws ClassCastException for one that does
     * not implement GpuPartsHolder, which canAttach rules out.
     */
    protected final GpuPartsHolder holder;
    /**
     * Computed once at construction, then passed to the range test and the hook on every tick.
     */
    protected final boolean inSubLevel;
    private final GpuCpuSkipHook hook;
    /**
     * Mirrors the holder flag this visual last wrote; it decides whether fallBack has work to do
     * and whether crumbling instances are forwarded.
     */
    private boolean onGpu;
    /**
     * Starts as NONE so the first successful tick always calls pose.
     */
    private long posedKey = NONE;

    protected GpuPartsVisual(VisualizationContext ctx, T blockEntity, float partialTick, GpuCpuSkipHook hook) {
        super(ctx, blockEntity, partialTick);
        this.holder = (GpuPartsHolder) blockEntity;
        this.hook = hook;
        this.inSubLevel = FlwSable.isInSubLevel(level, pos);
    }

    /**
     * Only real, non-removed block entities of this client's level that carry the parts holder get a parts visual.
     */
    public static boolean canAttach(BlockEntity be) {
        // The level must be the client's current level; block entities of any other level get no
        // parts visual.
        return be instanceof SmartBlockEntity sbe && be instanceof GpuPartsHolder && !sbe.isVirtual()
                && !be.isRemoved() && be.getLevel() != null
                && be.getLevel() == Minecraft.getInstance().level;
    }

    /** Config gate, read per tick: the master switch and the partials switch are both required. */
    public static boolean enabled() {
        // The static config fields are read on every call, so turning either switch off hands the
        // parts back through fallBack on the next tick.
        return TickControllerClientConfig.flywheelItems && TickControllerClientConfig.flywheelPartials;
    }

    /** How far out the parts are drawn on the GPU; beyond it the CPU render takes them back. */
    protected int viewDistance() {
        // Passed to the range test on every tick; subclasses may override it.
        return 64;
    }

    /**
     * The part's identity for this frame. Built through {@link #mix}/{@link #finish}; return {@link #CPU} when the
     * part must be drawn by the CPU this frame.
     */
    protected abstract long key();

    /** Write the part's current pose; runs only when {@link #key} changed. Returns false when it could not. */
    protected abstract boolean pose();

    /** Park every part with a zero transform. */
    protected abstract void hideAll();

    /** Recompute every part's light. */
    protected abstract void relightAll();

    /** Hand every part's instance to the crumbling list. */
    protected abstract void collect(Consumer<Instance> consumer);

    /** Delete every part's instance. */
    protected abstract void deleteAll();

    /** Add one value into a hash accumulator. */
    protected static long mix(long hash, long value) {
        // Order-sensitive: mixing the same values in another order gives a different key.
        return hash ^ (value + 0x9E3779B97F4A7C15L + (hash << 6) + (hash >>> 2));
    }

    /** Keep a computed key clear of the two reserved values {@link #CPU} and {@link #NONE}. */
    protected static long finish(long hash) {
        // Moves a reserved value off by two. CPU becomes Long.MIN_VALUE + 2 and NONE becomes
        // Long.MIN_VALUE + 3, and neither of those is reserved.
        return hash == CPU || hash == NONE ? hash + 2L : hash;
    }

    @Override
    public final synchronized void tick(TickableVisual.Context ctx) {
        // A deleted visual ignores ticks, so the flag cleared by _delete is never raised again.
        if (deleted) {
            return;
        }
        if (!enabled()) {
            fallBack();
            return;
        }
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // With an uninitialized camera the range test is skipped, and the parts stay eligible for
        // the GPU.
        if (camera.isInitialized() && !FlwItemVisuals.inRenderRange(level, pos, camera.getPosition(),
                inSubLevel, viewDistance(), blockEntity.getClass())) {
            fallBack();
            return;
        }
        // A false answer from the hook keeps the parts on the CPU for this tick.
        if (!hook.ready(pos, inSubLevel)) {
            fallBack();
            return;
        }
        long key;
        try {
            // Only RuntimeException is caught here; subclasses turn checked throwables into CPU
            // themselves, as the fermenter does.
            key = key();
        } catch (RuntimeException e) {
            fallBack();
            return;
        }
        if (key == CPU) {
            fallBack();
            return;
        }
        // An unchanged key means the last pose still holds, so pose is skipped.
        if (onGpu && key == posedKey) {
            // Already posed for this key
            return;
        }
        boolean posed;
        try {
            posed = pose();
        } catch (RuntimeException e) {
            // A throwing pose is handled like one returning false.
            posed = false;
        }
        if (!posed) {
            fallBack();
            return;
        }
        // Recorded only after pose succeeded; a failed pose leaves NONE, so the next tick tries
        // again.
        posedKey = key;
        // The flag is raised only after the first successful pose, so the CPU render stops drawing
        // only once the instances hold a pose.
        if (!onGpu) {
            onGpu = true;
            holder.createTickController$setGpuParts(true);
        }
    }

    private void fallBack() {
        // Cleared even when already off the GPU, so the next accepted key always poses.
        posedKey = NONE;
        if (!onGpu) {
            return;
        }
        onGpu = false;
        // The CPU render takes the parts back before the instances are parked.
        holder.createTickController$setGpuParts(false);
        hideAll();
    }

    @Override
    public final synchronized void updateLight(float partialTick) {
        // Runs whether or not the parts are on the GPU; each subclass's relightAll decides which
        // instances exist to light.
        relightAll();
    }

    /** Forward the instances only while they draw the parts. */
    @Override
    public final synchronized void collectCrumblingInstances(Consumer<Instance> consumer) {
        if (onGpu) {
            collect(consumer);
        }
    }

    @Override
    protected final synchronized void _delete() {
        // Clears the flag unconditionally, so a deleted visual never leaves the CPU render
        // skipping the parts.
        onGpu = false;
        holder.createTickController$setGpuParts(false);
        // deleteAll runs after the flag is cleared, so the CPU render resumes before the instances
        // are removed.
        deleteAll();
    }

    /**
     * Null entries are skipped, so hideAll can run before a subclass has created its instances;
     * the zero transform parks the instance rather than deleting it.
     */
    protected static void hide(TransformedInstance instance) {
        if (instance != null) {
            instance.setZeroTransform().setChanged();
        }
    }
}
