/*
 * Draws the mechanical crafter's lid, belt or arrow and its displayed items through instancing,
 * reading the block entity's private state through method handles that register() sets up once.
 * key() condenses the phase, the covered flag, target validity, the belt frame and a hash of the
 * shown stacks into a long, or returns CPU for states this visual does not draw. It caches the
 * item gather and its hash until the phase, the grouped-items object or the idle stack changes.
 * pose() gathers again, matches item slots to mesh cache entries, then positions the parts and the
 * items. hideAll, relightAll, collect and deleteAll walk the same four part instances and the slot
 * list, and a slot's instance may be null between hideAll and the next pose.
 */
package com.example.createtickcontroller.client.flw;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.AllSpriteShifts;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.content.kinetics.crafter.MechanicalCrafterBlock;
import com.simibubi.create.content.kinetics.crafter.MechanicalCrafterBlockEntity;
import com.simibubi.create.content.kinetics.crafter.RecipeGridHandler;
import com.simibubi.create.content.processing.burner.ScrollTransformedInstance;
import com.simibubi.create.foundation.render.AllInstanceTypes;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.transform.TransformStack;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.math.Pointing;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/** Parts visual for the Mechanical Crafter: lid, belt (or arrow when there is no valid target) and the
 *  displayed items. {@code Phase.IDLE} shows the stack in the inventory, {@code Phase.INSERTING} only the
 *  grid cell at (0,0). {@code Phase.CRAFTING}, and {@code Phase.EXPORTING} while the grid holds items, stay
 *  on the CPU renderer. */
public class GpuCrafterVisual extends GpuPartsVisual<MechanicalCrafterBlockEntity> {

    /**
     * Any missing field or phase constant makes register() return false, so the crafter is never
     * installed for this renderer.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    // Private fields read reflectively; if any is missing the crafter stays on the CPU renderer.
    private static MethodHandle phaseGetter, coveredGetter, groupedGetter, gridGetter;
    // Discovered reflectively from the enum so a constant rename degrades instead of misclassifying.
    private static int idle = -1, exporting = -1, crafting = -1, inserting = -1;

    /**
     * These fields are read from the block state once, in the constructor, and are never
     * recomputed.
     */
    private final Direction facing;
    private final Direction targetDirection;
    /**
     * yRot is in degrees for the item pose; the part pose uses the radian fields below instead.
     */
    private final float yRot;
    private final float partYRad, partXRad;

    /**
     * The four part instances are created once and afterwards are only reposed or hidden;
     * deleteAll() is the only place that deletes them.
     */
    private final TransformedInstance lid;
    private final ScrollTransformedInstance belt;
    private final TransformedInstance beltFrame;
    private final TransformedInstance arrow;

    /**
     * pose() and hideParts() set these flags, and collect() reports only the parts whose flag is
     * true, so the flags must track the last pose or hide.
     */
    private boolean lidShown, beltShown, arrowShown;

    /** One displayed item: its mesh cache entry, the instance built from that mesh and its grid cell. */
    private static final class Slot {
        /**
         * The slot owns its entry, and every replacement or removal hands the entry back through
         * ItemMeshCache.release.
         */
        ItemMeshCache.Entry entry;
        /**
         * Remembers which mesh the instance was built from, so syncItems() rebuilds only when the
         * entry's model object changes.
         */
        Model model;
        TransformedInstance instance;
        /**
         * Holds the same array object as shownCells, and is null for the idle stack.
         */
        int[] cell;

        /**
         * Clearing model as well forces the next syncItems() pass to build a fresh instance, even
         * if the mesh is unchanged.
         */
        void deleteInstance() {
            if (instance != null) instance.delete();
            instance = null;
            model = null;
        }
    }
    /**
     * After a successful syncItems() this list is index-aligned with shownStacks and shownCells.
     */
    private final List<Slot> slots = new ArrayList<>(9);
    /** Per-snapshot scratch: the stacks to display and their grid cells (null = the idle stack). */
    private final List<ItemStack> shownStacks = new ArrayList<>(9);
    /**
     * A null cell marks the idle inventory stack; grid items carry {x, y}.
     */
    private final List<int[]> shownCells = new ArrayList<>(9);

