/*
 * Holds one entity's mutable bake record: a state code from the FRESH to REJECTED constants,
 * captured references and primitive values with their fill counts, capture results, bucket slots,
 * timing fields and bounds. It also holds one Seg per bucket giving that entity's index range,
 * order and offset there.
 */
package com.example.createtickcontroller.client.statue;

/**
 * Per-entity cache state.
 */
final class StatueBakeEntry {
    static final int FRESH = 0, PENDING = 1, CONFIRMED = 2, BAKED = 3, VOLATILE = 4, REJECTED = 5;
    /**
     * Indexed by the state constants, so STATE_NAMES[state] is the label for that state.
     */
    static final String[] STATE_NAMES = {"fresh","pending","confirmed","baked","unstable","refused"};

    int state = FRESH;
    Object[] refs = new Object[0];
    int refN;
    long[] prims = new long[12];
    int primN;
    long region;
    double ox, oy, oz;

    StatueBakeCapture.Result first, baked;
    StatueBakeBucket.Slot[] slots;
    long firstAt, until, verifyAt, lastSeen;
    int unstableCount;
    String reason;
    Object entity;
    boolean inPlace;
    // One segment per bucket; firstShared/lastShared bound the indices the last emit touched.
    Seg[] segs;
    int firstShared = -1, lastShared = -1;
    final float[] box = new float[6];
    int pendingFrame = -1, queuedMark = -1;
    final float[] rect = new float[6];

    static final class Seg {
        StatueBakeBucket.Slot slot;
        StatueBakeTypes.Info info;
        int start, end;
        boolean fixed;
        float[] unsafeBox;
        int[] order;
        int ox = 1, oy, oz;
    }
}
