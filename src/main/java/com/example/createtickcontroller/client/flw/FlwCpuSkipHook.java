package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.logging.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Runtime health probe for one CPU-skip render hook that the GPU draw relies on: the first
 * fire proves the hook is live. Until then the CPU renderer keeps drawing.
 *
 * The waiting clock only runs while such a block is near and in view ({@link #ready}). After
 * a grace time a single warning names the hook.
 */
public final class FlwCpuSkipHook {

	private static final Logger LOGGER = LogUtils.getLogger();

	public static final FlwCpuSkipHook DEPOT =
			new FlwCpuSkipHook("DepotRenderer.renderSafe (depot items)");
	public static final FlwCpuSkipHook PRINTER_HEADS =
			new FlwCpuSkipHook("CEI PrinterRenderer.renderSafe (printer heads)");
	/** Basin items - probed within 16 blocks only. */
	public static final FlwCpuSkipHook BASIN =
			new FlwCpuSkipHook("BasinRenderer.renderSafe item loop (basin items)", 16);
	public static final FlwCpuSkipHook BELT =
			new FlwCpuSkipHook("BeltRenderer.renderItems (belt items)");

	private static final long WARN_AFTER_SECONDS = 60;
	private static final long GAP_SECONDS = 5;
	/** Max probe distance - see {@link #nearLimitSq(int)} for the further caps. */
	private static final double NEAR = 32;
	/** Distance kept off every culling boundary. */
	private static final double MARGIN = 2;
	/** Cosine of the half-angle counted as "in view". */
	private static final double IN_VIEW_COS = 0.7;

	private final String target;
	/** Per-hook cap on the probe distance. */
	private final int viewDistance;
	private volatile boolean live;
	/** Start of the current contiguous near-and-in-view time. */
	private volatile long waitingSince;
	/** Last near-and-in-view sighting; gaps > {@link #GAP_SECONDS} restart the clock. */
	private volatile long lastNear;
	private final AtomicBoolean warned = new AtomicBoolean();

	public FlwCpuSkipHook(String target) {
		// The default cap of 64 is above NEAR (32), so the probe distance is 32 unless culling is
		// lower.
		this(target, 64);
	}

	public FlwCpuSkipHook(String target, int viewDistance) {
		this.target = target;
		this.viewDistance = viewDistance;
	}

	/** Called by the skip site when it runs. */
	public void markLive() {
		// The check before the write spares a volatile write on every later fire.
		if (!live) live = true;
	}

	public boolean isLive() {
		return live;
	}

	/**
	 * Feeds the clock and reports whether the hook has proven itself; false until it fired.
	 * Logs one warning once such a block was near and in view for {@link #WARN_AFTER_SECONDS}
	 * without the hook firing.
	 */
	public boolean ready(BlockPos position, Vec3 camera, boolean inSubLevel) {
		if (live) return true;
		// Sub-level blocks never feed the clock.
		if (inSubLevel || camera == null || !nearAndInView(position, camera, viewDistance)) return false;
		long now = System.nanoTime();
		long since = waitingSince;
		long last = lastNear;
		lastNear = now;
		// The clock restarts on the first sighting and after any gap over 5 s, so only 60 s of
		// unbroken sightings warn.
		if (since == 0 || now - last > GAP_SECONDS * 1_000_000_000L) waitingSince = now;
		else if (now - since > WARN_AFTER_SECONDS * 1_000_000_000L
				&& warned.compareAndSet(false, true))
			LOGGER.warn("[CTC] The CPU skip of {} has not run after {} s with such a block in view " +
							"within {} blocks - its mixin probably did not apply. The CPU renderer " +
							"keeps drawing it (no GPU copy) until the hook runs (logged once).",
					target, WARN_AFTER_SECONDS, (int) Math.sqrt(Math.max(0, nearLimitSq(viewDistance))));
		return false;
	}

	/**
	 * Squared probe distance: {@link #NEAR}, capped by the hook's view distance and by each
	 * active block entity render culling distance, minus {@link #MARGIN}; -1 when nothing is left.
	 */
	static double nearLimitSq(int viewDistance) {
		double r = Math.min(NEAR, (double) viewDistance);
		if (TickControllerClientConfig.beRenderCullingActive)
			r = Math.min(r, TickControllerClientConfig.beRenderDistance);
		if (TickControllerClientConfig.otherBeRenderCullingActive)
			r = Math.min(r, TickControllerClientConfig.otherBeRenderDistance);
		r -= MARGIN;
		// Example: viewDistance 16 with no culling gives min(32, 16) - 2 = 14, so 196. A cap of 2
		// or less gives -1, which no distance fits.
		return r <= 0 ? -1 : r * r;
	}

	/** Inside the probe distance and roughly in front of the main camera. */
	static boolean nearAndInView(BlockPos it, Vec3 camera, int viewDistance) {
		double dx = it.getX() + 0.5 - camera.x;
		double dy = it.getY() + 0.5 - camera.y;
		double dz = it.getZ() + 0.5 - camera.z;
		double distSq = dx * dx + dy * dy + dz * dz;
		if (distSq > nearLimitSq(viewDistance)) return false;
		// A squared distance below 4 means within 2 blocks of the centre.
		if (distSq < 4) return true; // adjacent - counts as in view without a direction check
		Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
		if (cam == null) return false;
		Vector3f look = cam.getLookVector();
		double dot = dx * look.x() + dy * look.y() + dz * look.z();
		// Compares squares to skip a sqrt. With dot > 0 this equals cos(angle) > 0.7, taking the
		// look vector as unit length.
		return dot > 0 && dot * dot > IN_VIEW_COS * IN_VIEW_COS * distSq;
	}
}
