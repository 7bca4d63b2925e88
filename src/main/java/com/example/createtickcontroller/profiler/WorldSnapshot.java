/*
 * Builds the world map data served to the dashboard: per-dimension sets of loaded and ticking
 * chunks, player positions and Sable ship lists. serverTick runs only while the profiler is active
 * and does real work once every REFRESH_TICKS ticks. Each refresh swaps in new immutable
 * collections through volatile fields, so readers on other threads see either the old value or the
 * new one. chunkLayerVersion moves only when a chunk set differs from the last one, or on clear,
 * which lets the dashboard tell when chunk layers need to be resent.
 */
package com.example.createtickcontroller.profiler;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.compat.SableCompat;
import com.example.createtickcontroller.mixin.ChunkMapAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * World map data for the dashboard: ticking and loaded chunks per dimension, players and Sable
 * ships. Refreshed on the server thread every {@link #REFRESH_TICKS} ticks while the profiler is
 * watched; each field is replaced whole, so web threads can iterate what they read.
 */
public final class WorldSnapshot {

    /**
     * One player's name, dimension id and horizontal position; height is not recorded.
     */
    public record PlayerMark(String name, String dim, double x, double z) {}

    /**
     * 20 ticks, so a refresh about once a second at the normal tick rate.
     */
    private static final int REFRESH_TICKS = 20;

    /** Dimension id -> packed chunk positions (sorted). */
    public static volatile Map<String, long[]> tickingChunks = Map.of();
    /**
     * Same shape as tickingChunks, but for every chunk whose holder has a full LevelChunk;
     * tickingChunks is a subset of it.
     */
    public static volatile Map<String, long[]> loadedChunks = Map.of();
    /** Bumped only when a chunk set changes, so the dashboard can skip unchanged layers. */
    public static volatile long chunkLayerVersion = 0;
    public static volatile List<PlayerMark> players = List.of();
    public static volatile List<SableCompat.ShipInfo> ships = List.of();
    public static volatile List<SableCompat.HeldShipInfo> heldShips = List.of();

    /**
     * Countdown to the next refresh. It is touched only from serverTick and clear, so it needs no
     * volatile. Zero makes the next active tick refresh at once.
     */
    private static int untilRefresh = 0;

    private WorldSnapshot() {}

    /** Chunk x of a packed position (low 32 bits, as ChunkPos.asLong packs it). */
    public static int chunkX(long packed) {
        // The cast keeps the low 32 bits. For example, x = -1, z = 2 packs as 0x00000002FFFFFFFF,
        // giving x = -1.
        return (int) packed;
    }

    /** Chunk z of a packed position (high 32 bits). */
    public static int chunkZ(long packed) {
        // The unsigned shift moves the high half down before the cast; for the same value it gives
        // z = 2.
        return (int) (packed >>> 32);
    }

    public static void serverTick(MinecraftServer server) {
        // Nothing is gathered while no one watches the profiler, and the countdown is frozen
        // meanwhile.
        if (!TickProfiler.isActive()) return;
        // Pre-decrement: from 0 it reaches -1 and refreshes at once; after a reset to 20 it skips
        // 19 ticks and refreshes on the 20th.
        if (--untilRefresh > 0) return;
        untilRefresh = REFRESH_TICKS;
        // A failure in the chunk scan is logged at debug level and skipped, so players and ships
        // are still refreshed this tick.
        try {
            refreshChunks(server);
        } catch (Throwable t) {
            CreateTickController.LOGGER.debug("[CTC] world snapshot: chunk layers unavailable: {}", t.toString());
        }
        List<PlayerMark> marks = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            marks.add(new PlayerMark(p.getGameProfile().getName(), p.level().dimension().location().toString(),
                    p.getX(), p.getZ()));
        }
        players = List.copyOf(marks);
        List<SableCompat.ShipInfo> s = new ArrayList<>();
        List<SableCompat.HeldShipInfo> h = new ArrayList<>();
        // collect fills both lists in one pass; they are copied afterwards so readers never see
        // them mid-fill.
        SableCompat.collect(server, s, h);
        ships = List.copyOf(s);
        heldShips = List.copyOf(h);
    }

    private static void refreshChunks(MinecraftServer server) {
        // TreeMap keeps dimension ids sorted, so the maps come out in the same order every
        // refresh.
        Map<String, long[]> ticking = new TreeMap<>();
        Map<String, long[]> loaded = new TreeMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            LongArrayList t = new LongArrayList();
            LongArrayList l = new LongArrayList();
            for (Long2ObjectMap.Entry<ChunkHolder> e : ((ChunkMapAccessor) level.getChunkSource().chunkMap)
                    .createTickController$getVisibleChunkMap().long2ObjectEntrySet()) {
                ChunkHolder holder = e.getValue();
                // Holders whose latest chunk is not a full LevelChunk are skipped, so neither
                // layer includes them.
                if (!(holder.getLatestChunk() instanceof LevelChunk)) continue;
                l.add(e.getLongKey());
                // A chunk counts as ticking only if it is loaded; a holder with a ticking chunk is
                // added to both lists.
                if (holder.getTickingChunk() != null) t.add(e.getLongKey());
            }
            String dim = level.dimension().location().toString();
            ticking.put(dim, sorted(t));
            loaded.put(dim, sorted(l));
        }
        // When nothing changed, the old maps and version stay, so the dashboard can skip resending
        // unchanged layers.
        if (same(ticking, tickingChunks) && same(loaded, loadedChunks)) return;
        tickingChunks = Collections.unmodifiableMap(ticking);
        loadedChunks = Collections.unmodifiableMap(loaded);
        // Incremented after both maps are set, so a reader that sees the new version also sees the
        // new maps.
        chunkLayerVersion++;
    }

    private static long[] sorted(LongArrayList list) {
        long[] a = list.toLongArray();
        // Sorting makes equal sets produce equal arrays whatever the holder map's order, which the
        // comparison in same relies on.
        Arrays.sort(a);
        return a;
    }

    private static boolean same(Map<String, long[]> a, Map<String, long[]> b) {
        // Comparing key sets first guarantees b.get below finds an array for every key of a.
        if (!a.keySet().equals(b.keySet())) return false;
        for (Map.Entry<String, long[]> e : a.entrySet()) {
            if (!Arrays.equals(e.getValue(), b.get(e.getKey()))) return false;
        }
        return true;
    }

    /** Empties the snapshot; the layer version moves on, so no client keeps stale layers. */
    public static void clear() {
        tickingChunks = Map.of();
        loadedChunks = Map.of();
        chunkLayerVersion++;
        players = List.of();
        ships = List.of();
        heldShips = List.of();
        // Zeroing the countdown makes the first active tick after a clear refresh immediately.
        untilRefresh = 0;
    }
}
