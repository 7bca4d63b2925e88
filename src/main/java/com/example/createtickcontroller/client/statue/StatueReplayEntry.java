package com.example.createtickcontroller.client.statue;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class StatueReplayEntry {
    /**
     * These values index STATE_NAMES, so the two lists must stay in the same order: VOLATILE
     * prints as "unstable" and REJECTED as "refused".
     */
    static final int FRESH = 0, PENDING = 1, READY = 2, VOLATILE = 3, REJECTED = 4;
    static final String[] STATE_NAMES = {"fresh", "pending", "ready", "unstable", "refused"};
    // Replay state of one statue; see StatueReplay for the lifecycle.
    int state = FRESH;           // one of the constants above
    Object[] refs = new Object[0];
    int refN;
    final long[] prims = new long[9];
    boolean primSet;
    double ox, oy, oz;
    StatueReplayRecorder.Rec first;
    StatueReplayRecorder.Rec rec;
    float[] pos;
    boolean extending;
    boolean listed;
    // The textures the replay has used so far.
    Set<ResourceLocation> textures;
    long firstAt, until, verifyAt, lastSeen;
    int unstableCount, checks;
    String reason;
    Object entity;               // the statue
}