    /**
     * Reused by every poseItems() call; setIdentity at the start of each call discards what
     * earlier calls left.
     */
    private final PoseStack ms = new PoseStack();

    // Item content is only re-gathered and re-hashed when the phase, the grouped-items object or the
    // idle stack changes.
    private int lastPhase = -2;
    /**
     * Compared by reference: a new grouped-items object triggers a re-gather, but changes inside
     * the same object do not.
     */
    private Object lastGrouped;
    /**
     * Also compared by reference, and null outside the idle phase.
     */
    private ItemStack lastIdleStack;
    /**
     * The cached result of the last gather: whether it chose the CPU renderer, and the combined
     * hash of its cells and stacks.
     */
    private boolean lastItemsCpu;
    private long lastItemsHash;

    public GpuCrafterVisual(VisualizationContext ctx, MechanicalCrafterBlockEntity be, float partialTick) {
        super(ctx, be, partialTick, GpuCpuSkipHook.CRAFTER);
        facing = blockState.getValue(HorizontalKineticBlock.HORIZONTAL_FACING);
        targetDirection = MechanicalCrafterBlock.getTargetDirection(blockState);
        yRot = AngleHelper.horizontalAngle(facing);
        float xRot = blockState.getValue(MechanicalCrafterBlock.POINTING).getXRotation();
        // The degree angles become radians for posePart(); for example yRot 0 gives partYRad =
        // PI/2.
        partYRad = (float) ((yRot + 90) / 180 * Math.PI);
        // Unlike partYRad there is no 90-degree offset here; xRot 90 gives PI/2.
        partXRad = (float) (xRot / 180 * Math.PI);

        // Each part uses a solid wrapper of its partial model. The belt uses the scrolling
        // instance type so pose() can set its texture offset.
        lid = instancerProvider().instancer(InstanceTypes.TRANSFORMED, GpuModels.solid(AllPartialModels.MECHANICAL_CRAFTER_LID)).createInstance();
        belt = instancerProvider().instancer(AllInstanceTypes.SCROLLING_TRANSFORMED, GpuModels.solid(AllPartialModels.MECHANICAL_CRAFTER_BELT)).createInstance();
        // Scrolling is driven by explicit offsets in pose(), not by speed.
        belt.setSpriteShift(AllSpriteShifts.CRAFTER_THINGIES, 1, 1);
        belt.speed(0, 0);
        beltFrame = instancerProvider().instancer(InstanceTypes.TRANSFORMED, GpuModels.solid(AllPartialModels.MECHANICAL_CRAFTER_BELT_FRAME)).createInstance();
        arrow = instancerProvider().instancer(InstanceTypes.TRANSFORMED, GpuModels.solid(AllPartialModels.MECHANICAL_CRAFTER_ARROW)).createInstance();
        // Every part starts hidden with its shown flag false until the first successful pose().
        hideParts();
    }

