package com.example.createtickcontroller.client;

import com.example.createtickcontroller.client.bench.RemeshStats;
import com.example.createtickcontroller.client.replay.BeReplay;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.neoforged.fml.ModList;

/**
 * Decides whether light updates need to mark render sections dirty. Sections whose light data did
 * not really change are skipped.
 */
public final class RemeshFilter {

    private static final LongOpenHashSet REAL_CHANGED = new LongOpenHashSet();
    private static LongSet swapAffected;
    private static boolean swapNothingChanged;
    private static Thread swapThread;

    /**
     * 0 means not yet checked, 1 loaded, -1 not loaded. A throwing ModList counts as not loaded.
     */
    private static int sodiumState;

    static boolean sodium() {
        int s = sodiumState;
        if (s == 0) {
            boolean loaded;
            try {
                loaded = ModList.get() != null && ModList.get().isLoaded("sodium");
            } catch (Throwable t) {
                loaded = false;
            }
            sodiumState = s = (loaded ? 1 : -1);
        }
        return s > 0;
    }

    public static final int V_UNKNOWN = -1;
    public static final int V_CHANGED = 0;
    public static final int V_IDENTICAL = 1;

    private static long pendingSection = Long.MIN_VALUE;
    private static int pendingVerdict = V_UNKNOWN;
    private static int pendingMask;
    private static LightLayer pendingLayer;

    public static int currentServerVerdict = V_UNKNOWN;
    public static LightLayer currentServerLayer;

    /**
     * One bit per section in the 3x3x3 block around a section, indexed by bit().
     */
    private static final int ALL_27 = 0x7FFFFFF;

    /**
     * bit(0,0,0) = 9 + 3 + 1 = 13, the section itself.
     */
    private static final int CENTER_BIT = 1 << 13;

    private RemeshFilter() {}

    public static void beginSwap(LongSet changed, LongSet affected,
                                 Long2ObjectMap<DataLayer> visibleMap, Long2ObjectMap<DataLayer> updatingMap) {
        // Cleared first so every early return leaves verdicts at V_UNKNOWN.
        swapAffected = null;
        if (affected == null || affected.isEmpty()) return;
        boolean sodiumSwitch = RemeshSwitches.skipUnchangedLightSections && sodium();
        // The comparison is only worth doing when skipping is possible or stats are recording.
        if (!sodiumSwitch && !RemeshStats.ACTIVE) return;

        REAL_CHANGED.clear();
        if (changed != null && !changed.isEmpty()) {
            for (LongIterator it = changed.iterator(); it.hasNext(); ) {
                long s = it.nextLong();
                // A listed section counts only if its visible and updating data really differ.
                if (!sameContent(visibleMap.get(s), updatingMap.get(s))) REAL_CHANGED.add(s);
            }
        }
        swapNothingChanged = REAL_CHANGED.isEmpty();
        // Verdicts apply only on this thread; other threads get V_UNKNOWN.
        swapThread = Thread.currentThread();
        swapAffected = affected;
    }

    public static void endSwap() {
        swapAffected = null;
        // Shrinks the set after an unusually large swap so its capacity isn't kept.
        if (REAL_CHANGED.size() > 4096) REAL_CHANGED.trim(64);
        REAL_CHANGED.clear();
    }

