package com.example.createtickcontroller.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.example.createtickcontroller.mixin.client.BoundTickingBlockEntityAccessor;
import com.example.createtickcontroller.mixin.client.RebindableTickingBlockEntityWrapperAccessor;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Parks client level block entity tickers that are beyond the reduced rate distance into a ring of
 * {@code farDivisor} slices, taking them out of the level's ticker list. Each game tick runs one slice;
 * a ticker that is removed drops out, and one that is no longer far (or is excluded, rebound or in a
 * Sable sub-level) goes back to the level via {@code addBlockEntityTicker}.
 */
public final class ClientTickerParking {

    /** The gate is bypassed while parked tickers run (see tickParked). */
    public static boolean tickingParked;

    private ClientTickerParking() {}

    /**
     * This is a snapshot taken at park time. The position and centre are cached and never re-read
     * while the ticker stays parked.
     */
    private static final class Parked {
        final TickingBlockEntity ticker;
        final RebindableTickingBlockEntityWrapperAccessor wrapper; // non-null for vanilla's Rebindable wrapper
        final TickingBlockEntity inner;                            // delegate at park time, to detect a rebind
        final BlockEntity be;
        final BlockPos pos;
        final double x, y, z;   // block centre, cached once
        /**
         * This is the CullingExclusions generation from park time or the last exclusion check. A
         * mismatch forces the exclusion to be checked again.
         */
        int gen;
        Parked(TickingBlockEntity ticker, BlockEntity be, int gen) {
            this.ticker = ticker;
            this.wrapper = ticker instanceof RebindableTickingBlockEntityWrapperAccessor w ? w : null;
            this.inner = wrapper != null ? wrapper.ctc$getTicker() : ticker;
            this.be = be;
            this.pos = be.getBlockPos();
            this.x = pos.getX() + 0.5;
            this.y = pos.getY() + 0.5;
            this.z = pos.getZ() + 0.5;
            this.gen = gen;
        }
    }

    /** Tickers parked during the current pass, keyed by identity. */
    private static final Set<TickingBlockEntity> parkedThisPass =
            Collections.newSetFromMap(new IdentityHashMap<>());

    @SuppressWarnings("unchecked")
    private static ArrayList<Parked>[] slices;
    /** Level the ring is bound to: a stale bucket can never cross into another level. */
    private static ClientLevel ringLevel;
    private static int sliceCount;
    private static int parkedCount;
    /** Camera captured once per game tick. */
    private static long camTick = Long.MIN_VALUE;
    private static double camX, camY, camZ;

    static boolean active() {
        return TickControllerClientConfig.clientTickerParking
                && TickControllerClientConfig.distanceTickReduction
                && TickControllerClientConfig.farDivisor > 1;   // far divisor 1: nothing to park
    }

    /**
     * Parks the ticker into the ring when it is far, checked one game tick in 16 per ticker.
     * Returns true when it was parked.
     */
    public static boolean tryPark(ClientLevel level, TickingBlockEntity ticker) {
        if (!active() || level != Minecraft.getInstance().level) return false;
        long now = level.getGameTime();
        // Due time check before the camera read, 15/16 of refused tickers skip the distance math.
        if ((now + System.identityHashCode(ticker) & 0xfL) != 0) {
            return false;
        }
        return enterRingIfFar(level, ticker, now);
    }

    private static boolean enterRingIfFar(ClientLevel level, TickingBlockEntity ticker, long now) {
        // The generation is read before the exclusion check in isFar. If it changes during the
        // check, the stored value is older and the ticker gets re-checked later.
        int gen = CullingExclusions.generation;
        BlockEntity be = blockEntityOf(ticker);
        if (!isFar(level, be, now)) return false;
        ensureRing(level);
        slices[slot(ticker)].add(new Parked(ticker, be, gen));
        parkedCount++;
        parkedThisPass.add(ticker);
        return true;
    }