    /**
     * Must succeed before any instance's key() or pose() runs, because phase(), grid() and the
     * covered read all dereference these static handles. The method returns whatever install
     * reports.
     */
    public static boolean register() {
        try {
            Field phase = MechanicalCrafterBlockEntity.class.getDeclaredField("phase");
            Field covered = MechanicalCrafterBlockEntity.class.getDeclaredField("covered");
            Field grouped = MechanicalCrafterBlockEntity.class.getDeclaredField("groupedItems");
            // grid lives on the grouped-items class rather than the block entity, so grid()
            // reaches the map in two hops.
            Field grid = RecipeGridHandler.GroupedItems.class.getDeclaredField("grid");
            // setAccessible has to come before unreflectGetter, which otherwise rejects a private
            // field with IllegalAccessException.
            phase.setAccessible(true);
            covered.setAccessible(true);
            grouped.setAccessible(true);
            grid.setAccessible(true);
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            // Every handle is cast to an Object-based signature so the invokeExact call sites can
            // pass (Object) receivers. Those casts must match exactly or the call throws
            // WrongMethodTypeException.
            phaseGetter = lookup.unreflectGetter(phase).asType(MethodType.methodType(Object.class, Object.class));
            coveredGetter = lookup.unreflectGetter(covered).asType(MethodType.methodType(boolean.class, Object.class));
            groupedGetter = lookup.unreflectGetter(grouped).asType(MethodType.methodType(Object.class, Object.class));
            gridGetter = lookup.unreflectGetter(grid).asType(MethodType.methodType(Object.class, Object.class));
            // Ordinals are looked up by constant name, not assumed from declaration order.
            for (Object c : phase.getType().getEnumConstants()) {
                Enum<?> e = (Enum<?>) c;
                // Constants with other names are ignored, so extra phases added to the enum do not
                // block registration.
                switch (e.name()) {
                    case "IDLE" -> idle = e.ordinal();
                    case "EXPORTING" -> exporting = e.ordinal();
                    case "CRAFTING" -> crafting = e.ordinal();
                    case "INSERTING" -> inserting = e.ordinal();
                    default -> { }
                }
            }
            // All four constants are required because key(), gather() and pose() compare against
            // each of them.
            if (idle < 0 || exporting < 0 || crafting < 0 || inserting < 0) {
                throw new IllegalStateException("unexpected MechanicalCrafterBlockEntity.Phase constants");
            }
        } catch (Throwable t) {
            // Catching Throwable also covers inaccessible fields and a phase field that isn't an
            // enum.
            LOGGER.warn("[CTC] Mechanical crafter layout not recognized - crafters stay on the CPU renderer", t);
            return false;
        }
        // This line is reached only when all four handles and all four ordinals have resolved.
        return GpuPartsVisualizer.install(AllBlockEntityTypes.MECHANICAL_CRAFTER.get(), true,
                MechanicalCrafterBlockEntity.class, GpuCrafterVisual::new);
    }

    /**
     * Returns the ordinal so that callers compare plain ints against those found in register(). A
     * null phase throws NullPointerException, a RuntimeException, which key() and pose() rethrow.
     */
    private int phase() throws Throwable {
        // The (Object) casts are required by invokeExact, which matches the handle's type exactly.
        Object phase = (Object) phaseGetter.invokeExact((Object) blockEntity);
        return ((Enum<?>) phase).ordinal();
    }

    @SuppressWarnings("unchecked")
    private Map<Pair<Integer, Integer>, ItemStack> grid() throws Throwable {
        // Goes from the block entity to its grouped-items object, then from that object to its
        // map. The final cast is unchecked, so a key or value of another type would surface only
        // while gather() iterates.
        Object grouped = (Object) groupedGetter.invokeExact((Object) blockEntity);
        Object grid = (Object) gridGetter.invokeExact(grouped);
        return (Map<Pair<Integer, Integer>, ItemStack>) grid;
    }

    private boolean validTarget() {
        // The neighbour in the target direction alone decides whether pose() shows the belt and
        // frame or the arrow.
        return MechanicalCrafterBlock.isValidTarget(level, pos.relative(targetDirection), blockState);
    }

    /** Collects the stacks to display and their grid cells in iteration order. IDLE shows the inventory
     *  stack, INSERTING only the cell at (0,0). Returns false when the state must stay on the CPU renderer
     *  (EXPORTING with items in the grid). */
    private boolean gather(int phase) throws Throwable {
        // These scratch lists are shared by key() and pose(), so they always hold whatever the
        // most recent gather produced.
        shownStacks.clear();
        shownCells.clear();
        if (phase == idle) {
            // In the idle phase only the first inventory slot is shown.
            ItemStack stack = blockEntity.getInventory().getItem(0);
            // An empty idle stack leaves both lists empty, and nothing is drawn for items.
            if (!stack.isEmpty()) {
                shownStacks.add(stack);
                shownCells.add(null);
            }
            return true;
        }
        boolean onlyFirst = phase == inserting;
        // Map iteration order sets the slot order, and key() mixes the entries in that order, so
        // the items hash depends on it.
        for (Map.Entry<Pair<Integer, Integer>, ItemStack> e : grid().entrySet()) {
            ItemStack stack = e.getValue();
            // Empty cells are skipped before the exporting check. EXPORTING with an empty grid
            // therefore still returns true and shows nothing.
            if (stack == null || stack.isEmpty()) continue;
            int x = e.getKey().getLeft();
            int y = e.getKey().getRight();
            // INSERTING keeps only the (0,0) cell; every other cell is dropped.
            if (onlyFirst && (x != 0 || y != 0)) continue;
            // Any non-empty stack while exporting sends the whole crafter to the CPU renderer.
            if (phase == exporting) return false;
            shownStacks.add(stack);
            // A fresh array for each cell; syncItems() stores this same reference in Slot.cell.
            shownCells.add(new int[]{x, y});
        }
        return true;
    }

