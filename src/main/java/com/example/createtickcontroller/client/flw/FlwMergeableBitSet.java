package com.example.createtickcontroller.client.flw;

import dev.engine_room.flywheel.backend.util.AtomicBitSet;

/** An {@link AtomicBitSet} that tracks whether any bit was set since the
 * last pass. */
public final class FlwMergeableBitSet extends AtomicBitSet {
    // Seeded true so the first pass counts as touched.
    private volatile boolean touched = true;

    @Override
    public void set(int bitIndex) {
        super.set(bitIndex);
        // Tests first, so a set while already touched does no volatile write.
        if (!touched) touched = true;
    }

    @Override
    public void set(int startIndex, int endIndex) {
        super.set(startIndex, endIndex);
        if (!touched) touched = true;
    }

    /** Returns {@code true} if no bit was set since the last pass; otherwise
     * clears the flag and returns {@code false}. */
    public boolean beginPass() {
        // The first call returns false, because touched starts true.
        if (!touched) return true;
        touched = false;
        return false;
    }
}