    /**
     * True for tickers parked during this pass, so their removal is deferred.
     */
    public static boolean deferRemoval(TickingBlockEntity ticker) {
        return parkedThisPass.contains(ticker);
    }

    /** After the pass, strips the tickers parked during it out of the level's ticker list. */
    public static void endPass(List<TickingBlockEntity> levelTickers) {
        if (parkedThisPass.isEmpty()) return;
        // This is a single pass over the level list, keyed on ticker identity.
        levelTickers.removeIf(parkedThisPass::contains);
        parkedThisPass.clear();
    }

    /** Once per client level tick, runs the parked tickers in this game tick's slice and returns the
     *  ones no longer parkable to the level. */
    public static void tickParked(ClientLevel level) {
        if (slices == null || level != Minecraft.getInstance().level) return;
        // Tickers of the old level are dropped, not handed back, because they belong to a level
        // that is no longer rendered.
        if (level != ringLevel) { reset(); return; }     // ring left by an old level: never cross levels
        // The ring was sized for the old farDivisor. Everything goes back to the level, and the
        // next park builds a fresh ring.
        if (!active() || sliceCount != TickControllerClientConfig.farDivisor) { unparkAll(level); return; }
        long now = level.getGameTime();
        // floorMod keeps the index non-negative. For example, with sliceCount 8, game tick 21 runs
        // slice 5, so each parked ticker runs once every sliceCount ticks.
        ArrayList<Parked> slice = slices[(int) Math.floorMod(now, (long) sliceCount)];
        // When the tick rate is frozen, parked tickers are still unparked when due but are not
        // ticked.
        boolean runs = level.tickRateManager().runsNormally();
        if (!ClientTickSwitches.parkedTickerCache) {
            // Cache off: plain scan, re-resolving each ticker's block entity.
            for (int i = slice.size() - 1; i >= 0; i--) {
                TickingBlockEntity ticker = slice.get(i).ticker;
                if (ticker.isRemoved()) { removeAt(slice, i); continue; }   // removed: drop it
                if (!isFar(level, blockEntityOf(ticker), now)) {            // no longer far: back to the level
                    removeAt(slice, i);
                    level.addBlockEntityTicker(ticker);
                    continue;
                }
                if (runs && level.shouldTickBlocksAt(ticker.getPos())) tickParkedTicker(ticker);
            }
            return;
        }
        // Cached scan: positions cached at park time, exclusions re-checked only when their generation changes.
        refreshCamera(now);
        double nearSq = TickControllerClientConfig.reducedRateDistanceSq;
        double cx = camX, cy = camY, cz = camZ;
        int gen = CullingExclusions.generation;
        for (int i = slice.size() - 1; i >= 0; i--) {   // backwards, since removeAt swaps in the tail
            Parked p = slice.get(i);
            TickingBlockEntity ticker = p.ticker;
            // If the wrapper was rebound since park time, its delegate differs from the one
            // captured then.
            if (p.wrapper != null && p.wrapper.ctc$getTicker() != p.inner) {
                // The wrapper was rebound to another ticker: hand it back to the level.
                removeAt(slice, i);
                if (!ticker.isRemoved()) level.addBlockEntityTicker(ticker);
                continue;
            }
            // The cached scan checks the block entity captured at park time, not the ticker.
            if (p.be.isRemoved()) { removeAt(slice, i); continue; }         // removed: drop it
            if (p.gen != gen) {
                if (CullingExclusions.isExcluded(p.be.getClass())) {
                    removeAt(slice, i);
                    level.addBlockEntityTicker(ticker);
                    continue;
                }
                p.gen = gen;
            }
            double dx = cx - p.x, dy = cy - p.y, dz = cz - p.z;
            if (dx * dx + dy * dy + dz * dz <= nearSq) {
                removeAt(slice, i); level.addBlockEntityTicker(ticker); continue;
            }
            // One visit in 16, re-check whether it now sits in a Sable sub-level.
            if ((now + p.pos.hashCode() & 0xfL) == 0
                    && SableClientCompat.isInSubLevel(level, p.pos, now)) {
                removeAt(slice, i); level.addBlockEntityTicker(ticker); continue;   // sub level ship, live
            }
            if (runs && level.shouldTickBlocksAt(p.pos)) tickParkedTicker(ticker);
        }
    }