    /** The belt's texture frame index: advances with the countdown speed while exporting into a valid
     *  target, otherwise 0. */
    private int beltFrame(int phase, boolean validTarget) {
        if (phase != exporting || !validTarget) return 0;
        // Example: countdown speed 256 at tick 3 gives 256 / 128 * 3 = 6, so frame 2.
        int frame = (int) (blockEntity.getCountDownSpeed() / 128f * AnimationTickHolder.getTicks());
        // floorMod keeps the frame in 0..3, even for a negative product.
        return Math.floorMod(frame, 4);
    }

    @Override
    protected long key() {
        try {
            int phase = phase();
            // Crafting always stays on the CPU renderer.
            if (phase == crafting) return CPU;
            // Only the object's identity is compared here, so the grid hop is not needed.
            Object grouped = groupedGetter.invokeExact((Object) blockEntity);
            // Outside the idle phase the inventory stack plays no part, so inventory changes there
            // don't cause a re-gather.
            ItemStack idleStack = phase == idle ? blockEntity.getInventory().getItem(0) : null;
            // All three inputs are compared by reference, so a stack mutated in place, or a grid
            // changed inside the same grouped object, keeps the cached hash.
            if (phase != lastPhase || grouped != lastGrouped || idleStack != lastIdleStack) {
                // Invalidate first so a throw mid-refresh forces a re-gather next time.
                lastPhase = -2;
                boolean cpu = !gather(phase);
                // A fixed seed means that equal item lists always hash to the same value.
                long ih = 1L;
                // When gather() chose the CPU renderer the loop is skipped and the hash stays 1.
                for (int i = 0; i < shownStacks.size() && !cpu; i++) {
                    int[] cell = shownCells.get(i);
                    // Cell (1,2) contributes 1*31+2 = 33. The idle stack, which has no cell,
                    // contributes -1.
                    ih = mix(ih, cell == null ? -1L : cell[0] * 31 + cell[1]);
                    // hashItemAndComponents covers the item and its components but not the count,
                    // so a change in count alone leaves the key unchanged.
                    ih = mix(ih, ItemStack.hashItemAndComponents(shownStacks.get(i)));
                }
                lastItemsCpu = cpu;
                lastItemsHash = ih;
                lastGrouped = grouped;
                lastIdleStack = idleStack;
                // lastPhase is restored last, and only after every other cached field has been
                // updated.
                lastPhase = phase;
            }
            // The cached CPU decision holds until the phase, the grouped items or the idle stack
            // changes.
            if (lastItemsCpu) return CPU;

            // Covered, target validity and belt frame are read on every call. Their changes alter
            // the key without re-gathering items.
            boolean covered = (boolean) coveredGetter.invokeExact((Object) blockEntity);
            boolean valid = validTarget();
            // The inputs are mixed in a fixed order; reordering these lines changes every key
            // value but not which states compare equal.
            long h = 17L;
            h = mix(h, phase);
            h = mix(h, covered ? 3 : 5);
            h = mix(h, valid ? 7L : 11L);
            h = mix(h, beltFrame(phase, valid));
            h = mix(h, lastItemsHash);
            // finish() turns the accumulated hash into the returned key; apart from CPU, this is
            // the only value key() returns.
            return finish(h);
        } catch (RuntimeException e) {
            // Both paths invalidate the cache. A RuntimeException propagates, while any other
            // Throwable from the handles falls back to the CPU renderer.
            lastPhase = -2;
            throw e;
        } catch (Throwable t) {
            lastPhase = -2;
            return CPU;
        }
    }

