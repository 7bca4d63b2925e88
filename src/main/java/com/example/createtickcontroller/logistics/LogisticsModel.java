package com.example.createtickcontroller.logistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Immutable records describing Create logistics networks as recorded by a
 * server-side scan. Plain data, no Minecraft types.
 */
public final class LogisticsModel {
    private LogisticsModel() {}

    /** Sentinel for an absent position or id. */
    public static final long NONE = Long.MIN_VALUE;

    // ---- node kinds ------------------------------------------------------
    public static final int T_LINK = 0, T_PACK = 1, T_REPACK = 2, T_INV = 3,
            T_GAUGE = 4, T_TICKER = 5, T_REQ = 6, T_CLOTH = 7, T_FROG = 8, T_POST = 9,
            T_CHAIN = 10;
    /// Per-kind letter, name and display label, indexed by the T_* constants.
    public static final char[] LETTER = {'l', 'p', 'r', 'i', 'g', 't', 'q', 'c', 'f', 'b', 'n'};
    /**
     * TNAME and LABEL are indexed by the T_* constants like LETTER, so a new kind needs an entry
     * in all three arrays at its constant's index.
     */
    public static final String[] TNAME = {"link", "packager", "repackager", "inventory", "gauge",
            "ticker", "requester", "tableCloth", "frogport", "postbox", "chain"};
    /**
     * The display labels, in the same order as TNAME.
     */
    public static final String[] LABEL = {"Liaison de stock", "Emballeur", "Réemballeur",
            "Inventaire", "Jauge d'usine", "Télescripteur de stock", "Commandeur à redstone", "Nappe",
            "Crapauport à colis", "Boîte aux lettres", "Roue à chaîne roulante"};

    /// What a port's target is.
    public static final int TARGET_NONE = 0, TARGET_CHAIN = 1, TARGET_STATION = 2, TARGET_OTHER = 3;
    /** Panel slot short names and, in the same order, their enum names. */
    public static final String[] SLOT = {"TL", "TR", "BL", "BR"};
    /**
     * Matched to SLOT by index.
     */
    public static final String[] SLOT_ENUM = {"TOP_LEFT", "TOP_RIGHT", "BOTTOM_LEFT", "BOTTOM_RIGHT"};

    // ---- nodes: one record per node kind ---------------------------------
    /** Every node carries its dimension, block position, kind, block id and a pre-encoded div. */
    public sealed interface Raw permits LinkRaw, PackRaw, InvRaw, GaugeRaw, TickerRaw, ReqRaw, ClothRaw, PortRaw, ChainRaw {
        /**
         * Sealed, so every node kind must be listed in permits. type() depends on repack for
         * PackRaw and on postbox for PortRaw.
         */
        int dim(); long pos(); int type(); String block(); int div();
    }

    /** A stock link. */
    public record LinkRaw(int dim, long pos, String block, int power, boolean loaded,
                          long packPos, int div, boolean ghost) implements Raw { public int type() { return T_LINK; } }

    /** A packager or repackager. */
    public record PackRaw(int dim, long pos, String block, boolean repack, int queue,
                          boolean heldBox, String heldItem, String address, long invPos, long heldSince,
                          int div, boolean unpacking) implements Raw { public int type() { return repack ? T_REPACK : T_PACK; } }

    /** An inventory exposing a handler. */
    public record InvRaw(int dim, long pos, String block, String handler, int slots, int items,
                         int total, int div) implements Raw { public int type() { return T_INV; } }

    /** One connection into a gauge: source position, slot, amount and whether it is satisfied. */
    public record Conn(long pos, int slot, int amount, boolean ok) {}

    /** A factory gauge. {@code stock}, {@code promised}, {@code backoff} and
     *  {@code failStreak} are -1 when unreadable. */
    public record GaugeRaw(int dim, long pos, int slot, String block, String facing, UUID network,
                           boolean restocker, long packPos, String item, int amount, boolean upTo,
                           boolean satisfied, boolean promisedSatisfied, boolean waiting, boolean redstone,
                           String address, int stock, int promised, int backoff, int failStreak,
                           List<Conn> targetedBy, int promiseInterval, int promiseAge,
                           int promiseCount, long promSatSince, boolean missingAddress,
                           int panelsInBlock, int div)
            implements Raw { public int type() { return T_GAUGE; } }

