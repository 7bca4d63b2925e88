package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.example.createtickcontroller.mixin.client.ValueBoxRendererFlwInvoker;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.SidedFilteringBehaviour;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.TickableVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleTickableVisual;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.createmod.catnip.data.Iterate;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * GPU filter-slot items: draws the filter items of a SmartBlockEntity's FilteringBehaviours as
 * Flywheel instances, so Create's CPU filter rendering can be skipped.<br>
 * <br>
 * Two levels of CPU fallback:<br>
 *   - whole call: config off, an exception, contraption controls, a model reload, or a
 *            per-slot fallback while {@link #PARTIAL_HOOK} is not proven live.
 *   - per behaviour: slots without a GPU model (unsupported or not yet built) keep their
 *            whole behaviour on the CPU; the other behaviours stay on the GPU.
 */
public final class FilterSlotVisual extends AbstractBlockEntityVisual<SmartBlockEntity> implements SimpleTickableVisual {

	/**
	 * Added to both draw scales: block items use 1 + 1/64 = 1.015625 and flat items 0.5 + 1/64 =
	 * 0.515625.
	 */
	private static final float SCALE_NUDGE = 1 / 64f;

	/** Per-slot CPU skip in Create's filter renderer - must have run before behaviours are split between CPU and GPU. */
	public static final FlwCpuSkipHook PARTIAL_HOOK =
			new FlwCpuSkipHook("FilteringRenderer.renderOnBlockEntity per-slot item skip");

	/** ~2 s: periodic full re-gather even when the signature is unchanged. */
	static final int FULL_REFRESH_TICKS = 40;

	private final FlwGpuFiltersHolder holder;
	private final boolean inSubLevel;

	/**
	 * Index i lines up with wantStacks, wantBase and wantOwner for every i below the last gather's
	 * slot count.
	 */
	private final List<Slot> slots = new ArrayList<>(2);

	/**
	 * The want lists are reused across refreshes. Only the first wantCount entries are current;
	 * later ones are stale leftovers.
	 */
	private final List<ItemStack> wantStacks = new ArrayList<>(2);
	private final List<Matrix4f> wantBase = new ArrayList<>(2);
	private final List<FilteringBehaviour> wantOwner = new ArrayList<>(2);
	/** Behaviours with at least one slot routed to the CPU this refresh - their flag stays false. */
	private final List<FilteringBehaviour> cpuOwners = new ArrayList<>(2);
	private int wantCount;

	private final PoseStack ms = new PoseStack();
	private final Matrix4f scratch = new Matrix4f();

	private boolean refreshed;
	/** Instances postponed (pending model, model reload, unproven hook): refresh again on the next tick. */
	private boolean waiting;
	private int lastSignature;
	private int ticksSinceRefresh;

	/** Debug state, only updated while flywheelGpuDebug is on. */
	volatile String diagMode = "new"; // "new" = not refreshed yet
	volatile String[] diagItems = new String[0];

	public FilterSlotVisual(VisualizationContext ctx, SmartBlockEntity blockEntity, float partialTick) {
		super(ctx, blockEntity, partialTick);
		// This cast relies on the holder mixin that canAttach checks; the constructor does not
		// check it again.
		this.holder = (FlwGpuFiltersHolder) blockEntity;
		this.inSubLevel = FlwSable.isInSubLevel(level, pos);
		// _delete resets this state to 0.
		holder.createTickController$setFilterVisualState(2);
		FilterSlotDiagnostics.LIVE.add(this);
		// The first refresh is forced so instances exist before the first tick.
		refresh(true);
	}

	/**
	 * Attach gate: filter items enabled, a real (non-virtual) client block entity carrying the
	 * holder mixin, and it actually owns a FilteringBehaviour. Otherwise the CPU renderer keeps
	 * drawing.
	 */
	public static boolean canAttach(BlockEntity be) {
		if (!TickControllerClientConfig.flywheelItems || !TickControllerClientConfig.flywheelItemsFilters) return false;
		if (!(be instanceof SmartBlockEntity sbe) || !(be instanceof FlwGpuFiltersHolder)) return false;
		if (sbe.isVirtual() || be.getLevel() == null || be.getLevel() != Minecraft.getInstance().level) return false;
		return hasFilteringBehaviour(sbe);
	}

	/**
	 * Whether the BE definitely owns no FilteringBehaviour: true only when a behaviour scan
	 * succeeded without finding one. An exception counts as "unknown" (false).
	 */
	public static boolean definitelyNoFilteringBehaviour(SmartBlockEntity be) {
		try {
			for (BlockEntityBehaviour b : be.getAllBehaviours()) {
				if (b instanceof FilteringBehaviour) return false;
			}
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static boolean hasFilteringBehaviour(SmartBlockEntity be) {
		try {
			for (BlockEntityBehaviour b : be.getAllBehaviours()) {
				if (b instanceof FilteringBehaviour) return true;
			}
		} catch (RuntimeException e) {
			return false; // fail-closed - Create keeps drawing
		}
		return false;
	}

	/**
	 * Client data sync: recompute the content signature from the already-updated behaviours and
	 * only queue a visual update when it actually changed. Runs for every synced BE of the
	 * class, so it must stay cheap and must never throw.
	 */
	public static void onClientData(SmartBlockEntity be, FlwGpuFiltersHolder holder) {
		int sig;
		try {
			sig = filterContentSignature(be);
		} catch (RuntimeException e) {
			// A failing scan forces one update unless MAX_VALUE is already stored.
			sig = Integer.MAX_VALUE; // fail-closed - force an update
		}
		// An unchanged signature queues nothing, keeping ordinary syncs free of visual work.
		if (sig == holder.createTickController$filterSignature()) return;
		holder.createTickController$setFilterSignature(sig);
		Level level = be.getLevel();
		VisualizationManager mgr = level != null ? VisualizationManager.get(level) : null;
		if (mgr != null) mgr.blockEntities().queueUpdate(be);
	}

	/**
	 * Cheap hash over every FilteringBehaviour's configured filter items (all six sides for
	 * sided behaviours). Active/render-distance are deliberately excluded - they are
	 * re-checked on every tick-driven refresh anyway. Never 0.
	 */
	private static int filterContentSignature(SmartBlockEntity be) {
		int h = 1;
		for (BlockEntityBehaviour b : be.getAllBehaviours()) {
			if (!(b instanceof FilteringBehaviour fb)) continue;
			if (fb instanceof SidedFilteringBehaviour) {
				for (Direction d : Iterate.directions) h = 31 * h + stackHash(fb.getFilter(d));
			} else {
				h = 31 * h + stackHash(fb.getFilter());
			}
		}
		// A hash of 0 is mapped to 1, so the result is never 0.
		return h == 0 ? 1 : h;
	}

	private static int stackHash(ItemStack stack) {
		// The count is part of the hash, so a count-only change still counts as a change. Empty
		// stacks add 0.
		return stack.isEmpty() ? 0 : ItemStack.hashItemAndComponents(stack) * 31 + stack.getCount();
	}

	@Override
	public synchronized void tick(TickableVisual.Context ctx) {
		// Not forced: skipped while the signature is unchanged, between periodic full refreshes.
		refresh(false);
		FilterSlotDiagnostics.maybeReport();
	}

	@Override
	public synchronized void update(float partialTick) {
		// Reached through queueUpdate from onClientData; always runs a full refresh.
		refresh(true);
	}

	@Override
	public synchronized void updateLight(float partialTick) {
		if (deleted) return;
		for (Slot slot : slots) {
			if (slot.instance != null) relight(slot.instance);
		}
	}

	@Override
	public synchronized void collectCrumblingInstances(Consumer<Instance> consumer) {
		for (Slot slot : slots) {
			if (slot.instance != null) consumer.accept(slot.instance);
		}
	}

	/** The block position of this visual. */
	BlockPos blockPos() { return pos; }

	// region lifecycle

	@Override
	protected synchronized void _delete() {
		// Instances are deleted before their mesh entries are released.
		for (Slot slot : slots) {
			slot.deleteInstance();
			ItemMeshCache.release(slot.entry);
		}
		slots.clear();
		holder.createTickController$setGpuFilters(false);
		clearBehaviourFlags();
		holder.createTickController$setFilterVisualState(0);
		FilterSlotDiagnostics.LIVE.remove(this);
	}

	// endregion
	// region refresh

	private void refresh(boolean force) {
		if (deleted) return;

		if (!TickControllerClientConfig.flywheelItems || !TickControllerClientConfig.flywheelItemsFilters) {
			fallBack();
			refreshed = false; // full refresh right away on re-enable
			diag("cpu: config off", 0);
			return;
		}

		int signature;
		try {
			signature = signature();
		} catch (RuntimeException e) {
			fallBack();
			refreshed = false;
			diag("cpu: exception", 0);
			return;
		}

		// Because of short-circuiting, ticksSinceRefresh only counts skipped ticks. With
		// FULL_REFRESH_TICKS = 40, ticks 1 to 39 after a refresh are skipped and tick 40
		// refreshes.
		if (!force && refreshed && !waiting && signature == lastSignature
				&& ++ticksSinceRefresh < FULL_REFRESH_TICKS) return;

		// This state is committed before gather. Every failure path below that should retry at
		// once sets refreshed back to false.
		ticksSinceRefresh = 0;
		lastSignature = signature;
		refreshed = true;
		waiting = false;

		int n;
		try {
			n = gather();
		} catch (RuntimeException e) {
			fallBack();
			refreshed = false;
			diag("cpu: exception", 0);
			return;
		}

		// refreshed stays true here, so the block stays on the CPU until the signature changes or
		// the next periodic refresh.
		if (n < 0) {
			fallBack();
			diag("cpu: contraption controls", 0);
			return;
		}

		// Must run before routing, which reads each slot's mesh entry.
		syncSlots(n);

		// Per-slot routing: slots without a model (unsupported or not yet built) stay with
		// Create. Their whole behaviour is routed to the CPU, as Create draws per behaviour.
		cpuOwners.clear();
		boolean pending = false;
		for (int i = 0; i < n; i++) {
			ItemMeshCache.Entry entry = slots.get(i).entry;
			if (entry.model() == null) {
				// Only pending models ask for another refresh. Unsupported items stay on the CPU
				// without retrying.
				if (!entry.isUnsupported()) pending = true; // built later - refresh again
				else FilterSlotDiagnostics.noteUnsupported(wantStacks.get(i), entry.reason());
				FilteringBehaviour owner = wantOwner.get(i);
				if (!cpuOwners.contains(owner)) cpuOwners.add(owner);
			}
		}
		boolean anyCpu = !cpuOwners.isEmpty();

		// Splitting one block between CPU and GPU needs the per-slot skip hook to be proven live.
		if (anyCpu && !PARTIAL_HOOK.isLive()) {
			fallBack();
			waiting = true;
			diag("cpu: per-slot hook not proven", n);
			return;
		}

		for (int i = 0; i < n; i++) {
			Slot slot = slots.get(i);
			if (anyCpu && cpuOwners.contains(wantOwner.get(i))) {
				slot.deleteInstance(); // held by CPU this time - recreate on the next GPU one
				continue;
			}
			Model model = slot.entry.model();
			// This slot's model was non-null in the routing loop above, so null here means it was
			// invalidated between the two loops.
			if (model == null) { // model just invalidated by a resource reload
				fallBack();
				waiting = true;
				diag("cpu: model reload", n);
				return;
			}
			// Keeps the Slot invariant: model is the model its instance was created from.
			if (slot.model != model) { // model changed - new instance needed
				slot.deleteInstance();
				slot.model = model;
			}
			if (slot.instance == null) {
				slot.instance = instancerProvider().instancer(InstanceTypes.TRANSFORMED, model).createInstance();
				// New instances need light now; updateLight only reaches instances that already
				// exist.
				relight(slot.instance);
				slot.posed = false;
			}

			// Flat items are drawn at half size and pushed back; block items at full size.
			boolean gui3d = slot.entry.gui3d();
			// Example: a flat item with a slot nudge of 0.05 is pushed back by -0.15 + 0.05 =
			// -0.10.
			float zNudge = (gui3d ? 0f : -0.15f) + slot.zNudge;
			scratch.set(wantBase.get(i)).scale(gui3d ? 1f + SCALE_NUDGE : 0.5f + SCALE_NUDGE).translate(0, 0, zNudge);

			// setChanged is only called when the pose actually moved, so a static slot costs no
			// instance upload per refresh.
			if (!slot.posed || !slot.pose.equals(scratch)) {
				slot.pose.set(scratch);
				slot.instance.setTransform(scratch).setChanged();
				slot.posed = true;
			}
		}

		String mode;
		try {
			setBehaviourFlags(n);
			mode = anyCpu ? "per-slot" : "whole call on GPU";
		} catch (RuntimeException e) {
			fallBack();
			refreshed = false;
			diag("cpu: exception", 0);
			return;
		}
		diag(mode, n);

		// Set only after the per-behaviour flags; true only when no drawn slot is on the CPU.
		holder.createTickController$setGpuFilters(!anyCpu);
		// Set last so that pending meshes keep the refresh running on following ticks.
		waiting = pending;
	}

	/**
	 * Per-slot debug status for the diagnostics. Does nothing while flywheelGpuDebug is off.
	 */
	private void diag(String mode, int n) {
		if (!TickControllerClientConfig.flywheelGpuDebug) return;
		String[] items = new String[n];
		boolean wholeSkip = mode.startsWith("cpu");
		for (int i = 0; i < n; i++) {
			// Guards against fewer slots than n when called before syncSlots.
			ItemMeshCache.Entry entry = i < slots.size() ? slots.get(i).entry : null;
			String item = FilterSlotDiagnostics.itemId(wantStacks.get(i));
			String status;
			if (entry == null) status = "unknown";
			else if (entry.isUnsupported()) status = "unsupported: " + entry.reason();
			else if (entry.isPending()) status = "pending";
			else if (wholeSkip) status = "cpu (" + mode + ")";
			else if (cpuOwners.contains(wantOwner.get(i))) status = "cpu: same behaviour as an unsupported item";
			else status = "gpu";
			items[i] = status + "|" + item;
		}
		diagMode = mode;
		diagItems = items;
	}

	/** Flags each FilteringBehaviour that has drawn slots, all of them on the GPU. */
	private void setBehaviourFlags(int n) {
		for (BlockEntityBehaviour b : blockEntity.getAllBehaviours()) {
			if (!(b instanceof FilteringBehaviour fb) || !(b instanceof FlwGpuFilterBehaviour flag)) continue;
			boolean gpu = false;
			// A behaviour with any CPU slot keeps its flag false, even if some of its slots have
			// models.
			if (!cpuOwners.contains(fb)) { // no drawn slot -> flag stays false
				for (int i = 0; i < n; i++) {
					if (wantOwner.get(i) == fb) { gpu = true; break; }
				}
			}
			if (flag.createTickController$gpuFilter() != gpu) flag.createTickController$setGpuFilter(gpu);
		}
	}

	private void clearBehaviourFlags() {
		try {
			for (BlockEntityBehaviour b : blockEntity.getAllBehaviours()) {
				if (b instanceof FlwGpuFilterBehaviour flag && flag.createTickController$gpuFilter())
					flag.createTickController$setGpuFilter(false);
			}
		} catch (RuntimeException ignored) {
			// best-effort - stale flags are overwritten on the next refresh
		}
	}

	/** Hands drawing back to Create and deletes all instances; slots and their mesh entries are kept. */
	private void fallBack() {
		if (holder.createTickController$gpuFilters()) holder.createTickController$setGpuFilters(false);
		clearBehaviourFlags();
		for (Slot slot : slots) slot.deleteInstance();
	}

	/**
	 * Cheap per-tick state that changes what gather would collect: the data version, the filter
	 * stacks (by identity) and per behaviour its active and in-render-distance bits.
	 */
	private int signature() {
		// The data version seeds the hash, so a bumped version forces a refresh.
		int h = holder.createTickController$dataVersion();
		Entity camEntity = Minecraft.getInstance().cameraEntity;
		boolean sameLevel = camEntity != null && level == camEntity.level();
		double distSq = -1;
		for (BlockEntityBehaviour b : blockEntity.getAllBehaviours()) {
			if (!(b instanceof FilteringBehaviour fb)) continue;
			if (fb instanceof SidedFilteringBehaviour) {
				// Identity hashes only notice replaced stack objects. An in-place change shows up
				// at the periodic full refresh.
				for (Direction d : Iterate.directions) h = 31 * h + System.identityHashCode(fb.getFilter(d));
			} else {
				h = 31 * h + System.identityHashCode(fb.getFilter());
			}
			// Bit 2 marks active and bit 1 marks in render distance; a flip of either forces a
			// refresh.
			int local = fb.isActive() ? 2 : 0;
			if (sameLevel) {
				// The camera distance is computed lazily, at most once per call.
				if (distSq < 0) distSq = cameraDistSq(camEntity);
				float r = fb.getRenderDistance();
				if (distSq <= r * r) local |= 1;
			} else {
				local |= 1; // cross-level viewing - no distance basis
			}
			h = 31 * h + local;
		}
		return h;
	}

	/** Squared distance from the camera to the block centre, through Sable when in a sub-level. */
	private double cameraDistSq(Entity camera) {
		Vec3 camPos = camera.position();
		double bx = pos.getX() + .5, by = pos.getY() + .5, bz = pos.getZ() + .5;
		return inSubLevel ? FlwSable.distSq(level, camPos.x, camPos.y, camPos.z, bx, by, bz)
				: camPos.distanceToSqr(bx, by, bz);
	}

	/** Fills wantStacks, wantBase and wantOwner; returns the slot count, or -1 for contraption controls. */
	private int gather() {
		wantCount = 0;
		SmartBlockEntity be = blockEntity;
		// A removed block entity gives 0 slots, so syncSlots(0) drops every instance.
		if (be.isRemoved()) return 0;

		BlockState state = be.getBlockState();
		BlockPos base = pos;
		Entity camEntity = Minecraft.getInstance().cameraEntity;
		boolean sameLevel = camEntity != null && level == camEntity.level();
		double distSq = -1;
		for (BlockEntityBehaviour b : be.getAllBehaviours()) {
			if (!(b instanceof FilteringBehaviour fb)) continue;
			if (sameLevel) {
				if (distSq < 0) distSq = cameraDistSq(camEntity);
				float r = fb.getRenderDistance();
				if (distSq > r * r) continue; // out of the behaviour's render distance
			}
			// Inactive behaviours add no slots and so get no GPU flag.
			if (!fb.isActive()) continue;
			// Sided behaviours are not skipped here, because getFilter() may be empty while single
			// sides hold items.
			if (fb.getFilter().isEmpty() && !(fb instanceof SidedFilteringBehaviour)) continue;

			ValueBoxTransform transform = fb.getSlotPositioning();
			if (transform instanceof ValueBoxTransform.Sided sided) {
				// fromSide changes the shared transform; the finally block puts the original side
				// back even on return or exception.
				Direction originalFacing = sided.getSide();
				try {
					for (Direction direction : Iterate.directions) {
						ItemStack stack = fb.getFilter(direction);
						if (stack.isEmpty()) continue;
						sided.fromSide(direction);
						if (!transform.shouldRender(level, base, state)) continue;
						// Only reached once a non-empty side would render; a -1 makes refresh hand
						// the whole call to Create.
						if (AllBlocks.CONTRAPTION_CONTROLS.has(state)) return -1; // whole call stays with Create
						add(stack, transform, state, fb);
					}
				} finally {
					sided.fromSide(originalFacing);
				}
			} else {
				if (transform.shouldRender(level, base, state)) {
					ItemStack stack = fb.getFilter();
					if (!stack.isEmpty()) add(stack, transform, state, fb);
				}
			}
		}
		return wantCount;
	}

	private void add(ItemStack stack, ValueBoxTransform t, BlockState state, FilteringBehaviour owner) {
		int i = wantCount++;
		// All three lists grow together, so wantBase's size stands for all of them.
		if (wantBase.size() <= i) { wantBase.add(new Matrix4f()); wantStacks.add(stack); wantOwner.add(owner); }
		else { wantStacks.set(i, stack); wantOwner.set(i, owner); }

		ms.setIdentity();
		// The item is placed at the visual position, while the slot transform is still evaluated
		// at pos.
		BlockPos visualPos = getVisualPosition();
		ms.translate(visualPos.getX(), visualPos.getY(), visualPos.getZ());
		t.transform(level, pos, state, ms);
		// The pose is copied into the reused matrix; ms is reset on every call.
		wantBase.get(i).set(ms.last().pose());
	}

	private void syncSlots(int n) {
		// Surplus slots are removed from the end, so the remaining slots keep their indices.
		while (slots.size() > n) { // surplus slots from a previous, larger filter config
			Slot slot = slots.remove(slots.size() - 1);
			slot.deleteInstance();
			ItemMeshCache.release(slot.entry);
		}
		for (int i = 0; i < n; i++) {
			ItemStack stack = wantStacks.get(i);
			Slot slot = i < slots.size() ? slots.get(i) : (Slot) null;
			if (slot == null) {
				slot = new Slot();
				slots.add(slot);
			}
			// A mesh entry is reacquired when it is missing, dead, or built for a different stack.
			// Any instance from the old model goes with it.
			if (slot.entry == null || slot.entry.isDead() || !slot.entry.matches(stack)) {
				slot.deleteInstance();
				ItemMeshCache.release(slot.entry);
				slot.entry = ItemMeshCache.acquire(stack, ItemDisplayContext.FIXED);
				// per-item Z offset from ValueBoxRenderer
				slot.zNudge = ValueBoxRendererFlwInvoker.createTickController$customZOffset(stack.getItem());
			}
		}
	}

	private static final class Slot {
		ItemMeshCache.Entry entry;
		Model model; // null whenever instance is null
		TransformedInstance instance;
		float zNudge;
		boolean posed;
		final Matrix4f pose = new Matrix4f();

		void deleteInstance() {
			if (instance != null) {
				instance.delete();
				instance = null;
			}
			model = null;
			// Clearing posed makes the next instance receive its transform.
			posed = false;
		}
	}
}
