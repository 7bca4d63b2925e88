package com.example.createtickcontroller.util;

/**
 * Event counter striped over 64 padded slots picked by thread id, so that
 * threads rarely write the same slot. Increments are plain, unsynchronized
 * adds; {@link #sum} adds up every slot. Never reset.
 */
public final class StripedCounter {
    private static final int STRIPES = 64;
    /** Slots are 8 longs (64 bytes) apart, keeping distinct stripes on distinct cache lines. */
    private static final int PAD = 8;
    /**
     * Slot i sits at index PAD + i × PAD, leaving the first 8 longs unused. Example: thread id 70
     * gives 70 & 63 = 6, index 56.
     */
    private final long[] cells = new long[PAD + STRIPES * PAD];

    /** Adds one to the caller's stripe. */
    public void inc() {
        // Threads whose ids share the low six bits share a slot.
        cells[PAD + (int) (Thread.currentThread().threadId() & (STRIPES - 1)) * PAD]++;
    }

    /** Adds {@code n} to the caller's stripe. */
    public void add(long n) {
        cells[PAD + (int) (Thread.currentThread().threadId() & (STRIPES - 1)) * PAD] += n;
    }

    /** Sum over all stripes. */
    public long sum() {
        long s = 0;
        for (int i = 0; i < STRIPES; i++) {
            s += cells[PAD + i * PAD];
        }
        return s;
    }
}
