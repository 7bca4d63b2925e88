package com.example.createtickcontroller.client;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * A BE array's cull cache, parallel arrays by slot index.
 */
public final class BeSlots {
    /**
     * VALID marks a non-null entry; null entries keep flags 0.
     */
    public static final byte VALID = 1;
    public static final byte SMART = 2;
    public static final byte EXCLUDED = 4;

    /** Drop mask bits for {@link #filtered}. */
    public static final int DROP_SMART = 1;
    public static final int DROP_OTHER = 2;

    /** The array this cache was built from, for caller verification. */
    public final BlockEntity[] source;
    /** A private copy of the BEs, by slot. */
    public final BlockEntity[] refs;
    /** Block coordinates, three per slot. */
    public final int[] pos;
    public final byte[] flags;
    /** The exclusion generation this cache was built against. */
    public final int generation;
    /** The render bounding box the cached box values were read from, per slot. */
    public final AABB[] boxRef;
    /** Cached render bounding box values, six per slot. */
    public final double[] box;

    /** Filtered views, by drop mask. */
    private final BeSlots[] filtered = new BeSlots[4];

    /**
     * Shared empty cache returned when a filter drops every slot.
     */
    public static final BeSlots EMPTY = new BeSlots(new BlockEntity[0], 0);

    private BeSlots(BlockEntity[] source, int generation) {
        // refs is a copy, so later changes to the source array do not shift slots; source is kept
        // for the identity check in computeVerdict.
        this(source, source.clone(), generation);
    }

    private BeSlots(BlockEntity[] source, BlockEntity[] refs, int generation) {
        int n = refs.length;
        this.source = source;
        this.refs = refs;
        this.pos = new int[3 * n];
        this.flags = new byte[n];
        this.generation = generation;
        this.boxRef = new AABB[n];
        this.box = new double[6 * n];
    }

    /** True when a valid, non-excluded slot of this kind is dropped by {@code mode}. */
    public static boolean dropped(byte f, int mode) {
        // Null and excluded slots are always kept.
        if ((f & VALID) != 0 && (f & EXCLUDED) == 0) {
            return (f & SMART) != 0 ? (mode & DROP_SMART) != 0 : (mode & DROP_OTHER) != 0;
        }
        return false;
    }

    /**
     * The cache without the slots {@code mode} drops, built once per mode. Returns this when nothing is dropped and {@link #EMPTY} when everything is.
     */
    public BeSlots filtered(int mode) {
        // Views are cached per mode. Modes 0 to 3 index the four-element array, and flags never
        // change after build.
        BeSlots s = filtered[mode];
        if (s != null) return s;
        int n = refs.length, kept = 0;
        for (int i = 0; i < n; i++) {
            if (!dropped(flags[i], mode)) kept++;
        }
        if (kept == n) {
            s = this;
        } else if (kept == 0) {
            s = EMPTY;
        } else {
            BlockEntity[] rs = new BlockEntity[kept];
            for (int i = 0, k = 0; i < n; i++) if (!dropped(flags[i], mode)) rs[k++] = refs[i];
            // The filtered view has its own new source array. Its position, flag and box caches
            // are copied in order.
            s = new BeSlots(rs, rs.clone(), generation);
            for (int i = 0, k = 0; i < n; i++) {
                if (dropped(flags[i], mode)) continue;
                s.flags[k] = flags[i];
                System.arraycopy(pos, 3 * i, s.pos, 3 * k, 3);
                s.boxRef[k] = boxRef[i];
                System.arraycopy(box, 6 * i, s.box, 6 * k, 6);
                k++;
            }
        }
        filtered[mode] = s;
        return s;
    }

    public static BeSlots build(BlockEntity[] tick) {
        int gen = CullingExclusions.generation;
        BeSlots s = new BeSlots(tick, gen);
        BlockEntity[] refs = s.refs;
        for (int i = 0; i < refs.length; i++) {
            BlockEntity be = refs[i];
            // Null entries keep zeroed position and flags, so no flag bit is set for them.
            if (be == null) continue;
            BlockPos p = be.getBlockPos();
            s.pos[3 * i] = p.getX();
            s.pos[3 * i + 1] = p.getY();
            s.pos[3 * i + 2] = p.getZ();
            byte f = VALID;
            if (be instanceof SmartBlockEntity) f |= SMART;
            // Exclusion is captured at build time; the recorded generation lets callers detect
            // when it is stale.
            if (CullingExclusions.isExcluded(be.getClass())) f |= EXCLUDED;
            s.flags[i] = f;
        }
        return s;
    }
}
