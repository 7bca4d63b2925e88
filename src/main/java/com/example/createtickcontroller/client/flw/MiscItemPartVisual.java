/*
 * Draws the items that a machine block entity holds or processes as GPU instances, and hands them
 * back to the CPU renderer whenever it cannot. Each beginFrame passes a chain of gates (enabled,
 * render range, frustum, change detection) and then asks the subclass to gather its wanted stacks
 * through want. syncSlots matches those wants to reused slots, the per-slot loop creates or trims
 * instances, and pose runs only when something changed. update and updateLight only set atomic
 * flags, which the next beginFrame consumes. The holder flag tells the CPU renderer to skip these
 * items while instances are live; fallBack clears it and deletes the instances but keeps the cache
 * entries.
 */
package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.SectionTrackedVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Base GPU-instanced item visual shared by the mechanical components.
 *
 * <p>Each frame the subclass {@link #gather registers} what it wants to draw (stack +
 * context + copies per slot) and {@link #pose poses} the instances; this class does the shared
 * work: enable check, render range cull, frustum cull, model resolving through
 * {@link ItemMeshCache}, instance lifetime, the CPU-skip protocol (holder flag + skip hook
 * readiness), and the change detection that decides whether a full pass runs this frame.
 */
public abstract class MiscItemPartVisual<T extends SmartBlockEntity> extends AbstractBlockEntityVisual<T>
        implements SimpleDynamicVisual {

    /** {@link #gather} answers. */
    protected static final int CPU = -1;   // cannot draw this way - keep the vanilla CPU renderer
    /**
     * Any gather result other than CPU or MOVED is treated as STATIC.
     */
    protected static final int STATIC = 0; // pose only when something changed
    /**
     * beginFrame compares the gather result only against CPU and MOVED, so these three values are
     * the whole protocol.
     */
    protected static final int MOVED = 1;  // re-pose this frame - a part is animating

    // sqrt(3)/2: half the diagonal of a unit block.
    protected static final float BLOCK_RADIUS = 0.86602540378f;

    /**
     * This is the block entity seen as its holder interface. beginFrame sets its flag only after
     * the instances are synced and posed, and fallBack clears it.
     */
    private final MiscGpuItemsHolder holder;

    // Data version source; null when the block entity does not provide one.
    private final FlwGpuFiltersHolder data;
    /**
     * The skip hook supplied by the subclass. The GPU path is taken only when the hook reports
     * live (nothing wanted) or ready for this position and camera.
     */
    private final FlwCpuSkipHook hook;

    // Whether the block entity sits in a sub-level.
    protected final boolean inSubLevel;

    /**
     * Slots are reused across frames. The first wantCount entries are the ones wanted this frame,
     * and syncSlots trims the rest.
     */
    private final List<Slot> slots = new ArrayList<>(2);
    /**
     * Counts the slots filled by want during the current gather. It is reset to 0 before each
     * gather, and syncSlots removes every slot at an index of wantCount or higher.
     */
    private int wantCount;

    // Set from update/updateLight, consumed by the next beginFrame.
    private final AtomicBoolean lightDirty = new AtomicBoolean();
    /**
     * Either flag being set blocks the settled skip in beginFrame, so an update or light change
     * always forces a full pass.
     */
    private final AtomicBoolean dirty = new AtomicBoolean();
    /**
     * False at construction and after fallBack, which forces pose on the next full pass even when
     * no slot changed.
     */
    private boolean posed;
    // True once the next beginFrame may skip the whole pass while nothing changes.
    private boolean settled;
    /**
     * Reset to false before every gather, and set back to true only by a call to frameDependent()
     * during that gather.
     */
    private boolean frameDependent;
    /**
     * When set, a settled skip also needs the camera at exactly the recorded x, y and z (compared
     * with ==) and the part outside a sub-level.
     */
    private boolean followsCamera;
    // Client tick, data version and camera position seen by the last full pass.
    private int seenTick;
    /**
     * A part without a data source records version 0, but the skip test also requires data !=
     * null, so that value never lets it skip.
     */
    private int seenVersion;
    /**
     * NaN never compares equal, so a camera-following part cannot settle until it has recorded one
     * real camera position.
     */
    private double camX = Double.NaN, camY, camZ;

    /**
     * A scratch pose stack for subclasses, allocated once per visual rather than once per frame.
     */
    protected final PoseStack ms = new PoseStack();

    protected MiscItemPartVisual(VisualizationContext visualizationContext, T blockEntity, float partialTick, FlwCpuSkipHook hook) {
        super(visualizationContext, blockEntity, partialTick);
        // The block entity must implement MiscGpuItemsHolder, or construction fails with
        // ClassCastException.
        this.holder = (MiscGpuItemsHolder) blockEntity;
        // A block entity that does not implement FlwGpuFiltersHolder gets null here.
        this.data = blockEntity instanceof FlwGpuFiltersHolder f ? f : null;
        this.hook = hook;
        // Computed once. A sub-level part skips the frustum test, and a camera-following one never
        // takes the settled skip.
        this.inSubLevel = FlwSable.isInSubLevel(level, pos);
    }

    // ---- subclass contract -------------------------------------------------

    /** Config toggle for this component (default: both fast-path flags). */
    protected boolean enabled() {
        // Both switches must be on. Turning either off makes every following beginFrame call
        // fallBack.
        return TickControllerClientConfig.flywheelItems
                && TickControllerClientConfig.flywheelItemsMisc;
    }

    /** Frustum cull against the block position. */
    protected boolean frustumCull() {
        return true;
    }

    /** Radius of the frustum cull sphere around the block centre. */
    protected float cullRadius() {
        // The sphere is centred on the block centre (visualPos plus 0.5 on each axis), so a part
        // drawing items outside the block can return a larger radius.
        return BLOCK_RADIUS;
    }

    /** Per-frame view distance cull. */
    protected int viewDistance() {
        // Passed to FlwItemVisuals.inRenderRange together with the block entity class, which
        // decides how the value is applied.
        return 64;
    }

    /**
     * Whether the pose depends on the client tick. When false, a new tick alone does not
     * trigger a new pass.
     */
    protected boolean tickDriven() {
        // Returning false lets a settled part keep skipping across ticks, as long as the version,
        // the camera and both flags stay unchanged.
        return true;
    }

    /** Marks the current gather frame-dependent: the result never settles. */
    protected final void frameDependent() {
        // Must be called again on every gather to stay in effect, since beginFrame resets the flag
        // before each one.
        frameDependent = true;
    }

    /**
     * Marks the current gather camera-dependent: a settled part runs again when the camera
     * moves, and never skips in a sub-level.
     */
    protected final void followsCamera() {
        followsCamera = true;
    }

    /**
     * Register each wanted slot's stack + context through {@code want(...)} and report the pose
     * mode.
     */
    protected abstract int gather(DynamicVisual.Context ctx);

    /** Set the transform of every acquired instance. */
    protected abstract void pose(DynamicVisual.Context ctx);

    /** Light position for a slot; defaults to the block position. */
    protected BlockPos lightPos(int slot) {
        // Used both for newly created instances and for relighting existing ones during a light
        // sweep.
        return this.pos;
    }

    /** Adds further sections the instances may sample light from. */
    protected void addLightSections(LongSet sets) {
    }

    // ---- gather API --------------------------------------------------------

    /** Record one drawn item for this frame (called from {@link #gather}). */
    protected final void want(ItemStack stack, ItemDisplayContext context, int copies) {
        Slot slot;
        // An existing slot is refilled so that its acquired entry and instances can be compared
        // and kept.
        if (wantCount < slots.size()) {
            slot = slots.get(wantCount);
        } else {
            slot = new Slot();
            slots.add(slot);
        }
        slot.wantStack = stack;
        slot.wantContext = context;
        // A copy count below 1 is raised to 1. For example, 0 or -3 draws one copy.
        slot.wantCopies = Math.max(1, copies);
        // wantCount is also the index of the next slot to fill. For example, a third want call
        // writes slot 2, and appends a new Slot only if the list holds just two.
        wantCount++;
    }

    /**
     * Meaningful only after gather has called want. Between passes it still holds the count of the
     * last pass.
     */
    protected final int slotCount() {
        return wantCount;
    }

    /**
     * Read this in pose. Before syncSlots runs in the current pass, a slot may still hold the
     * previous pass's entry, or none at all.
     */
    protected final ItemMeshCache.Entry entry(int index) {
        return slots.get(index).entry;
    }

    /**
     * After the per-slot loop in beginFrame, the size of this list equals that slot's wanted
     * copies.
     */
    protected final List<TransformedInstance> instances(int index) {
        return slots.get(index).instances;
    }

    // ---- lifecycle ---------------------------------------------------------

    @Override
    public void beginFrame(DynamicVisual.Context ctx) {
        // A disabled component falls back on every frame. Once the instances are deleted and the
        // flag is clear, repeating fallBack changes nothing.
        if (!enabled()) {
            fallBack();
            return;
        }
        var camera = ctx.camera().getPosition();
        if (!FlwItemVisuals.inRenderRange(level, pos, camera, inSubLevel,
                viewDistance(), blockEntity.getClass())) {
            // Beyond render range: hand the items back to the CPU renderer.
            fallBack();
            return;
        }
        // Outside the frustum: keep the current instances and skip this frame.
        if (frustumCull() && !inSubLevel && !ctx.frustum().testSphere(visualPos.getX() + 0.5f,
                visualPos.getY() + 0.5f, visualPos.getZ() + 0.5f, cullRadius())) {
            // Culled frames leave the instances, the flags and the seen state untouched.
            return;
        }
        // Both values feed the skip test below. They are stored as seenTick and seenVersion only
        // at the end of a completed full pass.
        int tick = FlwItemVisuals.clientTicks();
        int version = data != null ? data.createTickController$dataVersion() : 0;
        // Nothing changed since the last full pass.
        if (settled && data != null && (tick == seenTick || !tickDriven()) && version == seenVersion
                && (!followsCamera || !inSubLevel && camera.x == camX && camera.y == camY && camera.z == camZ)
                && !dirty.get() && !lightDirty.get()) {
            // A part without a data version source never skips, so it runs a full pass on every
            // frame.
            return;
        }
        // This is cleared before gather, so an update that arrives during this pass marks the next
        // frame.
        dirty.set(false);
        // Cleared here so that a pass ending in fallBack or an exception leaves the next frame to
        // run in full.
        settled = false;
        int mode;
        // A RuntimeException thrown by a subclass's gather is contained by falling back to the CPU
        // renderer.
        try {
            // These are per-pass results that gather sets again. The previous values must not leak
            // into this pass.
            wantCount = 0;
            frameDependent = false;
            followsCamera = false;
            mode = gather(ctx);
        } catch (RuntimeException ex) {
            fallBack();
            return;
        }
        // A CPU answer leaves the wants recorded this pass unsynced. The slots and their entries
        // stay until a later full pass trims them.
        if (mode == CPU) {
            fallBack();
            return;
        }
        // With nothing wanted, the hook only needs to be live. Otherwise it must be ready for this
        // position and camera.
        if (wantCount == 0 ? !hook.isLive() : !hook.ready(pos, ctx.camera().getPosition(), inSubLevel)) {
            // Hook not ready -> vanilla.
            fallBack();
            return;
        }
        boolean changed;
        try {
            // changed is true when a slot was trimmed or its cache entry was reacquired, and it
            // later forces pose.
            changed = syncSlots();
        } catch (RuntimeException ex) {
            fallBack();
            return;
        }
        // Every wanted model must be built before any instance is drawn.
        for (int i = 0; i < wantCount; i++) {
            // All models are checked before any instance is created, so a partly built set is
            // never drawn.
            if (slots.get(i).entry.model() == null) {
                fallBack(); // model still building - CPU renders meanwhile
                return;
            }
        }
        // The light flag is consumed once, before the per-slot loop, so every slot relights its
        // instances in this same pass.
        boolean lightSweep = lightDirty.getAndSet(false);
        for (int i = 0; i < wantCount; i++) {
            Slot slot = slots.get(i);
            Model model = slot.entry.model();
            if (model == null) {
                fallBack(); // model still building - CPU renders meanwhile
                return;
            }
            // A new model means the old instances belong to a different instancer, so they are
            // deleted and recreated.
            if (slot.model != model) {
                slot.deleteInstances();
                slot.model = model;
                changed = true;
            }
            List<TransformedInstance> instances = slot.instances;
            // For example, wantCopies 3 with 5 instances deletes the last two. With 1 instance,
            // that one is relit on a light sweep and two new ones are created.
            if (instances.size() != slot.wantCopies) {
                changed = true;
                while (instances.size() > slot.wantCopies) {
                    instances.remove(instances.size() - 1).delete();
                }
                BlockPos lightAt = lightPos(i);
                // Only the surviving instances are relit here. New instances get their light when
                // they are created below.
                if (lightSweep) {
                    for (TransformedInstance existing : instances)
                        relight(lightAt, existing);
                }
                while (instances.size() < slot.wantCopies) {
                    // The instance comes from the context's instancer for the TRANSFORMED type and
                    // this model, and the slot owns it until deleteInstances.
                    TransformedInstance instance = instancerProvider().instancer(InstanceTypes.TRANSFORMED, model)
                            .createInstance();
                    relight(lightAt, instance);
                    instances.add(instance);
                }
            } else if (lightSweep) {
                BlockPos lightAt = lightPos(i);
                for (TransformedInstance existing : instances)
                    relight(lightAt, existing);
            }
        }
        // Posing happens on a change, on an animating frame, or on the first pass after a fallBack
        // reset posed.
        if (changed || mode == MOVED || !posed) {
            // pose runs before setChanged, so the transforms it writes are the ones flagged for
            // upload.
            pose(ctx);
            for (int i = 0; i < wantCount; i++) {
                for (TransformedInstance instance : slots.get(i).instances) {
                    // Every instance is marked changed, not only new ones, because pose may have
                    // moved any of them.
                    instance.setChanged();
                }
            }
            posed = true;
        }
        // Tell the CPU renderer to skip the items now drawn here.
        if (!holder.createTickController$miscGpuItems()) {
            // The holder flag is written only when it actually changes.
            holder.createTickController$setMiscGpuItems(true);
        }
        // A frame-dependent gather never settles, so it runs a full pass on every frame.
        settled = !frameDependent;
        // The next frame's skip test compares against these values. A culled frame or a
        // fallen-back pass never updates them.
        seenTick = tick;
        seenVersion = version;
        camX = camera.x;
        camY = camera.y;
        camZ = camera.z;
    }

    /**
     * Reconciles the reused slots with this pass's wants and reports whether any slot was removed
     * or reacquired. Changes to the instance count or the model are handled afterwards in
     * beginFrame.
     */
    private boolean syncSlots() {
        var changed = false;
        // Slots beyond this frame's count give their cache entries back.
        while (slots.size() > wantCount) {
            Slot slot = slots.remove(slots.size() - 1);
            slot.deleteInstances();
            // Each acquire is paired with a release: here for trimmed slots, below for replaced
            // entries, and in _delete for all of them.
            ItemMeshCache.release(slot.entry);
            changed = true;
        }
        for (int i = 0; i < wantCount; i++) {
            Slot slot = slots.get(i);
            var want = slot.wantStack;
            // The wanted stack is dropped after use, so the slot does not hold on to it between
            // passes.
            slot.wantStack = null;
            // The entry is reacquired when it is missing, dead, or for another context or stack.
            // Contexts are compared by reference.
            if (slot.entry == null || slot.entry.isDead()
                    || slot.context != slot.wantContext
                    || !slot.entry.matches(want)) {
                slot.deleteInstances();
                ItemMeshCache.release(slot.entry);
                // The stale instances were deleted just above, because they came from the old
                // entry's model.
                slot.entry = ItemMeshCache.acquire(want, slot.wantContext);
                slot.context = slot.wantContext;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The visual returns to its state before any full pass, except that the slots and entries
     * remain. posed and settled set to false force a full pass with a pose the next time the GPU
     * path is taken.
     */
    protected final void fallBack() {
        if (holder.createTickController$miscGpuItems()) {
            holder.createTickController$setMiscGpuItems(false);
        }
        // Slots and cache entries are kept, and only the instances are deleted. A later pass can
        // therefore resume without acquiring again.
        for (Slot slot : slots) {
            slot.deleteInstances();
        }
        posed = false;
        settled = false;
    }

    @Override
    public void update(float pt) {
        // Updates only mark the part dirty. The work happens in the next beginFrame.
        dirty.set(true);
    }

    /** The next beginFrame relights the instances. */
    public void updateLight(float pt) {
        lightDirty.set(true);
    }

    /** The block's own section plus whatever {@link #addLightSections(LongSet)} adds. */
    public final LongSet lightSectionSet() {
        // Sized for the block's own section plus one more. SectionPos.asLong packs the section
        // that contains pos.
        var sections = new LongOpenHashSet(2);
        sections.add(SectionPos.asLong(pos));
        addLightSections(sections);
        return sections;
    }

    @Override
    public void setSectionCollector(SectionTrackedVisual.SectionCollector sectionCollector) {
        // The collector is kept and reported to at once with the current set.
        lightSections = sectionCollector;
        // The section set is reported as soon as the collector arrives, not deferred to a later
        // frame.
        sectionCollector.sections(lightSectionSet());
    }

    /**
     * After fallBack the slots hold no instances, so nothing is reported here while the CPU
     * renderer draws the items.
     */
    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        for (Slot slot : slots) {
            for (TransformedInstance instance : slot.instances) {
                consumer.accept(instance);
            }
        }
    }

    /**
     * Unlike fallBack, this releases every cache entry, empties the slots and clears the holder
     * flag unconditionally.
     */
    protected void _delete() {
        for (Slot slot : slots) {
            slot.deleteInstances();
            ItemMeshCache.release(slot.entry);
        }
        // With the slots emptied, a later full pass would start from want and acquire fresh
        // entries.
        slots.clear();
        // Hand the items back to the CPU renderer.
        holder.createTickController$setMiscGpuItems(false);
    }

    /** One wanted/acquired item slot. */
    private static final class Slot {
        // wanted this frame
        ItemStack wantStack;
        ItemDisplayContext wantContext;
        int wantCopies;
        // acquired
        private ItemDisplayContext context;
        private ItemMeshCache.Entry entry;
        /**
         * The model the current instances were built from. beginFrame compares it by reference
         * with the entry's model to detect a rebuild.
         */
        private Model model;
        private final List<TransformedInstance> instances = new ArrayList<>(2);

        /**
         * Only the instances go. The entry and the context stay, so the cache entry remains held.
         */
        void deleteInstances() {
            for (TransformedInstance instance : instances) {
                instance.delete();
            }
            instances.clear();
            // Clearing the model makes the next pass see a mismatch and build new instances.
            this.model = null;
        }
    }
}