    @Override
    protected boolean pose() {
        int phase;
        boolean covered;
        try {
            // pose() gathers again on its own rather than relying on key()'s cached lists.
            phase = phase();
            if (phase == crafting) return false;
            if (!gather(phase)) return false;
            // covered is read again here, so the lid follows this value even if it changed since
            // key() ran.
            covered = (boolean) coveredGetter.invokeExact((Object) blockEntity);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            return false;
        }
        // While a mesh is still loading, pose() returns false and the block stays on the CPU
        // renderer.
        if (!syncItems()) return false;
        // Validity is recomputed rather than taken from key(), and it alone chooses between belt
        // and arrow.
        boolean valid = validTarget();

        // The lid shows in the idle phase only when covered, never while inserting, and always in
        // any other phase that reaches here.
        lidShown = (covered || phase != idle) && phase != crafting && phase != inserting;
        beltShown = valid;
        // The arrow shows exactly when the belt and frame are hidden.
        arrowShown = !valid;
        // Every part is either posed or hidden on each call, so none keeps a stale transform from
        // an earlier phase.
        if (lidShown) posePart(lid); else hide(lid);
        if (valid) {
            posePart(belt);
            // The frame selects a quarter of the sprite shift: frame 2 gives offset 0.5.
            belt.offset(beltFrame(phase, true) / 4f, 0);
            // posePart already marked the belt changed before the offset was set, so it is marked
            // again after the offset.
            belt.setChanged();
            posePart(beltFrame);
            hide(arrow);
        } else {
            posePart(arrow);
            hide(belt);
            hide(beltFrame);
        }
        // In the idle phase every slot uses the idle pose, whatever its cell holds.
        poseItems(phase == idle);
        return true;
    }

    /**
     * All four parts share this transform and differ only in their models; getVisualPosition
     * supplies the translation.
     */
    private void posePart(TransformedInstance instance) {
        // Parts rotate about the block centre, Y first and then X.
        instance.setIdentityTransform()
                .translate(getVisualPosition())
                .rotateCentered(partYRad, Direction.UP)
                .rotateCentered(partXRad, Direction.EAST)
                .setChanged();
    }

    /** Matches the slots to the gathered stacks index for index, reacquiring meshes and instances only
     *  where they changed. Returns false while a mesh isn't ready yet. */
    private boolean syncItems() {
        // Slots are matched to stacks by index, so a stack that only moves to another index can
        // cause entries to be reacquired at both positions.
        int n = shownStacks.size();
        // Surplus slots are removed from the end and their cache entries released.
        while (slots.size() > n) {
            Slot slot = slots.remove(slots.size() - 1);
            slot.deleteInstance();
            ItemMeshCache.release(slot.entry);
        }
        for (int i = 0; i < n; i++) {
            ItemStack stack = shownStacks.get(i);
            Slot slot;
            if (i < slots.size()) {
                slot = slots.get(i);
            } else {
                slot = new Slot();
                slots.add(slot);
            }
            // The entry is reacquired when absent, dead or holding a different stack. The old
            // instance and entry are released first.
            if (slot.entry == null || slot.entry.isDead() || !slot.entry.matches(stack)) {
                slot.deleteInstance();
                ItemMeshCache.release(slot.entry);
                slot.entry = ItemMeshCache.acquire(stack, ItemDisplayContext.FIXED);
            }
            slot.cell = shownCells.get(i);
        }
        // The second pass runs once all entries are settled. It stops at the first unready model,
        // leaving later slots as they were.
        for (Slot slot : slots) {
            // Slots before the first unready one may already hold new instances; they stay as they
            // are until the next sync.
            Model model = slot.entry.model();
            if (model == null) return false;
            // An instance is rebuilt only when the mesh object changed.
            if (slot.instance != null && slot.model == model) continue;
            slot.deleteInstance();
            // The new instance has no placement yet; poseItems() sets its transform after this
            // pass.
            slot.instance = instancerProvider().instancer(InstanceTypes.TRANSFORMED, model).createInstance();
            slot.model = model;
            // Fresh instances get light here; existing ones are relit through relightAll().
            relight(slot.instance);
        }
        return true;
    }