    public static int clientLightVerdict(int x, int y, int z) {
        LongSet affected = swapAffected;
        if (affected == null || Thread.currentThread() != swapThread) return V_UNKNOWN;
        if (!affected.contains(SectionPos.asLong(x, y, z))) return V_UNKNOWN;
        if (swapNothingChanged) return V_IDENTICAL;
        // Light seen by a section depends on its neighbours, so a real change anywhere in the
        // 3x3x3 block counts.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (REAL_CHANGED.contains(
                            SectionPos.asLong(x + dx, y + dy, z + dz))) return V_CHANGED;
                }
            }
        }
        return V_IDENTICAL;
    }

    public static boolean allowClientLightDirty(int x, int y, int z) {
        if (swapAffected == null) return true;
        int v = clientLightVerdict(x, y, z);
        boolean skip = v == V_IDENTICAL && RemeshSwitches.skipUnchangedLightSections && sodium();
        if (RemeshStats.ACTIVE) RemeshStats.clientLight(v, skip);
        if (skip) { RemeshSwitches.skippedClientLightSections++; return false; }
        return true;
    }

    public static void beforeServerSection(LevelLightEngine engine, LightLayer layer, SectionPos pos,
                                           DataLayer incoming) {
        // Reset first so a failed lookup or early return never leaves a stale verdict for
        // allowServerSectionDirty.
        pendingSection = Long.MIN_VALUE;
        pendingVerdict = V_UNKNOWN;
        pendingMask = ALL_27;
        currentServerVerdict = V_UNKNOWN;
        currentServerLayer = null;
        boolean identical = RemeshSwitches.skipIdenticalServerLight;
        boolean border = RemeshSwitches.serverLightBorderOnly;
        boolean diag = RemeshStats.ACTIVE;
        if (!identical && !border && !diag) return;
        if (incoming == null || engine == null || layer == null) return;

        DataLayer current;
        try { current = engine.getLayerListener(layer).getDataLayerData(pos); }
        catch (Throwable t) { return; }

        // Set before the null check, so with no current data the verdict stays unknown but the
        // layer is still reported.
        pendingSection = pos.asLong();
        pendingLayer = layer;
        if (current == null) return;
        if (sameContent(current, incoming)) {
            pendingVerdict = V_IDENTICAL;
            pendingMask = 0;
        } else {
            pendingVerdict = V_CHANGED;
            // The mask is only computed when border-only mode or stats will use it.
            if (border || diag) pendingMask = borderMask(current, incoming);
        }
    }

    public static boolean allowServerSectionDirty(ClientLevel level, int x, int y, int z) {
        long key = SectionPos.asLong(x, y, z);
        // A verdict applies only to the section prepared just before, and it is consumed here.
        int verdict = pendingSection == key ? pendingVerdict : V_UNKNOWN;
        int mask = pendingSection == key ? pendingMask : ALL_27;
        LightLayer layer = pendingSection == key ? pendingLayer : null;
        pendingSection = Long.MIN_VALUE;
        pendingVerdict = V_UNKNOWN;

        boolean diag = RemeshStats.ACTIVE;
        if (verdict == V_IDENTICAL && RemeshSwitches.skipIdenticalServerLight) {
            RemeshSwitches.skippedServerLightSections++;
            if (diag) RemeshStats.serverLight(layer, verdict, true, 27, 0);
            return false;
        }
        // A full mask saves nothing, so it takes the normal path.
        if (verdict == V_CHANGED && RemeshSwitches.serverLightBorderOnly && mask != ALL_27) {
            // The centre is always marked. For example, an interior-only change marks 1 section
            // and saves 26.
            int marked = markMask(x, y, z, mask | CENTER_BIT);
            if (BeReplay.enabled) BeReplay.onLightSectionDirty(x, y, z);
            RemeshSwitches.reducedServerLightSections++;
            RemeshSwitches.savedServerLightMarks += (27 - marked);
            if (diag) RemeshStats.serverLight(layer, verdict, true, 27 - marked, marked);
            return false;
        }
        if (diag) {
            RemeshStats.serverLight(layer, verdict, false, 0, 27);
            if (verdict == V_CHANGED) {
                // Marks that border-only mode would have saved had it been on.
                RemeshStats.serverLightBorderEstimate(27 - Integer.bitCount(mask | CENTER_BIT));
            }
        }
        // Stays visible until afterServerSectionDirty clears it.
        currentServerVerdict = verdict;
        currentServerLayer = layer;
        return true;
    }

    public static void afterServerSectionDirty() {
        pendingSection = Long.MIN_VALUE;
        pendingVerdict = V_UNKNOWN;
        currentServerVerdict = V_UNKNOWN;
        currentServerLayer = null;
    }

    private static int markMask(int x, int y, int z, int mask) {
        LevelRenderer renderer = Minecraft.getInstance().levelRenderer;
        int n = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if ((mask & (1 << bit(dx, dy, dz))) != 0) {
                        renderer.setSectionDirty(x + dx, y + dy, z + dz);
                        n++;
                    }
                }
            }
        }
        return n;
    }

    // Index of a neighbour offset (each -1..1) in the 27-bit section mask.
    private static int bit(int dx, int dy, int dz) {
        return (dx + 1) * 9 + (dy + 1) * 3 + (dz + 1);
    }

    /**
     * A layer holds 2048 bytes, two 4-bit values each. The low nibble is the even x. Example:
     * i=130 gives y=1, z=0, x0=4.
     */
    static int borderMask(DataLayer a, DataLayer b) {
        byte[] da = bytes(a, TMP_A);
        byte[] db = bytes(b, TMP_B);
        if (da == null || db == null) return ALL_27;
        int mask = 0;
        for (int i = 0; i < 2048; i++) {
            int d = (da[i] ^ db[i]) & 0xFF;
            if (d == 0) continue;
            int y = i >> 7;
            int z = (i >> 3) & 0xF;
            int x0 = (i & 7) << 1;
            if ((d & 0x0F) != 0) mask |= around(x0, y, z);
            if ((d & 0xF0) != 0) mask |= around(x0 + 1, y, z);
            // Stops early once every neighbour is already included.
            if (mask == ALL_27) return mask;
        }
        return mask;
    }

    /**
     * Cells on a face reach the neighbour on that side, and edge or corner cells add diagonals.
     * Example: x=0, z=15 on a middle y gives 4 bits.
     */
    private static int around(int x, int y, int z) {
        int m = 0;
        int x0 = x == 0 ? -1 : 0;
        int x1 = x == 15 ? 1 : 0;
        int y0 = y == 0 ? -1 : 0;
        int y1 = y == 15 ? 1 : 0;
        int z0 = z == 0 ? -1 : 0;
        int z1 = z == 15 ? 1 : 0;
        for (int dx = x0; dx <= x1; dx++)
            for (int dy = y0; dy <= y1; dy++)
                for (int dz = z0; dz <= z1; dz++)
                    m |= 1 << bit(dx, dy, dz);
        return m;
    }

    /**
     * Shared by every borderMask call.
     */
    private static final byte[] TMP_A = new byte[2048];
    private static final byte[] TMP_B = new byte[2048];

    /**
     * Homogeneous layers are expanded into tmp. Null means no single fill value could be
     * confirmed.
     */
    private static byte[] bytes(DataLayer l, byte[] tmp) {
        if (!l.isDefinitelyHomogenous()) return l.getData();
        int v = homogeneousValue(l);
        if (v < 0) return null;
        Arrays.fill(tmp, (byte) (v | (v << 4)));
        return tmp;
    }

    /**
     * The same reference counts as equal, and null against non-null as different. An unconfirmed
     * homogeneous value never matches.
     */
    public static boolean sameContent(DataLayer a, DataLayer b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        boolean ha = a.isDefinitelyHomogenous();
        boolean hb = b.isDefinitelyHomogenous();
        if (ha && hb) {
            int va = homogeneousValue(a);
            return va >= 0 && va == homogeneousValue(b);
        }
        if (ha) return filledWith(b.getData(), homogeneousValue(a));
        if (hb) return filledWith(a.getData(), homogeneousValue(b));
        return Arrays.equals(a.getData(), b.getData());
    }

    private static int homogeneousValue(DataLayer l) {
        // -1 when no value 0..15 is confirmed.
        for (int v = 0; v < 16; v++) if (l.isDefinitelyFilledWith(v)) return v;
        return -1;
    }

    private static boolean filledWith(byte[] data, int v) {
        if (v < 0 || data == null || data.length != 2048) return false;
        // Both nibbles hold v, so 15 gives 0xFF.
        byte p = (byte) (v | (v << 4));
        for (byte b : data) if (b != p) return false;
        return true;
    }
}