    /** A stock ticker. */
    public record TickerRaw(int dim, long pos, String block, UUID freq, int div) implements Raw { public int type() { return T_TICKER; } }

    /** A redstone requester. */
    public record ReqRaw(int dim, long pos, String block, UUID freq, String address, boolean lastOk, int div)
            implements Raw { public int type() { return T_REQ; } }

    /** A table cloth, with the position of its ticker. */
    public record ClothRaw(int dim, long pos, String block, UUID freq, String address, long tickerPos,
                           int div) implements Raw { public int type() { return T_CLOTH; } }

    /** A frogport ({@code postbox} false) or postbox ({@code postbox} true).
     *  {@code failedExport}: 1 = the last export failed, 0 = it did not, -1 = unreadable.
     *  {@code targetKind} is one of the TARGET_* constants. */
    public record PortRaw(int dim, long pos, String block, boolean postbox, String address,
                          boolean accepts, int filled, int slots,
                          int failedExport, boolean animating,
                          int targetKind, long chainPos, long connection, float chainPosF,
                          String station, long packBelow, int div, StationRaw stationRef,
                          boolean dangling) implements Raw { public int type() { return postbox ? T_POST : T_FROG; } boolean backedUp() { return slots > 0 && filled >= slots; } }

    /** A train station reference. */
    public record StationRaw(String name, String rawName, int dim, long pos, UUID id) {}

    /** One connection of a chain conveyor: offset, packages on it and its length. */
    public record ChainConn(long off, int packages, float len) {}

    /** A chain conveyor. */
    public record ChainRaw(int dim, long pos, String block, int looping, int travelling,
                           int travelEntries, int capacity, float speed,
                           List<ChainConn> conns, int loopPorts, int travelPorts, int div,
                           boolean over,
                           boolean src,
                           float theo) implements Raw { public int type() { return T_CHAIN; } }

    /** A package. {@code to} is {@link #NONE} when it has no destination. */
    public record PkgRaw(int netId, int dim, long on, long to, float t, String item, String addr, int oid, int age, int loopTicks) {}

    /** Packages lying on the ground at one position: their count and addresses. */
    public record GroundRaw(int dim, long pos, int n, List<String> addrs) {}

    /** Sentinel: ground not read yet. */
    public static final List<GroundRaw> GROUND_PENDING = Collections.unmodifiableList(new ArrayList<>(0));

    /** Sentinel: packages not read yet. */
    public static final List<PkgRaw> PKGS_PENDING = Collections.unmodifiableList(new ArrayList<>(0));

    /** One row of a route table. */
    public record RouteRaw(String port, int dist, long next, boolean end) {}

    /** A route table: its entries, the total count and the ports involved. */
    public record RouteTable(List<RouteRaw> entries, int total, Set<String> ports) {}

    // ---- network record ---------------------------------------------------
    /** Summary of the promises for one item. */
    public record PromiseSum(String item, int oldestAge, int count, int entries) {}

    /**
     * noneLoaded is false for a network with no links at all, so only networks that have links but
     * none of them loaded report it.
     */
    public record NetMeta(UUID uuid, String id, String owner, boolean locked, int totalLinks, int loadedLinks,
                           List<PromiseSum> promises,
                           int createMissing) {
        /** True when the network has links but none of them is loaded. */
        public boolean noneLoaded() { return totalLinks > 0 && loadedLinks == 0; }
    }

    /**
     * Nodes are record keys in foreign, routes and orphans, so equality is by components, and two
     * nodes with identical components are the same key. packages and ground may hold the pending
     * sentinels, which readers compare by identity, so they must be passed through as they are.
     */
    public record RawNet(NetMeta meta, List<Raw> nodes, boolean capped, List<PkgRaw> packages,
                         List<GroundRaw> ground, Map<Raw, String> foreign,
                         Map<Raw, RouteTable> routes,
                         Set<Raw> orphans) {
    }

    public record TrainRaw(List<String> dest, UUID at, boolean pkg) {}

    public record Receiver(String filter, int dim, boolean unloaded) {}

    public record RawWorld(long seq, long gameTime, List<String> dims, Map<UUID, RawNet> nets, int gaugeTimer, Set<Receiver> receivers, List<TrainRaw> trains) {}
}