    private static void tickParkedTicker(TickingBlockEntity ticker) {
        // Lets ClientTickGate pass parked ticks through.
        tickingParked = true;
        // finally clears the flag even when tick throws, so the gate is never left bypassed.
        try {
            ticker.tick();
        } finally {
            tickingParked = false;
        }
    }

    private static void refreshCamera(long now) {
        // This is shared by isFar and tickParked, so both see the same camera within one game
        // tick.
        if (now != camTick) {            // once per game tick
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            Vec3 cam = camera.getPosition();
            camX = cam.x; camY = cam.y; camZ = cam.z;
            camTick = now;
        }
    }

    /** True for a non-virtual, non-excluded Create BE of this level beyond the reduced rate distance
     *  and outside Sable sub-levels. */
    private static boolean isFar(ClientLevel level, BlockEntity be, long now) {
        // A null or unbound block entity fails the instanceof check, so that ticker is never
        // parked.
        if (!(be instanceof SmartBlockEntity sbe) || sbe.isVirtual() || be.getLevel() != level) return false;
        if (CullingExclusions.isExcluded(be.getClass())) return false;
        refreshCamera(now);
        BlockPos pos = be.getBlockPos();
        double dx = camX - (pos.getX() + 0.5);
        double dy = camY - (pos.getY() + 0.5);
        double dz = camZ - (pos.getZ() + 0.5);
        if (dx * dx + dy * dy + dz * dz <= TickControllerClientConfig.reducedRateDistanceSq) return false;
        return !SableClientCompat.isInSubLevel(level, pos, now);
    }

    private static BlockEntity blockEntityOf(TickingBlockEntity ticker) {
        TickingBlockEntity inner = ticker;
        if (inner instanceof RebindableTickingBlockEntityWrapperAccessor wrapper) {
            inner = wrapper.ctc$getTicker();
        }
        // This returns null for tickers that are not bound block entity tickers.
        return inner instanceof BoundTickingBlockEntityAccessor bound ? bound.ctc$getBlockEntity() : null;
    }

    private static void ensureRing(ClientLevel level) {
        // The ring is only rebuilt on first use or a level change. A rebuild discards whatever the
        // old ring held.
        if (slices != null && ringLevel == level) return;
        sliceCount = TickControllerClientConfig.farDivisor;
        slices = new ArrayList[sliceCount];
        for (int i = 0; i < sliceCount; i++) slices[i] = new ArrayList<>();
        ringLevel = level;
        parkedCount = 0;
    }

    private static int slot(TickingBlockEntity ticker) {
        // The multiply spreads the identity hashes across slices. floorMod is needed because the
        // product can be negative, and the result lies in 0..sliceCount-1.
        return Math.floorMod(System.identityHashCode(ticker) * -1640531527, sliceCount);
    }

    private static void removeAt(ArrayList<Parked> list, int i) {
        int last = list.size() - 1;
        // Order is not preserved. When i is the last index, the element is set onto itself and
        // then removed.
        list.set(i, list.get(last));     // swap remove
        list.remove(last);
        parkedCount--;
    }

    private static void unparkAll(ClientLevel level) {
        for (ArrayList<Parked> slice : slices) {
            for (Parked parked : slice) {
                if (!parked.ticker.isRemoved()) level.addBlockEntityTicker(parked.ticker);
            }
        }
        reset();
    }

    /**
     * Parked tickers are dropped without being re-added anywhere; unparkAll hands them back to the
     * level first.
     */
    public static void reset() {
        slices = null;
        ringLevel = null;
        sliceCount = 0;
        parkedCount = 0;
    }

    public static int parkedCount() {
        return parkedCount;
    }
}