    /** Item transforms: the base pose is
     *  {@code translate(visualPos).translate(facing*0.58+.5).scale(.5).rotYDeg(yRot)}; the idle slot pose
     *  is {@code translate(0,0,-1/256).rotYDeg(180)}, grid items
     *  {@code translate(x*.5,y*.5).rotYDeg(180).translate(0,0,(x+y*3)/1024)}. */
    private void poseItems(boolean idlePhase) {
        if (slots.isEmpty()) return;
        ms.setIdentity();
        Vec3i visualPos = getVisualPosition();
        // This base transform is shared by every slot, and pushPose/popPose restore it between
        // slots.
        ms.translate(visualPos.getX(), visualPos.getY(), visualPos.getZ());
        // Example: facing north, normal (0,0,-1), gives (0.5, 0.5, -0.08), just past the block
        // face.
        Vec3 vec = Vec3.atLowerCornerOf(facing.getNormal()).scale(0.58).add(.5, .5, .5);
        ms.translate(vec.x, vec.y, vec.z);
        ms.scale(.5f, .5f, .5f);
        ms.mulPose(Axis.YP.rotationDegrees(yRot));

        for (Slot slot : slots) {
            ms.pushPose();
            // Outside the idle phase, a null cell still takes this branch, so it never reaches the
            // cell indexing below.
            if (idlePhase || slot.cell == null) {
                // A small nudge along Z, set by the -1/256 constant, applied before the half-turn.
                ms.translate(0, 0, -1 / 256F);
                ms.mulPose(Axis.YP.rotationDegrees(180));
            } else {
                int x = slot.cell[0], y = slot.cell[1];
                // Cells are 0.5 apart in the half-scaled space, a quarter block in the world.
                ms.translate(x * 0.5f, y * 0.5f, 0);
                // Each cell gets its own small depth step. For example (1,2) gives 7/1024.
                TransformStack.of(ms).rotateYDegrees(180).translate(0, 0, (x + y * 3) / 1024F);
            }
            // The slot's transform is taken from the current top of the stack before popPose
            // restores the base.
            slot.instance.setTransform(ms.last()).setChanged();
            ms.popPose();
        }
    }

    /**
     * Because the parts are hidden and their flags cleared together, collect() reports none of
     * them until the next successful pose().
     */
    private void hideParts() {
        hide(lid);
        hide(belt);
        hide(beltFrame);
        hide(arrow);
        arrowShown = beltShown = lidShown = false;
    }

    @Override
    protected void hideAll() {
        // Slot instances are deleted but their cache entries are kept, so the next pose rebuilds
        // only instances.
        hideParts();
        for (Slot slot : slots) {
            slot.deleteInstance();
        }
    }

    @Override
    protected void relightAll() {
        // Parts are relit whether shown or hidden, while slots without an instance, such as after
        // hideAll(), are skipped.
        relight(lid, belt, beltFrame, arrow);
        for (Slot slot : slots) {
            if (slot.instance != null) relight(slot.instance);
        }
    }

    @Override
    protected void collect(Consumer<Instance> consumer) {
        // Only parts the last pose() showed are reported.
        if (lidShown) {
            consumer.accept(lid);
        }
        if (beltShown) {
            consumer.accept(belt);
            consumer.accept(beltFrame);
        }
        if (arrowShown) {
            consumer.accept(arrow);
        }
        // Item instances are reported whenever they exist, independent of the part flags, so after
        // hideAll() none are reported.
        for (Slot slot : slots) {
            if (slot.instance != null) consumer.accept(slot.instance);
        }
    }

    @Override
    protected void deleteAll() {
        // The parts are deleted outright; this visual's instances must not be posed again after
        // this call.
        lid.delete();
        belt.delete();
        beltFrame.delete();
        arrow.delete();
        for (Slot slot : slots) {
            slot.deleteInstance();
            // Entries are released only here and when slots are trimmed or reacquired.
            ItemMeshCache.release(slot.entry);
        }
        // Clearing the list keeps a later call from releasing the same entries a second time.
        slots.clear();
    }
}
