package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.client.FpsMiscSwitches;
import com.example.createtickcontroller.client.GlSubmitSwitches;

import dev.engine_room.flywheel.backend.util.AtomicBitSet;

/**
 * Flywheel's {@link AtomicBitSet} with a non-empty flag: while the flag is off and
 * {@link FpsMiscSwitches#flwInstancerDirtyFlags} is on, {@link #isEmpty()} returns without
 * scanning the words. With {@link GlSubmitSwitches#flwDirtySetTestFirst} on, {@link #set(int)}
 * reads the bit first and skips the atomic OR when it is already set. Negative positions
 * always go to super.set.
 */
public final class FlwDirtyBitSet extends AtomicBitSet {

	// Set by every set(), cleared by clear().
	private volatile boolean maybeNonEmpty;

	@Override
	public void set(int position) {
		// While the flag is off the set is taken as empty, so the bit read is skipped.
		if (maybeNonEmpty && position >= 0 && GlSubmitSwitches.flwDirtySetTestFirst && get(position)) {
			return;
		}
		super.set(position);
		// Only the first set writes the volatile flag.
		if (!maybeNonEmpty) {
			maybeNonEmpty = true;
		}
	}

	@Override
	public void set(int low, int high) {
		super.set(low, high);
		if (!maybeNonEmpty) {
			maybeNonEmpty = true;
		}
	}

	@Override
	public void clear() {
		if (maybeNonEmpty) {
			// The flag is cleared before the bits. If the order were reversed, a set racing in
			// between could leave a bit set while isEmpty reports true.
			maybeNonEmpty = false;
		}
		super.clear();
	}

	@Override
	public boolean isEmpty() {
		// This fast path applies only while the switch is on; otherwise every call scans.
		if (!maybeNonEmpty && FpsMiscSwitches.flwInstancerDirtyFlags) {
			return true;
		}
		return super.isEmpty();
	}
}
