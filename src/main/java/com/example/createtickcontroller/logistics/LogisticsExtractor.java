/*
 * Turns the live state of Create's logistics blocks into immutable raw records grouped by
 * logistics network, spreading the reads over server ticks so each tick stays within a nanoTime
 * budget. tick runs an optional ground-package scan and then step, which calls stepOne repeatedly.
 * stepOne drains the FIFO reader queue before it advances the current phase, so the packagers,
 * inventories, ports, chains and package samples found by one handler are read before the phase
 * moves on. Readers write into per-dimension, per-kind maps keyed by packed block positions: a
 * full pass fills the next table set and mirrors each write into the current store, while a
 * dynamic pass writes only the store. The done sets, cleared at each pass start, stop a position
 * from being read twice in one pass, and the Members lists saved by finish tell later dynamic
 * passes which positions belong to which network.
 */
package com.example.createtickcontroller.logistics;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.logistics.LogisticsModel.ChainConn;
import com.example.createtickcontroller.logistics.LogisticsModel.ChainRaw;
import com.example.createtickcontroller.logistics.LogisticsModel.ClothRaw;
import com.example.createtickcontroller.logistics.LogisticsModel.Conn;
import com.example.createtickcontroller.logistics.LogisticsModel.GaugeRaw;
import com.example.createtickcontroller.logistics.LogisticsModel.GroundRaw;
import com.example.createtickcontroller.logistics.LogisticsModel.InvRaw;
import com.example.createtickcontroller.logistics.LogisticsModel.LinkRaw;
import com.example.createtickcontroller.logistics.LogisticsModel.NetMeta;
import com.example.createtickcontroller.logistics.LogisticsModel.PackRaw;
import com.example.createtickcontroller.logistics.LogisticsModel.PkgRaw;
import com.example.createtickcontroller.logistics.LogisticsModel.PortRaw;
import com.example.createtickcontroller.logistics.LogisticsModel.PromiseSum;
import com.example.createtickcontroller.logistics.LogisticsModel.Raw;
import com.example.createtickcontroller.logistics.LogisticsModel.RawNet;
import com.example.createtickcontroller.logistics.LogisticsModel.RawWorld;
import com.example.createtickcontroller.logistics.LogisticsModel.Receiver;
import com.example.createtickcontroller.logistics.LogisticsModel.ReqRaw;
import com.example.createtickcontroller.logistics.LogisticsModel.RouteRaw;
import com.example.createtickcontroller.logistics.LogisticsModel.RouteTable;
import com.example.createtickcontroller.logistics.LogisticsModel.StationRaw;
import com.example.createtickcontroller.logistics.LogisticsModel.TickerRaw;
import com.simibubi.create.Create;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity.ConnectionStats;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorPackage;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorRoutingTable;
import com.simibubi.create.content.logistics.box.PackageEntity;
import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlock;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelConnection;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelPosition;
import com.simibubi.create.content.logistics.packagePort.PackagePortBlockEntity;
import com.simibubi.create.content.logistics.packagePort.PackagePortTarget;
import com.simibubi.create.content.logistics.packagePort.frogport.FrogportBlockEntity;
import com.simibubi.create.content.logistics.packagePort.postbox.PostboxBlockEntity;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.repackager.RepackagerBlockEntity;
import com.simibubi.create.content.logistics.packagerLink.LogisticsNetwork;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlock;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlockEntity;
import com.simibubi.create.content.logistics.packagerLink.RequestPromiseQueue;
import com.simibubi.create.content.logistics.redstoneRequester.AutoRequestData;
import com.simibubi.create.content.logistics.redstoneRequester.RedstoneRequesterBlockEntity;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlockEntity;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.item.SmartInventory;
import com.simibubi.create.infrastructure.config.AllConfigs;

import it.unimi.dsi.fastutil.booleans.BooleanArrayList;
import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Reads Create's logistics state into a {@link RawWorld} for {@link LogisticsEncoder} to serialize. Two
 * pass types:
 * <ul>
 * <li><b>full</b>: networks, every link and every candidate are re-read, so new blocks are found and
 * the memberships used by dynamic passes are rebuilt.</li>
 * <li><b>dynamic</b>: only the networks currently viewed in detail, read from their known memberships,
 * with package sampling and routing tables.</li>
 * </ul>
 * The work is split into small handlers that each report a cost in units; {@link #tick} runs them until
 * the deadline, and once heavy work remains past the soft deadline the rest continues next tick. A
 * completed pass is published all at once.
 */
final class LogisticsExtractor {

    /**
     * Per-network ceiling. member() stops recording positions at this count and marks the build
     * capped, and addNode() refuses further nodes at the same count, so an assembled node list
     * never grows past it.
     */
    static final int CAP_NODES = 5000;
    static final long FULL_INTERVAL_MS = 5_000;      // full pass
    static final long DYN_INTERVAL_MS = 1_000;       // dynamic pass while someone views
    static final int CRAWL_EVERY = 3;                // crawl around links every this many full passes

    /**
     * Handlers report their cost in units. step checks the clock once the running sum reaches this
     * value and then restarts the sum at 1. A handler that returns CHECK_EVERY therefore forces a
     * clock check right after it, while handlers returning 0 or 1 are batched about eight at a
     * time between checks.
     */
    static final int CHECK_EVERY = 8;    // units between deadline checks
    static final int HEAVY = 8;
    /**
     * Each link-discovery handler copies up to 16 link positions and reports CHECK_EVERY. A
     * network with 100 links takes one handler to snapshot its links, seven to copy them (0, 16,
     * ... 96) and one more to build its metadata.
     */
    static final int LINKS_PER_UNIT = 16;    // link discovery amortizes
    /**
     * stepAssemble looks up this many Members entries per handler. A network capped at 5000
     * members is assembled over 79 handlers (5000 / 64 rounded up).
     */
    static final int ASSEMBLE_PER_UNIT = 64;
    /**
     * Also the slice size stepPortNet uses when it walks a network's members to collect sender
     * addresses and packagers.
     */
    static final int CRAWL_PER_UNIT = 64;    // block entities
    static final int MATCH_PER_UNIT = 256;   // AddressMatch calls per port filter handler
    /**
     * soft = deadline - (deadline - start) * 0.4. With a 10 ms budget and some work already done,
     * heavy handlers stop being started after the first 6 ms, and the last 4 ms are left for light
     * handlers such as queued primary readers.
     */
    static final double HEAVY_RESERVE = 0.4; // share of the budget heavy work leaves unused
    static final int RAW_ADDR_MAX = 256;
    static final long SLOTS_TTL_MS = 5_000;  // getSlots() result reused up to this

    // Node kinds in the store. Q_* are the work queue's reader families.
    static final int K_LINK = 0;
    static final int K_PACK = 1;
    static final int K_INV = 2;
    static final int K_GAUGE = 3;
    static final int K_TICKER = 4;
    static final int K_REQ = 5;
    static final int K_CLOTH = 6;
    static final int K_PORT = 7;
    static final int K_CHAIN = 8;
    /**
     * Kind values index the KINDS-long map array kept per dimension in store and next, and are
     * packed into the top six bits of a Members entry. They must stay below 64, and KINDS must
     * stay one past the largest kind.
     */
    static final int KINDS = 9;
    /**
     * Q_* tags pick the reader stepOne runs for a queued entry. Q_PRIMARY is the default branch of
     * that switch, and heavyNext counts every tag except Q_PRIMARY as heavy work.
     */
    static final int Q_PRIMARY = 0, Q_PACK = 1, Q_INV = 2, Q_PORT = 3, Q_CHAIN = 4, Q_SAMPLE = 5;
    static final int CAP_CHAINS = 2000;          // chain blocks per component, the BFS stops at it
    static final int CAP_CHAINS_PASS = 20000;    // absolute BFS safety cap
    /**
     * samplePackages stops one chain's list at this size, and addPkgs stops one network's combined
     * package list at the same size.
     */
    static final int CAP_PKGS = 2000;            // raw packages read per chain / net
    /**
     * Bounds pkgAge. pkg() evicts the least recently touched identity before it adds a new one at
     * this count.
     */
    static final int CAP_PKG_AGES = 20000;       // tracked package identities
    /**
     * Checked against the sum over all dimensions from knownPortCount(). A port that is already
     * known keeps having its timestamp refreshed after the cap is reached; only new positions are
     * refused.
     */
    static final int CAP_KNOWN_PORTS = 10000;    // remembered port positions
    static final long PORT_FORGET_MS = 600_000;  // forget unloaded ports after 10 minutes
    /**
     * At most this many Receiver entries are collected per full pass, from loaded and unloaded
     * ports together. Receiving ports beyond the cap are still read, but their filters are not
     * added as receivers.
     */
    static final int CAP_RECEIVERS = 2000;
    /**
     * netAddr stops adding to a network's address list at this size. Dimensions are still recorded
     * for addresses past the cap, so senderDims can include a dimension none of whose addresses
     * are listed.
     */
    static final int CAP_NET_ADDRS = 256;        // per-net sender address cap
    // Ground packages: an area around a net's nodes is scanned for package entities.
    static final long GROUND_EVERY_MS = 5_000;
    /**
     * Tiles are keyed by floorDiv of block x and z. Each node adds the tiles covering its position
     * plus or minus GROUND_INFLATE: a node at x = 5 spans x from -11 to 21, which is tile columns
     * -1 to 1, so with the same on z it adds up to nine tiles.
     */
    static final int GROUND_TILE = 16;     // blocks per ground-scan tile
    static final int GROUND_INFLATE = 16;  // blocks around a node that are scanned
    static final int GROUND_MAX_TILES = 2048;      // per scan
    /**
     * Limit passed to each per-tile entity query. Entities whose block position lies in a
     * neighbouring tile are discarded after the query, so a tile can contribute fewer than this.
     */
    static final int GROUND_MAX_ENTITIES = 256;    // per tile entity query
    /**
     * finishGround keeps the first 500 clusters in ascending packed-position order. The
     * accumulator itself stops creating new clusters at 2000 positions.
     */
    static final int GROUND_MAX_CLUSTERS = 500;    // per net
    static final int GROUND_UNITS_PER_TICK = 4;
    /**
     * The ground scan may run until start plus 30% of the tick's budget. groundStep still runs one
     * unit when that point has already passed.
     */
    static final double GROUND_SHARE = 0.30;       // of the tick budget
    /**
     * Slice sizes of GroundSetup: nodes counted per unit in phase 0, then nodes expanded into
     * tiles per unit in phase 1, then tiles compared against the running scan per unit in the diff
     * phase.
     */
    static final int GROUND_COUNT_PER_UNIT = 1024;
    static final int GROUND_NODES_PER_UNIT = 128;
    static final int GROUND_DIFF_PER_UNIT = 512;
    /**
     * When startGround finds no network due, it waits this long before looking again, so the
     * detailed list isn't rebuilt on every tick.
     */
    static final long GROUND_CHECK_MS = 250;      // poll interval when no scan is due
    /**
     * samplePackages copies at most this many packages per call. It then returns a resume index,
     * and the chain is queued again as Q_SAMPLE.
     */
    static final int PKGS_PER_UNIT = 128;    // packages sampled per handler
    static final int ROUTES_PER_CHAIN = 64;  // routing rows kept per chain conveyor
    static final int ROUTE_PORTS_MAX = 256;  // per-chain distinct route ports kept
    /**
     * readRoutes is skipped once the pass's routeEntries reach this total, and the last call gets
     * only the remaining budget, so one pass stores at most this many routing rows.
     */
    static final int CAP_ROUTES_PASS = 65_536;  // pass-wide route-entry ceiling
    /**
     * addRoutes skips a chain's whole table when adding it would push the network past this many
     * rows. A later, smaller table can still fit.
     */
    static final int CAP_ROUTES_NET = 16_384;   // per-net route-entry ceiling
    /**
     * Cached once because Enum.values() returns a new array on each call. readGauges walks it and
     * keeps only ordinals 0 to 3, matching the four-entry GaugeRaw arrays.
     */
    private static final FactoryPanelBlock.PanelSlot[] SLOTS = FactoryPanelBlock.PanelSlot.values();
    /**
     * Memoizes getSimpleName per class. The simple name is the key for the tick-divisor lookups in
     * TickControllerManager and the handler label recorded for inventories.
     */
    private static final ClassValue<String> SIMPLE = new ClassValue<>() {
        @Override
        protected String computeValue(Class<?> type) {
            return type.getSimpleName();
        }
    };

    /**
     * Source of the levels, the overworld game time that stamps each pass, and the profile cache
     * used for owner names.
     */
    private final MinecraftServer server;

    // Stable dimension ids used by the Raw records
    private final IdentityHashMap<ResourceKey<Level>, Integer> dimIds = new IdentityHashMap<>();
    /**
     * Dimension names by id. Entries are only ever appended, so an id written into a Raw record
     * keeps its meaning for as long as this extractor lives.
     */
    private final ArrayList<String> dimNames = new ArrayList<>();
    /**
     * Level per dimension id, added by dimId from server.getLevel and overwritten by refreshLevels
     * at each pass start. level() returns the entry as stored, and readers treat null as
     * unreadable.
     */
    private final ArrayList<ServerLevel> levels = new ArrayList<>();
    /**
     * Maps the dimension names in LogisticsView.candidates back to ids. A name not met yet
     * resolves to -1 in startPass, and such candidate arrays are skipped.
     */
    private final HashMap<String, Integer> dimByName = new HashMap<>();  // name -> dimension id
    // Immutable dim list, replaced only when a dimension was added
    private List<String> dimNamesView = List.of();

    /**
     * Current table set. It holds the newest value read at each position and is what old()
     * compares against to reuse unchanged record instances. Dynamic passes write here directly;
     * full passes write here and into next.
     */
    private ArrayList<Long2ObjectOpenHashMap<Object>[]> store = new ArrayList<>();  // [dim][kind]
    /**
     * The table set from two full passes ago. startPass hands it out as next, and PH_INIT clears
     * it one map per handler before any reads start.
     */
    private ArrayList<Long2ObjectOpenHashMap<Object>[]> spare = new ArrayList<>();
    /**
     * Target of a full pass. Because finish swaps it in as store, positions no longer found drop
     * out of store only when a full pass completes.
     */
    private ArrayList<Long2ObjectOpenHashMap<Object>[]> next = null;                // non-null during a full pass
    /**
     * Saved in finish for each build that assembled. Dynamic passes read exactly these positions,
     * and full passes feed them back through PH_KNOWN so membership survives until discovery finds
     * the nodes again.
     */
    private final HashMap<UUID, Members> members = new HashMap<>();        // per-net, dynamic-pass input
    /**
     * Latest RawNet per network uuid, replaced per build in finish; a full pass also drops
     * networks Create no longer lists. Assembly and finishNetwork compare against these to keep
     * unchanged instances.
     */
    private final HashMap<UUID, RawNet> published = new HashMap<>();
    /**
     * Rebuilt from the published entries after each full pass. detailedUuids resolves viewed ids
     * through it, so a network becomes eligible for dynamic passes only after a full pass has
     * published it.
     */
    private final HashMap<String, UUID> idToUuid = new HashMap<>();        // id -> uuid, rebuilt per full pass

    // Owner display names; a failed lookup is cached as null and retried later
    private record Owner(String name, long at) {
    }

    /**
     * finish clears this map wholesale once it holds more than 10000 owners.
     */
    private final HashMap<UUID, Owner> owners = new HashMap<>();

    // Registry id memoization
    private final IdentityHashMap<Block, String> blockIds = new IdentityHashMap<>();
    /**
     * Registry ids cached by block and item instance, so repeated reads skip the registry lookup
     * and the toString.
     */
    private final IdentityHashMap<Item, String> itemIds = new IdentityHashMap<>();

    /**
     * One cached getSlots() result. It is reused only while the inventory's handler class is the
     * same and less than SLOTS_TTL_MS has passed; finish drops entries older than a minute.
     */
    private record SlotsEntry(Class<?> handler, int slots, long atMs) {
    }

    private final ArrayList<Long2LongOpenHashMap> knownPorts = new ArrayList<>();  // per dim: pos -> last-seen ms
    /**
     * Each touch moves an entry to the end and sets its lastSeen to the current game time, so the
     * front holds the oldest lastSeen. purgePkgAges can therefore stop at the first fresh entry,
     * and eviction at CAP_PKG_AGES removes the least recently seen package.
     */
    private final Int2ObjectLinkedOpenHashMap<long[]> pkgAge = new Int2ObjectLinkedOpenHashMap();  // netId -> [first, lastSeen, loopDim, loopPos, loopSince], LRU ordered
    /**
     * readPortAt keeps a port's filter here while the port is loaded, remembered and receiving. It
     * uses the filter as a receiver while the port is unloaded, and removes it together with the
     * knownPorts entry.
     */
    private final ArrayList<Long2ObjectOpenHashMap<String>> knownFilters = new ArrayList<>();  // per dim: port pos -> filter
    /**
     * Per dimension, inventory position to its last InventorySummary with precomputed counts.
     * finish keeps only positions that are still inventories in the store.
     */
    private final ArrayList<Long2ObjectOpenHashMap<SumEntry>> sumCache = new ArrayList<>();
    /**
     * One matcher reused for every filter; after each call portDirectNets reads lastWasMiss and
     * lastCost from it to charge the match budget.
     */
    private final AddressMatch match = new AddressMatch();
    /**
     * Bit i of each BitSet is build index i of the pass that filled it, so a cached set is valid
     * only while the build order and every build's address set stay the same. filterNetKey guards
     * that.
     */
    private HashMap<String, BitSet> filterNetCache = new HashMap<>();  // port filter -> delivering nets
    /**
     * bindFilterCache compares this with a freshly built key. Any difference in build order,
     * uuids, failure state or address fingerprints replaces the whole cache.
     */
    private long[] filterNetKey = null;                                // fingerprint of the net set it maps
    /**
     * Published in every RawWorld. It is replaced only when the content changes, so unchanged
     * receivers keep the same instance across worlds.
     */
    private Set<Receiver> receivers = Set.of();
    private GroundScan ground = null;                  // active area scan, at most one
    private GroundSetup groundSetup = null;            // active scan setup
    private long nextGroundCheckMs = 0;
    /**
     * Set when ground work ran past the soft deadline before a pass could start, or when a pass
     * couldn't run after ground work. The next tick then skips the ground step so the pass goes
     * first.
     */
    private boolean groundYield = false;               // skip the ground step next tick
    /**
     * Start time of each network's last ground scan. startGround skips networks started less than
     * GROUND_EVERY_MS ago, and removing an entry lets that network be rescanned at the next
     * chance.
     */
    private final HashMap<UUID, Long> groundStartMs = new HashMap<>();    // net -> last scan start
    /**
     * Last finished cluster list per network, read by assembly. The list instance is replaced only
     * when its content changed, so assembly's identity check on ground stays true otherwise.
     */
    private final HashMap<UUID, List<GroundRaw>> groundByNet = new HashMap<>();
    /**
     * Start offset into the detailed list for the next ground scan, so several viewed networks
     * take turns.
     */
    private int groundRr = 0;                          // round-robin index over detailed nets

    private record SumEntry(InventorySummary summary, int items, int total) {
    }

    private final ArrayList<Long2ObjectOpenHashMap<SlotsEntry>> slotsCache = new ArrayList<>();
    /**
     * Per dimension; each pass clears these in startPass. readPrimaryAt, readPortAt and
     * readChainAt add before reading and return 0 on a repeat, while donePack is checked by the
     * code that queues packagers.
     */
    private final ArrayList<LongOpenHashSet> donePrimary = new ArrayList<>();  // per dim: positions already read this pass
    private final ArrayList<LongOpenHashSet> donePack = new ArrayList<>();
    /**
     * Holds chunk longs rather than block positions: the 3x3 chunks around every link merge here,
     * so overlapping neighbourhoods are crawled once.
     */
    private final ArrayList<LongOpenHashSet> crawlSeen = new ArrayList<>();    // chunks queued for crawling this pass
    private final ArrayList<LongOpenHashSet> donePort = new ArrayList<>();
    private final ArrayList<LongOpenHashSet> doneChain = new ArrayList<>();
    /**
     * Identity set of the Raws already added to the current network's node list. keptRoutes also
     * uses it to drop routes of chains that are no longer nodes.
     */
    private final ReferenceOpenHashSet<Object> scratchSeen = new ReferenceOpenHashSet();

    /**
     * Package entities counted at one block position, with up to five distinct capped addresses
     * read from their boxes.
     */
    private static final class Cluster {
        int n;
        final ArrayList<String> addrs = new ArrayList<>(2);
    }

    // Assembly scratch, reused for one network at a time
    private final ArrayList<Raw> scratch = new ArrayList<>();
    private final ArrayList<PkgRaw> scratchPkgs = new ArrayList<>();
    private final HashMap<Raw, String> scratchForeign = new HashMap<>();        // node -> foreign owner id
    private final ReferenceOpenHashSet<Raw> scratchOrphan = new ReferenceOpenHashSet();  // ports no network delivers to directly
    /**
     * Package identities already added to the current network, so a package sampled on two chains
     * of one network appears once.
     */
    private final IntOpenHashSet scratchPkgIds = new IntOpenHashSet();
    private final HashMap<Raw, RouteTable> scratchRoutes = new HashMap<>();
    /**
     * Rows added to scratchRoutes for the current network, checked against CAP_ROUTES_NET.
     */
    private int scratchRouteEntries = 0;
    /**
     * Station and train reader driven by stepTrains. Its result() goes into every published
     * RawWorld; dynamic passes, which skip PH_TRAINS, publish whatever it holds.
     */
    private final LogisticsTrains trains = new LogisticsTrains();
    private boolean stationLogged = false;  // station read failure is logged once
    /**
     * Shared mutable position reused by beAt, readPortAt and readInventoryOf. Each sets it right
     * before a lookup and uses it at once, so no caller may hold it across another call.
     */
    private final BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

    /** The pass in progress, kept across the ticks it runs on. */
    private Pass pass = null;
    private long lastFullStartMs = 0;
    private long lastDynStartMs = 0;
    /**
     * startPass alternates on this flag when a full and a dynamic pass are due in the same tick.
     */
    private boolean lastWasFull = false;
    /**
     * Counts started full passes. Passes 0, 3, 6 and so on crawl the chunks around links.
     */
    private int fullCount = 0;
    /**
     * Sequence number of published RawWorlds, incremented in finish.
     */
    private long seq = 0;
    /**
     * Only readError touches this counter and it is never reset, so at most five read failures are
     * logged over the extractor's life.
     */
    private int errors = 0;

    // Membership slot of a port: reached only through another network, or through no direct network
    static final int SLOT_FOREIGN = 1;
    /**
     * The slot field of a port's Members entry holds 0 for a direct member or one of these flags.
     * For gauges the same four bits hold the panel index 0 to 3, so the slot's meaning depends on
     * the kind.
     */
    static final int SLOT_ORPHAN = 2;

    LogisticsExtractor(MinecraftServer server) {
        this.server = server;
    }

    /** Per-network node list: kind, slot and dim packed into one int, plus the position. */
    static final class Members {
        /**
         * Packed kind, slot and dimension per entry, index-aligned with pos.
         */
        final IntArrayList kd = new IntArrayList();
        final LongArrayList pos = new LongArrayList();
        /**
         * Per dimension, port position to the owner id shown for that foreign port.
         */
        final ArrayList<Long2ObjectOpenHashMap<String>> foreign = new ArrayList<>();

        void setForeign(int d, long p, String owner) {
            while (foreign.size() <= d) foreign.add(new Long2ObjectOpenHashMap<>());
            // A missing owner is stored as the empty string. foreignOf can then tell a foreign
            // port with an unknown owner ("") from a port that isn't foreign (null).
            foreign.get(d).put(p, owner == null ? "" : owner);
        }

        String foreignOf(int d, long p) {
            return d >= 0 && d < foreign.size() ? foreign.get(d).get(p) : null;
        }

        int size() {
            return kd.size();
        }

        void add(int kind, int dim, long p, int slot) {
            // Kind takes bits 26 to 31, slot bits 22 to 25 and dim bits 0 to 21. Example:
            // add(K_PORT = 7, dim 2, slot SLOT_FOREIGN) packs to 0x1C400002; kind() gives
            // 0x1C400002 >>> 26 = 7, slot() gives (>>> 22 = 0x71) & 0xf = 1, and dim() gives 2.
            kd.add(kind << 26 | (slot & 0xf) << 22 | dim & 0x3fffff);
            pos.add(p);
        }

        static int kind(int v) {
            return v >>> 26;
        }

        static int slot(int v) {
            return v >>> 22 & 0xf;
        }

        static int dim(int v) {
            return v & 0x3fffff;
        }
    }

    /** One network's state while a pass builds it. */
    static final class Build {
        final UUID uuid;
        final LogisticsNetwork net;
        NetMeta meta;
        final Members m = new Members();
        boolean capped;
        /**
         * Starts true and is cleared only by finishNetwork. A network whose link snapshot threw
         * stays failed and is skipped by sender collection, assembly and finish, which keeps its
         * previous entry.
         */
        boolean failed = true;
        /**
         * Set by stepAssemble; either the previously published instance, when nothing differs, or
         * a new RawNet.
         */
        RawNet result;
        /**
         * Whether this network is viewed in detail. It decides package and route output and
         * whether ground clusters are kept during assembly.
         */
        boolean detailed;
        final ArrayList<LongOpenHashSet> packs = new ArrayList<>();
        final HashSet<String> addrs = new HashSet<>();
        /**
         * addrs dedupes while addrList keeps insertion order, because the resumable match walk
         * indexes addrList with mAi.
         */
        final ArrayList<String> addrList = new ArrayList<>();
        /**
         * Sum of mix64(fnv64(address)) over the distinct addresses. Addition is order independent,
         * so the same set gives the same fingerprint whatever order the members are walked in.
         */
        long addrFp;
        /**
         * Chain memberships granted by stepChainNet, separate from the general member cap; the
         * network is flagged capped when it reaches CAP_CHAINS.
         */
        int chains;
        /**
         * Dimensions in which this network has at least one sender address. portDirectNets
         * requires the port's dimension to be among them.
         */
        final BitSet senderDims = new BitSet();

        Build(UUID uuid, LogisticsNetwork net) {
            this.uuid = uuid;
            this.net = net;
        }
    }

    // ── scheduling ─────────────────────────────────────────────────────────────────────────────────

    // Phases of a pass. PH_TRAINS runs between PH_CHAINNET and PH_ASSEMBLE, PH_FINISH publishes.
    private static final int PH_INIT = 0, PH_NETS = 1, PH_LINKS = 2, PH_CAND = 3, PH_KNOWN = 4, PH_CRAWL = 5,
            PH_PORTS = 6, PH_PORTNET = 7, PH_CHAINNET = 8, PH_ASSEMBLE = 9, PH_FINISH = 10,
            PH_TRAINS = 11;

    /**
     * One pass's state, resumable across ticks. {@code full} passes re-read everything and rebuild
     * memberships; dynamic passes only read the {@code detailed} networks from their known members.
     */
    static final class Pass {
        final boolean full;
        final boolean crawl;
        /**
         * Overworld game time at pass start. Every "since" stamp, package age and pkgAge touch in
         * the pass uses it, even when the pass runs across several ticks.
         */
        final long gameTime;
        final long startMs;
        final int gaugeTimer, chainCap;
        int phase;
        /**
         * Shared by all phases; each phase resets them to 0 when it hands off to the next.
         */
        int i = 0, j = 0, sub = 0;  // phase loop cursors

        /**
         * Snapshot of Create's networks taken in startPass. Entries added or removed later don't
         * affect this pass.
         */
        final List<LogisticsNetwork> nets;
        final ArrayList<Build> builds = new ArrayList<>();
        final HashMap<UUID, Build> byUuid = new HashMap<>();

        // Link discovery
        final IntArrayList linkBuild = new IntArrayList();
        /**
         * Entry k of linkBuild, linkDim, linkPos and linkLoaded together describe one link and the
         * index of the build it belongs to.
         */
        final IntArrayList linkDim = new IntArrayList();
        final LongArrayList linkPos = new LongArrayList();
        final BooleanArrayList linkLoaded = new BooleanArrayList();

        // Candidate snapshot (full passes)
        int[] candDims = new int[0];
        /**
         * Row k holds the candidate positions of dimension candDims[k]. A row whose dimension is
         * unknown (-1) or that is null is skipped whole.
         */
        long[][] candPos = new long[0][];

        // Memberships from previous passes, index-aligned with knownUuid
        final ArrayList<Members> known;
        /**
         * Only networks with saved members appear here. In a dynamic pass PH_KNOWN resolves a
         * member's build through this list.
         */
        final ArrayList<UUID> knownUuid;

        // Chunks around links to crawl (full passes)
        final IntArrayList crawlDim = new IntArrayList();
        final LongArrayList crawlChunk = new LongArrayList();
        /**
         * Block entities of the chunk being crawled. Non-null while a chunk is still being sliced,
         * and PH_CRAWL resumes it before taking the next chunk.
         */
        BlockEntity[] crawlArr;
        int crawlIdx;
        int crawlD;

        // Ports
        final Set<UUID> detailed;                  // networks viewed in detail
        final boolean samplePkgs;                  // sample packages and routes (dynamic passes)
        /**
         * Port positions from the candidate snapshot, index-aligned with candPortDims. stepPorts
         * reads them before the known ports.
         */
        int[] candPortDims = new int[0];
        long[][] candPorts = new long[0][];
        int[] kpDims = new int[0];         // known ports, snapshotted at pass start
        long[][] kpPos = new long[0][];
        final IntArrayList portDim = new IntArrayList();
        final LongArrayList portPos = new LongArrayList();
        /**
         * Aligned with portPos. Each entry is null until portDirectNets resolves it, and stays
         * null when no network delivers to the port.
         */
        final ArrayList<BitSet> portNets = new ArrayList<>();
        final Set<Receiver> receivers = new HashSet<>();  // package filters that ports receive
        /**
         * Next index in portPos for portDirectNets. Ports appended later by chain readers are
         * picked up because the index is compared with the current list size.
         */
        int portNetIdx = 0;

        // Chains (full passes), grouped into components with union-find
        final IntArrayList chainDim = new IntArrayList();
        final LongArrayList chainPos = new LongArrayList();
        /**
         * Per dimension, chain position to component id; label() and readChainAt treat -1 as
         * unlabelled.
         */
        final ArrayList<Long2IntOpenHashMap> labels = new ArrayList<>();
        /**
         * Union-find arrays indexed by component id: parent link, size of the root's component,
         * and whether a BFS limit cut that component short.
         */
        final IntArrayList parent = new IntArrayList();
        final IntArrayList csize = new IntArrayList();
        final BooleanArrayList ccapped = new BooleanArrayList();
        /**
         * Chains queued in this pass, checked against CAP_CHAINS_PASS in readChainAt and
         * seedChain.
         */
        int chainsQueued = 0;
        final HashMap<Integer, BitSet> compNets = new HashMap<>();  // component root -> nets
        Long2IntOpenHashMap labels(int d) {
            while (labels.size() <= d) {
                var m = new Long2IntOpenHashMap();
                // Absent positions read as -1, the "not labelled" value that label() returns and
                // readChainAt tests for.
                m.defaultReturnValue(-1);
                labels.add(m);
            }
            return labels.get(d);
        }
        int label(int d, long pos) {
            return d >= 0 && d < labels.size() ? labels.get(d).get(pos) : -1;
        }
        int newComp() {
            // Ids are dense and match the parent index. csize starts at 0, and both callers set it
            // to 1 right after labelling the first chain.
            int id = parent.size();
            parent.add(id);
            csize.add(0);
            ccapped.add(false);
            return id;
        }
        int find(int x) {
            // Path halving: each visited node is pointed at its grandparent. With parents
            // 3→2→1→0→0, find(3) sets 3→1, then from 1 sets 1→0 and returns 0.
            while (parent.getInt(x) != x) {
                int gp = parent.getInt(parent.getInt(x));
                parent.set(x, gp);
                x = gp;
            }
            return x;
        }
        int union(int a, int b) {
            int ra = find(a), rb = find(b);
            if (ra == rb) return ra;
            // Union by size: the smaller component is hung under the larger, so csize of the
            // surviving root is the combined chain count the BFS cap compares against.
            if (csize.getInt(ra) < csize.getInt(rb)) {
                int t = ra;
                ra = rb;
                rb = t;
            }
            parent.set(rb, ra);
            csize.set(ra, csize.getInt(ra) + csize.getInt(rb));
            // A capped flag survives the merge, so one truncated branch marks the whole merged
            // component.
            ccapped.set(ra, ccapped.getBoolean(ra) || ccapped.getBoolean(rb));
            return ra;
        }
        // packager pos -> nets whose links or restockers use that packager
        final ArrayList<Long2ObjectOpenHashMap<BitSet>> packNets = new ArrayList<>();
        Long2ObjectOpenHashMap<BitSet> packNets(int d) {
            while (packNets.size() <= d) packNets.add(new Long2ObjectOpenHashMap());
            return packNets.get(d);
        }
        // chain pos -> packages sampled on it
        final ArrayList<Long2ObjectOpenHashMap<List<PkgRaw>>> pkgs = new ArrayList<>();
        Long2ObjectOpenHashMap<List<PkgRaw>> pkgs(int d) {
            while (pkgs.size() <= d) pkgs.add(new Long2ObjectOpenHashMap());
            return pkgs.get(d);
        }
        // chain pos -> index where package sampling resumes
        final ArrayList<Long2IntOpenHashMap> sampleFrom = new ArrayList<>();
        Long2IntOpenHashMap sampleFrom(int d) {
            while (sampleFrom.size() <= d) sampleFrom.add(new Long2IntOpenHashMap());
            return sampleFrom.get(d);
        }
        // chain pos -> routing table read this pass
        final ArrayList<Long2ObjectOpenHashMap<RouteTable>> routes = new ArrayList<>();
        Long2ObjectOpenHashMap<RouteTable> routes(int d) {
            while (routes.size() <= d) routes.add(new Long2ObjectOpenHashMap());
            return routes.get(d);
        }
        /**
         * Routing rows stored in this pass, checked against CAP_ROUTES_PASS in readChainAt.
         */
        int routeEntries = 0;
        // a postbox tracking a train station was seen this pass
        boolean anyStation = false, trainsStarted = false;

        // Port filter -> nets matching
        HashMap<String, BitSet> filterNets = new HashMap<>();
        /**
         * Filters met in this pass, up to 8000. At the end of a full pass the shared filter cache
         * keeps only these.
         */
        HashSet<String> filtersSeen = null;
        /**
         * Resumable match cursor: the filter being matched, its partial BitSet, and the build and
         * address indexes to continue from, so one filter can be matched over several handlers.
         */
        String mFilter;
        BitSet mBits;
        int mBi;
        int mAi;

        // Network scan and assembly cursors
        int curBi;
        /**
         * Network whose links are being copied, the snapshot being walked and the copy progress. A
         * null cur means the next handler starts the next network.
         */
        Build cur;
        GlobalPos[] curLinks;
        int curIdx, curLoaded;
        /**
         * Network being assembled and the next member index. asmCapped collects the build's cap
         * flag and every refused node.
         */
        Build asm;
        int asmPos;
        boolean asmCapped;

        // Work queue, FIFO
        final IntArrayList qKind = new IntArrayList();
        /**
         * Parallel FIFO columns: tag, dimension and position, read from qHead.
         */
        final IntArrayList qDim = new IntArrayList();
        final LongArrayList qPos = new LongArrayList();
        int qHead = 0;

        Pass(boolean full, boolean crawl, long gameTime, int gaugeTimer, int chainCap,
             List<LogisticsNetwork> nets, ArrayList<Members> known, ArrayList<UUID> knownUuid,
             Set<UUID> detailed, long startMs) {
            this.full = full;
            this.crawl = crawl;
            this.gameTime = gameTime;
            this.gaugeTimer = gaugeTimer;
            this.chainCap = chainCap;
            this.nets = nets;
            this.known = known;
            this.knownUuid = knownUuid;
            this.detailed = detailed;
            // Only dynamic passes with at least one detailed network sample packages and routes.
            // Full passes never do, so their assembly keeps earlier packages or marks them
            // pending.
            this.samplePkgs = !full && !detailed.isEmpty();
            this.startMs = startMs;
            this.phase = full ? PH_INIT : PH_NETS;  // dynamic passes have no next store to clear
        }

        boolean hasQueued() {
            // Once the head reaches the end, the three lists are emptied and qHead reset. The
            // queue then doesn't grow over the whole pass.
            if (qHead < qPos.size()) return true;
            if (qHead > 0) {
                qKind.clear();
                qDim.clear();
                qPos.clear();
                qHead = 0;
            }
            return false;
        }

        void push(int kind, int dim, long pos) {
            qKind.add(kind);
            qDim.add(dim);
            qPos.add(pos);
        }
    }

    // ── the drain ──────────────────────────────────────────────────────────────────────────────────

    /** Logs the first few read failures; the failed handler is skipped. */
    private void readError(RuntimeException e) {
        // The counter keeps rising past five, so later failures are counted but not logged; the
        // caller has already skipped the failed handler.
        if (errors++ < 5) {
            CreateTickController.LOGGER.warn("[CTC] Logistics view: read failed (skipped): {}",
                    e.toString());
        }
    }

    /**
     * Runs the ground scan and the current pass until {@code deadline}. The ground scan gets its own
     * share of the budget first; heavy pass work stops at the soft deadline.
     *
     * @param deadline       nanoTime at which this tick's work must stop
     * @param detailedActive whether any network is viewed in detail; without it no ground scan runs
     *                       and no dynamic pass starts
     */
    void tick(long deadline, long nowMs, boolean detailedActive) {
        long start = System.nanoTime();
        // Example: with 10 ms until the deadline, soft lies 6 ms after start and the ground scan
        // may run until 3 ms after start.
        long soft = deadline - (long) ((deadline - start) * HEAVY_RESERVE);
        boolean worked = false;
        if (detailedActive) {
            // groundYield is set when the previous tick's pass didn't get to run, so this tick
            // leaves the ground budget to the pass.
            if (!groundYield) {
                try {
                    worked = groundStep(nowMs, start + (long) ((deadline - start) * GROUND_SHARE));
                } catch (RuntimeException e) {
                    // A failing scan is dropped and counts as work, so the pass may then have to
                    // respect the soft deadline.
                    ground = null;
                    groundSetup = null;
                    worked = true;
                    readError(e);
                }
            }
        } else {
            // With nobody viewing, any running scan is abandoned; its partial clusters are never
            // published.
            ground = null;
            groundSetup = null;
        }
        // The yield lasts exactly one tick.
        groundYield = false;

        if (pass == null) {
            // Ground work already ran past the soft deadline: no pass is started, and the next
            // tick skips the ground step so the start happens then.
            if (worked && System.nanoTime() >= soft) {
                groundYield = true;
                return;
            }
            // Starting a pass counts as work, so its first handler must still respect the soft
            // deadline for heavy work.
            if (!startPass(nowMs, detailedActive)) return;  // nothing due
            worked = true;
        }
        boolean ran = step(deadline, soft, worked);
        // the pass didn't get to run: let it go first next tick
        groundYield = worked && !ran;
    }

    /**
     * Starts a full or a dynamic pass if one is due. When both are due they alternate. Returns false
     * when nothing is due.
     */
    private boolean startPass(long nowMs, boolean detailedActive) {
        // A full pass is also due whenever no world has been published yet, for example right
        // after start-up.
        boolean fullDue = nowMs - lastFullStartMs >= FULL_INTERVAL_MS || LogisticsView.world == null;
        List<UUID> det = detailedActive ? detailedUuids(nowMs) : List.of();
        // A dynamic pass needs something already published, since it only re-reads memberships
        // that a full pass produced.
        boolean dynDue = !det.isEmpty() && !published.isEmpty()
                && nowMs - lastDynStartMs >= DYN_INTERVAL_MS;
        boolean full;
        // When both are due they alternate: full if the previous pass was dynamic, dynamic
        // otherwise, but full whenever no world is published yet.
        if (fullDue && dynDue) full = !lastWasFull || LogisticsView.world == null;  // full if the last was dyn
        else if (fullDue) full = true;
        else if (dynDue) full = false;
        else return false;

        // Levels are refreshed before snapshotting, so dimensions loaded since the last pass get
        // valid ids.
        refreshLevels();
        long gameTime = server.overworld().getGameTime();
        int gaugeTimer, chainCap;
        try {
            // Config reads fall back to fixed values when the config can't be read, so a pass
            // never fails on configuration.
            gaugeTimer = AllConfigs.server().logistics.factoryGaugeTimer.get();
        } catch (Throwable ignored) {
            gaugeTimer = 100;
        }
        try {
            chainCap = AllConfigs.server().logistics.chainConveyorCapacity.get();
        } catch (Throwable ignored) {
            chainCap = 20;
        }
        // The detailed set is copied so later view changes don't alter this pass.
        Set<UUID> detSet = det.isEmpty() ? Set.<UUID>of() : new HashSet<>(det);

        if (full) {
            lastFullStartMs = nowMs;
            // Post-increment: the first full pass (count 0) crawls, then every third.
            boolean crawl = fullCount++ % CRAWL_EVERY == 0;
            List<LogisticsNetwork> nets = new ArrayList<>(Create.LOGISTICS.logisticsNetworks.values());
            ArrayList<Members> known = new ArrayList<>(members.size());
            ArrayList<UUID> knownUuid = new ArrayList<>(members.size());
            for (var e : members.entrySet()) {
                known.add(e.getValue());
                knownUuid.add(e.getKey());
            }
            pass = new Pass(true, crawl, gameTime, gaugeTimer, chainCap, nets, known, knownUuid, detSet, nowMs);
            // finish turned the old store into spare, so next holds data from two passes ago until
            // PH_INIT clears it. It is first padded to one table set per known dimension.
            next = spare;                       // reuse the tables of two passes ago
            while (next.size() < dimNames.size()) next.add(newKinds());
            // snapshot candidate positions
            Candidates c = LogisticsView.candidates;
            if (c != null) {
                int n = c.dims().size();
                pass.candDims = new int[n];
                pass.candPos = new long[n][];
                for (int k = 0; k < n; k++) {
                    // Dimensions are looked up by name because candidates carry names. An unknown
                    // name yields -1 and that row is skipped.
                    Integer d = dimByName.get(c.dims().get(k));
                    pass.candDims[k] = d == null ? -1 : d;
                    pass.candPos[k] = c.pos().get(k);
                }
                // Port rows are used only when they line up with the position rows, because they
                // share candDims.
                if (c.ports() != null && c.ports().size() == n) {
                    pass.candPortDims = pass.candDims;  // shared array, never mutated by a pass
                    pass.candPorts = new long[n][];
                    for (int k = 0; k < n; k++) pass.candPorts[k] = c.ports().get(k);
                }
            }
            pass.kpDims = new int[knownPorts.size()];
            pass.kpPos = new long[knownPorts.size()][];
            // Known ports are snapshotted per dimension at pass start. readPortAt can then add and
            // remove entries in knownPorts while stepPorts walks this copy.
            for (int d = 0; d < knownPorts.size(); d++) {
                pass.kpDims[d] = d;
                pass.kpPos[d] = knownPorts.get(d).keySet().toLongArray();
            }
        } else {
            lastDynStartMs = nowMs;
            List<LogisticsNetwork> nets = new ArrayList<>();
            ArrayList<Members> known = new ArrayList<>();
            ArrayList<UUID> knownUuid = new ArrayList<>();
            for (UUID u : det) {
                LogisticsNetwork n = Create.LOGISTICS.logisticsNetworks.get(u);
                if (n == null) continue;
                nets.add(n);
                Members m = members.get(u);
                // A viewed network without saved members still gets a build from PH_NETS, so its
                // links are read, but it has nothing to re-read in PH_KNOWN.
                if (m != null) {
                    known.add(m);
                    knownUuid.add(u);
                }
            }
            // None of the viewed networks exists any more; no pass starts and the dynamic timer
            // has already been advanced.
            if (nets.isEmpty()) return false;
            pass = new Pass(false, false, gameTime, gaugeTimer, chainCap, nets, known, knownUuid, detSet, nowMs);
        }
        lastWasFull = full;
        // each position is read at most once per pass
        for (int d = 0; d < dimNames.size(); d++) {
            done(donePrimary, d).clear();
            done(donePack, d).clear();
            done(crawlSeen, d).clear();
            done(donePort, d).clear();
            done(doneChain, d).clear();
        }
        return true;
    }

    /** Uuids of the networks viewed in detail within the last 30 seconds. */
    private List<UUID> detailedUuids(long nowMs) {
        // Ids viewed longer ago than VIEW_MS, or not yet mapped by a full pass, are dropped.
        List<String> ids = LogisticsView.detailed;
        if (ids.isEmpty()) return List.of();
        ArrayList<UUID> out = new ArrayList<>(ids.size());
        for (String id : ids) {
            if (nowMs - LogisticsView.lastViewOf(id) > LogisticsView.VIEW_MS) continue;
            UUID u = idToUuid.get(id);
            if (u != null) out.add(u);
        }
        return out;
    }

    /**
     * Runs the pass until {@code deadline}; after some work was done, heavy handlers stop at
     * {@code soft}. Returns whether any handler ran. The finished pass is published only if this
     * call did no work yet or the soft deadline hasn't passed.
     */
    private boolean step(long deadline, long soft, boolean worked) {
        Pass p = pass;
        // Already at the deadline: nothing runs, and the caller learns that the pass didn't run.
        if (System.nanoTime() >= deadline) return false;
        int units = 0;
        boolean ran = false;
        for (; ; ) {
            if (p.phase == PH_FINISH) {
                // Publishing counts as heavy work. It happens at once when nothing has run yet
                // this tick, else only before the soft deadline; otherwise the finished pass waits
                // for the next tick.
                if ((units <= 0 && !worked) || System.nanoTime() < soft) {
                    pass = null;
                    finish(p);
                    return true;
                }
                return ran;
            }
            // The first handler of a tick with no prior ground work always runs, heavy or not, so
            // every pass makes progress even on tight budgets.
            if (units > 0 || worked) {
                if (heavyNext(p) && System.nanoTime() >= soft) return ran;
            }
            ran = true;
            try {
                // Every handler costs at least one unit and a throwing handler costs one, so the
                // deadline check can't be postponed indefinitely by zero-cost handlers.
                units += Math.max(1, stepOne(p));
            } catch (RuntimeException e) {
                units++;
                readError(e);
            }
            if (units >= CHECK_EVERY) {
                // Reset to 1 rather than 0 so that, after a clock check, units > 0 and heavy
                // handlers stay gated by the soft deadline.
                units = 1;
                if (System.nanoTime() >= deadline) return true;
            }
        }
    }

    /** Whether the next handler counts as heavy work: any queued reader except primaries, or a heavy phase. */
    private static boolean heavyNext(Pass p) {
        // A pending queue entry decides by its tag; otherwise the phase decides.
        if (p.qHead < p.qPos.size()) return p.qKind.getInt(p.qHead) != Q_PRIMARY;
        return switch (p.phase) {
            case PH_INIT, PH_NETS, PH_CRAWL, PH_PORTNET, PH_ASSEMBLE, PH_TRAINS -> true;
            default -> false;
        };
    }

    /** Runs one handler, queued readers first, and returns its cost in units. */
    private int stepOne(Pass p) {
        if (p.hasQueued()) {
            int k = p.qHead++;
            int kind = p.qKind.getInt(k);
            int d = p.qDim.getInt(k);
            long pos = p.qPos.getLong(k);
            return switch (kind) {
                case Q_PACK -> readPackagerAt(p, d, pos);
                case Q_INV -> readInventoryOf(p, d, pos);
                case Q_PORT -> readPortAt(p, d, pos);
                case Q_CHAIN -> readChainAt(p, d, pos);
                case Q_SAMPLE -> continueSample(p, d, pos);
                // A primary reader returns 0 for a repeat or a missing block entity; the extra 1
                // keeps such entries from being free.
                default -> 1 + readPrimaryAt(p, d, pos);
            };
        }
        switch (p.phase) {
            case PH_INIT -> {
                // Clears one map of next per handler. Empty maps cost 1 and non-empty ones
                // CHECK_EVERY, since clearing a large map is the expensive part.
                int n = next.size() * KINDS;
                if (p.i >= n) {
                    p.phase = PH_NETS;
                    p.i = 0;
                    // Runs once after clearing, so stale package ages are dropped before any chain
                    // of this pass is sampled.
                    return purgePkgAges(p.gameTime);
                }
                int k = p.i++;
                var m = next.get(k / KINDS)[k % KINDS];
                if (m.isEmpty()) return 1;
                m.clear();
                return CHECK_EVERY;
            }
            case PH_NETS -> {
                return stepNetworks(p);
            }
            case PH_LINKS -> {
                if (p.i >= p.linkPos.size()) {
                    // Full passes go on to the candidate positions; dynamic passes have no
                    // candidates and go straight to the known members.
                    p.phase = p.full ? PH_CAND : PH_KNOWN;
                    p.i = 0;
                    p.j = 0;
                    return 0;
                }
                return readLink(p, p.i++);
            }
            case PH_CAND -> {
                if (p.i >= p.candPos.length) {
                    p.phase = PH_KNOWN;
                    p.i = 0;
                    p.j = 0;
                    return 0;
                }
                long[] arr = p.candPos[p.i];
                int d = p.candDims[p.i];
                // Skips a row whose dimension is unknown or that is null or used up, moving to the
                // next row at no cost.
                if (d < 0 || arr == null || p.j >= arr.length) {
                    p.i++;
                    p.j = 0;
                    return 0;
                }
                return 1 + readPrimaryAt(p, d, arr[p.j++]);
            }
            case PH_KNOWN -> {
                if (p.i >= p.known.size()) {
                    p.phase = p.crawl ? PH_CRAWL : p.full ? PH_PORTS : PH_ASSEMBLE;
                    p.i = 0;
                    p.j = 0;
                    return 0;
                }
                Members m = p.known.get(p.i);
                if (p.j >= m.size()) {
                    p.i++;
                    p.j = 0;
                    return 0;
                }
                int v = m.kd.getInt(p.j);
                long pos = m.pos.getLong(p.j++);
                int kind = Members.kind(v);
                int d = Members.dim(v);
                // Links are re-read from each network's own link set in PH_LINKS, so saved link
                // members are skipped.
                if (kind == K_LINK) return 0;  // links come from the network scan
                // Full passes only queue known ports, chains are found from them again.
                // Dynamic passes read ports and chains here and keep their membership.
                if (kind == K_PORT || kind == K_CHAIN) {
                    // A full pass queues only known ports that aren't read yet. Chains are found
                    // again from ports and their memberships recomputed, so saved chain members
                    // are skipped.
                    if (p.full) {
                        if (kind == K_PORT && !done(donePort, d).contains(pos))
                            p.push(Q_PORT, d, pos);
                        return 0;
                    }
                    int u = kind == K_PORT ? readPortAt(p, d, pos) : readChainAt(p, d, pos);
                    // Membership is kept when the store holds any entry at the position, including
                    // one left from an earlier read when the chunk is now unloaded.
                    if (get(store, kind, d, pos) != null) {
                        // In dynamic passes p.known and p.knownUuid stay index-aligned, so p.i
                        // names the network whose membership is being carried forward.
                        Build b = p.byUuid.get(p.knownUuid.get(p.i));
                        if (b != null) {
                            int slot = Members.slot(v);
                            member(b, kind, d, pos, slot);
                            if (kind == K_PORT && slot == SLOT_FOREIGN)
                                b.m.setForeign(d, pos, m.foreignOf(d, pos));
                        }
                    }
                    return u;
                }
                return 1 + readPrimaryAt(p, d, pos);
            }
            case PH_CRAWL -> {
                // A chunk being sliced is finished before the next chunk is opened.
                if (p.crawlArr != null) {
                    return crawlSlice(p);
                }
                if (p.i >= p.crawlChunk.size()) {
                    p.phase = PH_PORTS;
                    p.i = 0;
                    p.j = 0;
                    return 0;
                }
                int k = p.i++;
                return crawlChunk(p, p.crawlDim.getInt(k), p.crawlChunk.getLong(k));
            }
            case PH_PORTS -> {
                return stepPorts(p);
            }
            case PH_PORTNET -> {
                return stepPortNet(p);
            }
            case PH_CHAINNET -> {
                return stepChainNet(p);
            }
            case PH_TRAINS -> {
                return stepTrains(p);
            }
            case PH_ASSEMBLE -> {
                return stepAssemble(p);
            }
            default -> {
                return 0;
            }
        }
    }

    // ── network scan + link discovery ──────────────────────────────────────────────────────────────

    private int stepNetworks(Pass p) {
        // Each network takes at least three handlers: one creates its build and snapshots its
        // links, the next ones copy LINKS_PER_UNIT links each, and a last one builds the metadata.
        Build b = p.cur;
        if (b == null) {
            if (p.i >= p.nets.size()) {
                p.phase = PH_LINKS;
                p.i = 0;
                return 0;
            }
            LogisticsNetwork net = p.nets.get(p.i++);
            // A network without an id gets no build and costs one unit.
            if (net == null || net.id == null) return 1;
            b = new Build(net.id, net);
            b.detailed = p.detailed.contains(net.id);
            // curBi is the build index recorded with each link, so readLink can find the build
            // again by position in p.builds.
            p.curBi = p.builds.size();
            p.builds.add(b);
            p.byUuid.put(net.id, b);
            p.cur = b;
            p.curIdx = 0;
            p.curLoaded = 0;
            try {
                // snapshot of all links, walked over the following handlers
                p.curLinks = net.totalLinks == null ? new GlobalPos[0]
                        : net.totalLinks.toArray(new GlobalPos[0]);
            } catch (RuntimeException e) {
                // If the snapshot throws, cur is cleared and the build stays failed, but it
                // remains in builds so indexes held elsewhere stay valid.
                p.cur = null;
                readError(e);
            }
            return CHECK_EVERY;
        }
        try {
            GlobalPos[] links = p.curLinks;
            if (p.curIdx < links.length) {
                int end = Math.min(links.length, p.curIdx + LINKS_PER_UNIT);
                LogisticsNetwork net = b.net;
                for (int k = p.curIdx; k < end; k++) {
                    GlobalPos gp = links[k];
                    if (gp == null) continue;
                    // Links absent from loadedLinks are still recorded, flagged unloaded.
                    boolean isLoaded = net.loadedLinks != null && net.loadedLinks.contains(gp);
                    if (isLoaded) p.curLoaded++;
                    p.linkBuild.add(p.curBi);
                    p.linkDim.add(dimId(gp.dimension()));
                    p.linkPos.add(gp.pos().asLong());
                    p.linkLoaded.add(isLoaded);
                }
                p.curIdx = end;
                return CHECK_EVERY;
            }
            // Reached on the handler after the last copy slice, when curIdx equals the snapshot
            // length.
            finishNetwork(b, links.length, p.curLoaded);
        } catch (RuntimeException e) {
            readError(e);
        }
        p.cur = null;
        p.curLinks = null;
        return CHECK_EVERY;
    }

    private void finishNetwork(Build b, int total, int loaded) {
        // total and loaded come from the snapshot walk, while the unloaded count in the metadata
        // is taken from the live link sets at this moment.
        LogisticsNetwork net = b.net;
        long nowMs = System.currentTimeMillis();
        String id = NetworkIds.of(net.id);
        String owner = ownerName(net.owner, nowMs);
        List<PromiseSum> proms = promises(net.panelPromises);
        int loadedSize = net.loadedLinks == null ? 0 : net.loadedLinks.size();
        int totalSize = net.totalLinks == null ? 0 : net.totalLinks.size();
        NetMeta meta = new NetMeta(net.id, id, owner, net.locked,
                total, Math.min(loaded, total), proms, totalSize - loadedSize);
        // an unchanged meta keeps the previous instance, so later comparisons can use identity
        RawNet prev = published.get(net.id);
        // An equal metadata keeps the published instance, so later identity checks such as
        // stepAssemble's prev.meta() == meta succeed.
        b.meta = prev != null && prev.meta().equals(meta) ? prev.meta() : meta;
        b.failed = false;
    }

    private List<PromiseSum> promises(RequestPromiseQueue q) {
        if (q == null || q.isEmpty()) return List.of();
        var by = new HashMap<String, int[]>();          // item -> [maxTicks, total, lines]
        for (var rp : q.flatten(false)) {
            if (rp == null || rp.promisedStack == null || rp.promisedStack.stack == null) continue;
            String item = itemId(rp.promisedStack.stack.getItem());
            var a = by.computeIfAbsent(item, k -> new int[3]);
            a[0] = Math.max(a[0], rp.ticksExisted);
            a[1] += rp.promisedStack.count;
            a[2]++;
        }
        var out = new ArrayList<PromiseSum>(by.size());
        for (var e : by.entrySet()) {
            out.add(new PromiseSum(e.getKey(), roundAge(e.getValue()[0]), e.getValue()[1], e.getValue()[2]));
        }
        // Sorted by item id, so equal promise sets produce equal lists and the metadata compares
        // equal.
        out.sort((a, b) -> a.item().compareTo(b.item()));
        return List.copyOf(out);
    }

    private static int roundAge(int ticks) {
        // Rounds down to whole hundreds: 250 becomes 200 and 99 becomes 0; negative input becomes
        // -1.
        return ticks < 0 ? -1 : (ticks / 100) * 100;
    }

    /** Rounds up to 100 ticks, unlike {@link #roundAge}. */
    private static int roundBackoff(int ticks) {
        // Example: 1 becomes 100 and 250 becomes 300, while 0 and negative values pass through
        // unchanged.
        return ticks <= 0 ? ticks : ((ticks + 99) / 100) * 100;
    }

    private String ownerName(UUID u, long nowMs) {
        if (u == null) return null;
        Owner o = owners.get(u);
        // A cached name is returned as is. A cached failure (null) is returned until it is 600000
        // ms old, then the lookup is tried again.
        if (o != null && (o.name() != null || nowMs - o.at() < 600_000)) return o.name();
        String name = null;
        try {
            var cache = server.getProfileCache();
            // Any exception from the profile cache is swallowed and the name stays null, which is
            // then cached like any failure.
            if (cache != null) name = cache.get(u).map(gp -> gp.getName()).orElse(null);
        } catch (Throwable ignored) {
        }
        // The name is stripped and cut to 64 characters before caching; a blank name becomes null.
        name = cap(name);
        owners.put(u, new Owner(name, nowMs));
        return name;
    }

    // ── node readers ───────────────────────────────────────────────────────────────────────────────

    private int readLink(Pass p, int k) {
        // Reads one link queued by stepNetworks, records it and its packager, and for crawling
        // passes queues the surrounding chunks.
        Build b = p.builds.get(p.linkBuild.getInt(k));
        int d = p.linkDim.getInt(k);
        long pos = p.linkPos.getLong(k);
        boolean loaded = p.linkLoaded.getBoolean(k);
        ServerLevel lvl = level(d);
        BlockEntity be = lvl != null ? beAt(lvl, pos) : null;
        LinkRaw raw;
        if (be instanceof PackagerLinkBlockEntity plbe && !be.isRemoved() && plbe.behaviour != null) {
            BlockState st = plbe.getBlockState();
            Direction cd = PackagerLinkBlock.getConnectedDirection(st);
            // The packager sits on the side opposite the link's connected direction.
            long pp = BlockPos.offset(pos, cd.getOpposite());
            long packPos = Long.MIN_VALUE;
            if (beAt(lvl, pp) instanceof PackagerBlockEntity pbe && !pbe.isRemoved()) {
                packPos = pp;
                // donePack.add returns false for a packager already queued by another link or a
                // restocker gauge, so each packager is read once per pass.
                if (done(donePack, d).add(pp)) p.push(Q_PACK, d, pp);
            }
            raw = new LinkRaw(d, pos, blockId(st), plbe.behaviour.redstonePower,
                    loaded, packPos, divisor(plbe), false);
        } else {
            // the chunk is loaded but holds no link: a ghost entry of the network
            boolean ghost = lvl != null && chunkAt(lvl, pos) != null;
            raw = new LinkRaw(d, pos, "create:stock_link", 0, loaded, Long.MIN_VALUE, 1, ghost);
        }
        Object old = old(K_LINK, d, pos);
        // An equal record from the store is reused by identity, the pattern every reader follows
        // so unchanged networks can be recognised by reference.
        if (raw.equals(old)) raw = (LinkRaw) old;
        put(p, K_LINK, d, pos, raw);
        member(b, K_LINK, d, pos, 0);
        if (p.crawl && lvl != null) {
            // queue the 3x3 chunks around the link for crawling
            int cx = BlockPos.getX(pos) >> 4, cz = BlockPos.getZ(pos) >> 4;
            LongOpenHashSet seen = done(crawlSeen, d);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    long c = ChunkPos.asLong(cx + dx, cz + dz);
                    if (seen.add(c)) {
                        p.crawlDim.add(d);
                        p.crawlChunk.add(c);
                    }
                }
            }
        }
        return 1;
    }

    private static void member(Build b, int kind, int dim, long pos, int slot) {
        // Once capped, further positions are dropped rather than replacing earlier ones, so the
        // first CAP_NODES discoveries win.
        if (b.m.size() >= CAP_NODES) {
            b.capped = true;
            return;
        }
        b.m.add(kind, dim, pos, slot);
    }

    private static void assign(Pass p, UUID net, int kind, int dim, long pos, int slot) {
        // A frequency id names the network a block belongs to; a null frequency or one without a
        // build in this pass assigns nothing.
        if (net == null) return;
        Build b = p.byUuid.get(net);
        if (b != null) member(b, kind, dim, pos, slot);
    }

    private int readPackagerAt(Pass p, int d, long pos) {
        ServerLevel lvl = level(d);
        if (lvl == null) return 1;
        if (!(beAt(lvl, pos) instanceof PackagerBlockEntity pbe) || pbe.isRemoved()) return 1;
        // The previous record supplies the start of the held-box timer.
        PackRaw prev = old(K_PACK, d, pos) instanceof PackRaw pr ? pr : null;
        int queue = pbe.queuedExitingPackages == null ? 0 : pbe.queuedExitingPackages.size();
        ItemStack held = pbe.heldBox;
        boolean heldBox = held != null && !held.isEmpty();
        String heldItem = heldBox ? itemId(held.getItem()) : null;
        // game time since the box has been held without animating
        long heldSince = -1;
        if (heldBox && pbe.animationTicks == 0) {
            // The timer starts at the first read that finds a held box with no animation and
            // carries over while that holds; any other read resets it to -1.
            heldSince = prev != null && prev.heldSince() >= 0 ? prev.heldSince() : p.gameTime;
        }
        long invPos = Long.MIN_VALUE;
        if (pbe.targetInventory != null && pbe.targetInventory.hasInventory()) {
            BlockFace face = pbe.targetInventory.getTarget();
            if (face != null) {
                invPos = face.getConnectedPos().asLong();
                // The inventory reader is queued with the packager's position, not the
                // inventory's, and resolves the target again when it runs.
                p.push(Q_INV, d, pos);
            }
        }
        PackRaw raw = new PackRaw(d, pos, blockId(pbe.getBlockState()),
                pbe instanceof RepackagerBlockEntity, queue, heldBox, heldItem,
                rawAddr(pbe.signBasedAddress),
                invPos, heldSince, divisor(pbe),
                pbe.animationInward && pbe.animationTicks > 0);
        if (raw.equals(prev)) raw = prev;
        put(p, K_PACK, d, pos, raw);
        return CHECK_EVERY;
    }

    private int readInventoryOf(Pass p, int d, long packPos) {
        ServerLevel lvl = level(d);
        if (lvl == null) return 1;
        if (!(beAt(lvl, packPos) instanceof PackagerBlockEntity pbe) || pbe.isRemoved()) return 1;
        if (pbe.targetInventory == null || !pbe.targetInventory.hasInventory()) return 1;
        BlockFace face = pbe.targetInventory.getTarget();
        if (face == null) return 1;
        long invPos = face.getConnectedPos().asLong();
        IItemHandler h = pbe.targetInventory.getInventory();
        // Handler class simple name, so the view can show which kind of inventory is attached.
        String handler = h == null ? null : SIMPLE.get(h.getClass());
        int slots = -1;
        if (h != null) {
            // getSlots() is cached per position for a short time, as long as the handler class is the same
            Long2ObjectOpenHashMap<SlotsEntry> sc = slotsCache(d);
            SlotsEntry se = sc.get(invPos);
            long now = System.currentTimeMillis();
            // The cached count is reused only for the same handler class and within SLOTS_TTL_MS.
            // A throwing getSlots() is cached as -1 in the same way.
            if (se != null && se.handler() == h.getClass() && now - se.atMs() < SLOTS_TTL_MS)
                slots = se.slots();
            else {
                try {
                    slots = h.getSlots();
                } catch (RuntimeException ignored) {
                }
                sc.put(invPos, new SlotsEntry(h.getClass(), slots, now));
            }
        }
        int items = -1, total = -1;
        InventorySummary s = LogisticsAccess.summary(pbe);
        if (s != null) {
            // counts are recomputed only when the summary instance changed
            Long2ObjectOpenHashMap<SumEntry> sc = sumCache(d);
            SumEntry se = sc.get(invPos);
            // Counts are recomputed only when a different summary instance is returned.
            if (se != null && se.summary() == s) {
                items = se.items();
                total = se.total();
            } else {
                int n = 0;
                // items is the number of entries across all item lists; total is the summary's own
                // total count.
                for (var l : s.getItemMap().values()) n += l.size();
                items = n;
                total = s.getTotalCount();
                sc.put(invPos, new SumEntry(s, items, total));
            }
        }
        String block = "?";
        int div = 1;
        // Block and divisor of the inventory are read only if its chunk is loaded; otherwise the
        // block shows as "?" with divisor 1.
        LevelChunk c = chunkAt(lvl, invPos);
        if (c != null) {
            mpos.set(invPos);
            block = blockId(c.getBlockState(mpos));
            BlockEntity ibe = c.getBlockEntities().get(mpos);
            if (ibe != null) div = divisor(ibe);
        }
        InvRaw raw = new InvRaw(d, invPos, block, handler, slots, items, total, div);
        Object old = old(K_INV, d, invPos);
        if (raw.equals(old)) raw = (InvRaw) old;
        put(p, K_INV, d, invPos, raw);
        return CHECK_EVERY;
    }

    private int readPrimaryAt(Pass p, int d, long pos) {
        // Marks the position done before reading, so a position that fails to read is not retried
        // in the same pass.
        if (!done(donePrimary, d).add(pos)) return 0;
        ServerLevel lvl = level(d);
        if (lvl == null) return 0;
        BlockEntity be = beAt(lvl, pos);
        if (be == null || be.isRemoved()) return 0;
        return readPrimary(p, d, lvl, pos, be);
    }

    private static boolean isPrimary(BlockEntity be) {
        return be instanceof FactoryPanelBlockEntity || be instanceof StockTickerBlockEntity
                || be instanceof RedstoneRequesterBlockEntity || be instanceof TableClothBlockEntity;
    }

    private int readPrimary(Pass p, int d, ServerLevel lvl, long pos, BlockEntity be) {
        // Dispatches on the block entity type and returns the handler cost: one per active gauge
        // panel plus one, 1 for tickers and requesters, 2 for shop cloths, 0 for other types.
        if (be instanceof FactoryPanelBlockEntity fp) return readGauges(p, d, lvl, pos, fp);
        if (be instanceof StockTickerBlockEntity t) {
            if (t.behaviour == null) return 1;
            TickerRaw raw = new TickerRaw(d, pos, blockId(t.getBlockState()), t.behaviour.freqId, divisor(t));
            Object old = old(K_TICKER, d, pos);
            if (raw.equals(old)) raw = (TickerRaw) old;
            put(p, K_TICKER, d, pos, raw);
            assign(p, raw.freq(), K_TICKER, d, pos, 0);
            return 1;
        }
        if (be instanceof RedstoneRequesterBlockEntity r) {
            if (r.behaviour == null) return 1;
            ReqRaw raw = new ReqRaw(d, pos, blockId(r.getBlockState()), r.behaviour.freqId,
                    rawAddr(r.encodedTargetAdress), r.lastRequestSucceeded, divisor(r));
            Object old = old(K_REQ, d, pos);
            if (raw.equals(old)) raw = (ReqRaw) old;
            put(p, K_REQ, d, pos, raw);
            assign(p, raw.freq(), K_REQ, d, pos, 0);
            return 1;
        }
        if (be instanceof TableClothBlockEntity c) {
            AutoRequestData data = c.requestData;
            if (data == null || !c.isShop()) return 1;  // only shop cloths are read
            // The stored offset is relative to the cloth. The absolute ticker position is built
            // coordinate by coordinate; without an offset it is Long.MIN_VALUE and the cloth stays
            // unassigned.
            BlockPos off = data.targetOffset();
            long tickerPos = off == null ? Long.MIN_VALUE
                    : BlockPos.asLong(BlockPos.getX(pos) + off.getX(), BlockPos.getY(pos) + off.getY(),
                    BlockPos.getZ(pos) + off.getZ());
            UUID freq = null;
            // the cloth's network is that of its stock ticker
            if (tickerPos != Long.MIN_VALUE
                    && beAt(lvl, tickerPos) instanceof StockTickerBlockEntity t1 && t1.behaviour != null) {
                // The cloth joins its ticker's network only when the ticker is loaded; otherwise
                // freq stays null and assign does nothing.
                freq = t1.behaviour.freqId;
            }
            ClothRaw raw = new ClothRaw(d, pos, blockId(c.getBlockState()), freq,
                    rawAddr(data.encodedTargetAddress()), tickerPos, divisor(c));
            Object old = old(K_CLOTH, d, pos);
            if (raw.equals(old)) raw = (ClothRaw) old;
            put(p, K_CLOTH, d, pos, raw);
            assign(p, freq, K_CLOTH, d, pos, 0);
            return 2;
        }
        return 0;
    }

    private int readGauges(Pass p, int d, ServerLevel lvl, long pos, FactoryPanelBlockEntity fp) {
        if (fp.panels == null) return 1;
        BlockState st = fp.getBlockState();
        Direction cd = FactoryPanelBlock.connectedDirection(st);
        String facing = cd.getSerializedName();
        boolean restocker = fp.restocker;
        int units = 1;
        long packPos = Long.MIN_VALUE;
        if (restocker) {
            // A restocker's packager sits behind the panel, opposite the connected direction;
            // repackagers there are not used.
            long pp = BlockPos.offset(pos, cd.getOpposite());
            BlockEntity pb = beAt(lvl, pp);
            if (pb instanceof PackagerBlockEntity && !(pb instanceof RepackagerBlockEntity) && !pb.isRemoved()) {
                packPos = pp;
                if (done(donePack, d).add(pp)) p.push(Q_PACK, d, pp);
            }
        }
        // The previous array is kept when no panel changed, each unchanged panel keeps its instance.
        Object oldObj = old(K_GAUGE, d, pos);
        GaugeRaw[] old = oldObj instanceof GaugeRaw[] a ? a : null;
        // Indexed by panel slot ordinal; unused slots stay null.
        GaugeRaw[] arr = new GaugeRaw[4];
        boolean same = old != null;
        int activePanels = fp.activePanels();
        String block = blockId(st);
        int div = divisor(fp);
        for (var slot : SLOTS) {
            int si = slot.ordinal();
            if (si >= 4) continue;
            FactoryPanelBehaviour b = fp.panels.get(slot);
            GaugeRaw prev = old != null ? old[si] : null;
            if (b == null || !b.isActive()) {
                // A panel that became inactive or disappeared means the old array no longer
                // matches.
                if (prev != null) same = false;
                continue;
            }
            GaugeRaw g = readPanel(p, d, pos, si, b, block, facing, restocker, packPos, activePanels,
                    div, prev);
            if (g.equals(prev)) g = prev;
            else same = false;
            arr[si] = g;
            // The panel index becomes the member's slot, so later stages read only this panel's
            // record from the shared array.
            assign(p, b.network, K_GAUGE, d, pos, si);
            units++;
        }
        // The old array is kept only when every active panel equals its previous record and no
        // previous panel vanished.
        put(p, K_GAUGE, d, pos, same ? old : arr);
        return units;
    }

    private GaugeRaw readPanel(Pass p, int d, long pos, int si, FactoryPanelBehaviour b,
                               String block, String facing, boolean restocker, long packPos,
                               int activePanels, int div, GaugeRaw prev) {
        ItemStack filter = b.getFilter();
        String item = filter != null && !filter.isEmpty() ? itemId(filter.getItem()) : null;
        Map<FactoryPanelPosition, FactoryPanelConnection> tb = b.targetedBy;
        List<Conn> conns;
        if (tb == null || tb.isEmpty()) {
            conns = List.of();
        } else {
            var l = new ArrayList<Conn>(tb.size());
            for (var e : tb.entrySet()) {
                FactoryPanelPosition from = e.getKey();
                FactoryPanelConnection c = e.getValue();
                if (from == null || c == null || from.pos() == null || from.slot() == null) continue;
                l.add(new Conn(from.pos().asLong(), from.slot().ordinal(), c.amount, c.success));
            }
            conns = List.copyOf(l);
        }
        String address = rawAddr(b.recipeAddress);
        int promiseAge = -1, promiseCount = 0;
        // Restocker promises are summed only when the panel filters an item; the age reported is
        // the oldest promise rounded down to 100 ticks.
        if (restocker && item != null && b.restockerPromises != null
                && !b.restockerPromises.isEmpty()) {
            int maxAge = -1;
            for (var rp : b.restockerPromises.flatten(false)) {
                if (rp == null || rp.promisedStack == null) continue;
                maxAge = Math.max(maxAge, rp.ticksExisted);
                promiseCount += rp.promisedStack.count;
            }
            promiseAge = roundAge(maxAge);
        }
        // game time since the panel is satisfied only by promises, carried over from the previous read
        long promSatSince = -1;
        // Starts timing when the panel counts as satisfied only through promises, and carries the
        // earlier start while that holds.
        if (b.promisedSatisfied && !b.satisfied) {
            promSatSince = prev != null && prev.promSatSince() >= 0 ? prev.promSatSince() : p.gameTime;
        }
        // a panel that would send something but has no address set
        boolean missingAddress = (!(tb == null || tb.isEmpty()) || restocker) && b.count != 0
                && (b.recipeAddress == null || b.recipeAddress.isBlank());
        return new GaugeRaw(d, pos, si, block, facing, b.network, restocker, packPos,
                item, b.count, b.upTo, b.satisfied, b.promisedSatisfied, b.waitingForNetwork,
                b.redstonePowered, address,
                LogisticsAccess.stock(b), LogisticsAccess.promised(b),
                roundBackoff(LogisticsAccess.skipTicks(b)), LogisticsAccess.failStreak(b),
                conns, b.promiseClearingInterval, promiseAge, promiseCount, promSatSince,
                missingAddress, activePanels, div);
    }

    // ── crawl ──────────────────────────────────────────────────────────────────────────────────────

    private int crawlChunk(Pass p, int d, long chunk) {
        ServerLevel lvl = level(d);
        if (lvl == null) return 1;
        // getChunkNow returns null for an unloaded chunk instead of loading it, so crawling never
        // loads chunks.
        LevelChunk c = lvl.getChunkSource().getChunkNow(ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
        if (c == null) return 1;
        // snapshot of the chunk's block entities, walked in slices
        p.crawlArr = c.getBlockEntities().values().toArray(new BlockEntity[0]);
        p.crawlIdx = 0;
        p.crawlD = d;
        return CHECK_EVERY;
    }

    private int crawlSlice(Pass p) {
        BlockEntity[] arr = p.crawlArr;
        int d = p.crawlD;
        int end = Math.min(arr.length, p.crawlIdx + CRAWL_PER_UNIT);
        var done = done(donePrimary, d);
        var ports = done(donePort, d);
        for (int i = p.crawlIdx; i < end; i++) {
            BlockEntity be = arr[i];
            if (be == null || be.isRemoved()) continue;
            if (isPrimary(be)) {
                long pos = be.getBlockPos().asLong();
                // Only queued when not yet read; readPrimaryAt checks again when the entry runs.
                if (!done.contains(pos)) p.push(Q_PRIMARY, d, pos);
            } else if (be instanceof PackagePortBlockEntity) {
                long pos = be.getBlockPos().asLong();
                if (!ports.contains(pos)) p.push(Q_PORT, d, pos);
            }
        }
        p.crawlIdx = end;
        if (end >= arr.length) p.crawlArr = null;
        return CHECK_EVERY;
    }

    // ── ports & chains ─────────────────────────────────────────────────────────────────────────────

    private int readPortAt(Pass p, int d, long pos) {
        // Marking first means a missing or unloaded port is not retried in the same pass.
        if (!done(donePort, d).add(pos)) return 0;
        ServerLevel lvl = level(d);
        if (lvl == null) return 1;
        LevelChunk c = chunkAt(lvl, pos);
        if (c == null) {
            // An unloaded known port keeps its last filter as a receiver until it has been unseen
            // for PORT_FORGET_MS.
            if (p.full) {
                Long2LongOpenHashMap kp = knownPorts(d);
                long seen = kp.get(pos);
                // Long2LongOpenHashMap returns 0 for an absent key, so 0 means "not remembered".
                // Example: a port last seen 700000 ms before this pass started is forgotten with
                // its filter, one seen 60000 ms before stays a receiver.
                if (seen != 0 && p.startMs - seen > PORT_FORGET_MS) {
                    kp.remove(pos);
                    knownFilters(d).remove(pos);
                } else if (seen != 0) {
                    String f = knownFilters(d).get(pos);
                    if (f != null && p.receivers.size() < CAP_RECEIVERS)
                        p.receivers.add(new Receiver(f, d, true));
                }
            }
            return 1;
        }
        mpos.set(pos);
        BlockEntity be = c.getBlockEntities().get(mpos);
        boolean post = be instanceof PostboxBlockEntity;
        // Only postboxes and frogports count as ports. Any other block entity here makes the port
        // forgotten in a full pass.
        if (!(be instanceof PackagePortBlockEntity pp) || be.isRemoved() || !(post || be instanceof FrogportBlockEntity)) {
            // the port is gone: forget it and its filter
            if (p.full) {
                knownPorts(d).remove(pos);
                knownFilters(d).remove(pos);
            }
            return 1;
        }
        int slots = 0, filled = 0;
        SmartInventory inv = pp.inventory;
        if (inv != null) {
            slots = inv.getSlots();
            // filled counts non-empty slots, not items.
            for (int k = 0; k < slots; k++) if (!inv.getStackInSlot(k).isEmpty()) filled++;
        }
        int failed = 0;
        boolean anim = false;
        long packBelow = Long.MIN_VALUE;
        if (be instanceof FrogportBlockEntity fb) {
            failed = LogisticsAccess.failedExport(fb);
            anim = fb.isAnimationInProgress();
            // A packager directly below a frogport is queued and recorded as packBelow; it later
            // links the port to networks using that packager.
            long below = BlockPos.offset(pos, Direction.DOWN);
            if (beAt(lvl, below) instanceof PackagerBlockEntity pk && !pk.isRemoved()) {
                packBelow = below;
                if (done(donePack, d).add(below)) p.push(Q_PACK, d, below);
            }
        }
        int kind = LogisticsModel.TARGET_NONE;
        long chain = Long.MIN_VALUE, conn = Long.MIN_VALUE;
        float cpos = 0;
        boolean dangling = false;
        PackagePortTarget t = pp.target;
        if (t instanceof PackagePortTarget.ChainConveyorFrogportTarget ct) {
            // Target kinds: none, chain conveyor, train station, or any other target.
            kind = LogisticsModel.TARGET_CHAIN;
            BlockPos rel = ct.relativePos;
            if (rel != null) chain = BlockPos.offset(pos, rel.getX(), rel.getY(), rel.getZ());
            BlockPos cn = ct.connection;
            conn = cn == null ? Long.MIN_VALUE : cn.asLong();
            // Rounded to two decimals, so small jitter doesn't create a new record: 0.456 becomes
            // 0.46.
            cpos = Math.round(ct.chainPos * 100f) / 100f;
            // dangling: the target chain or its connection no longer exists (checked when loaded)
            if (chain != Long.MIN_VALUE && chunkAt(lvl, chain) != null) {
                BlockEntity cbe = beAt(lvl, chain);
                if (cbe instanceof ChainConveyorBlockEntity cc && !cbe.isRemoved()) {
                    if (cn != null && (cc.connections == null || !cc.connections.contains(cn)))
                        dangling = true;
                } else dangling = true;
            }
        } else if (t instanceof PackagePortTarget.TrainStationFrogportTarget) kind = LogisticsModel.TARGET_STATION;
        else if (t != null) kind = LogisticsModel.TARGET_OTHER;
        String station = null;
        StationRaw stationRef = null;
        if (be instanceof PostboxBlockEntity pb && pb.trackedGlobalStation != null) {
            GlobalStation gs = pb.trackedGlobalStation.get();
            if (gs != null) {
                // The displayed name is capped, while the raw name is passed separately for the
                // exact reference.
                station = cap(gs.name);
                stationRef = stationRef(gs, station, gs.name);
                if (stationRef != null) p.anyStation = true;
            }
        }
        PortRaw raw = new PortRaw(d, pos, blockId(pp.getBlockState()), post,
                rawAddr(pp.addressFilter), pp.acceptsPackages, filled,
                slots, failed, anim, kind, chain, conn, cpos, station, packBelow, divisor(pp),
                stationRef, dangling);
        Object old = old(K_PORT, d, pos);
        if (raw.equals(old)) raw = (PortRaw) old;
        put(p, K_PORT, d, pos, raw);
        // Only full passes record ports for network resolution and update the remembered ports and
        // receivers.
        if (p.full) {
            p.portDim.add(d);
            p.portPos.add(pos);
            p.portNets.add(null);
            // new ports are remembered only below the cap
            Long2LongOpenHashMap kp = knownPorts(d);
            // Already remembered ports are always refreshed; new ones only while the total over
            // all dimensions is under CAP_KNOWN_PORTS.
            boolean known = kp.containsKey(pos) || knownPortCount() < CAP_KNOWN_PORTS;
            if (known) kp.put(pos, p.startMs);
            boolean receives = raw.accepts() && raw.address() != null;
            if (known && receives) knownFilters(d).put(pos, raw.address());
            else knownFilters(d).remove(pos);
            if (receives && p.receivers.size() < CAP_RECEIVERS)
                p.receivers.add(new Receiver(raw.address(), d, false));
        }
        return CHECK_EVERY;
    }

    private int readChainAt(Pass p, int d, long pos) {
        // Marking first keeps a chain reached through several neighbours from being read twice.
        if (!done(doneChain, d).add(pos)) return 0;
        ServerLevel lvl = level(d);
        if (lvl == null) return 1;
        BlockEntity be = beAt(lvl, pos);
        if (!(be instanceof ChainConveyorBlockEntity cc) || be.isRemoved()) return 1;
        Map<BlockPos, ConnectionStats> stats = cc.connectionStats;
        Map<BlockPos, List<ChainConveyorPackage>> trav = cc.getTravellingPackages();
        List<ChainConveyorPackage> loop = cc.getLoopingPackages();
        Set<BlockPos> connections = cc.connections;
        var conns = new ArrayList<ChainConn>(connections == null ? 0 : connections.size());
        int travelling = 0;
        if (connections != null) {
            for (BlockPos off : connections) {
                if (off == null) continue;
                List<ChainConveyorPackage> l = trav == null ? null : trav.get(off);
                int n = l == null ? 0 : l.size();
                travelling += n;
                // Connection length rounded to one decimal, for example 7.46 becomes 7.5.
                conns.add(new ChainConn(off.asLong(), n, Math.round(connLength(stats, off) * 10f) / 10f));
            }
        }
        // Sorted by offset so equal chains produce equal lists regardless of the set's iteration
        // order.
        conns.sort((a, b) -> Long.compare(a.off(), b.off()));
        int looping = loop == null ? 0 : loop.size();
        float speed = Math.round(cc.getSpeed() * 100f) / 100f;
        boolean over = cc.isOverStressed();
        boolean src = cc.hasSource();
        float theo = Math.round(cc.getTheoreticalSpeed() * 100f) / 100f;
        int travelEntries = trav == null ? 0 : trav.size();
        ChainRaw raw = new ChainRaw(d, pos, blockId(cc.getBlockState()), looping, travelling,
                travelEntries, p.chainCap, speed, List.copyOf(conns),
                cc.loopPorts == null ? 0 : cc.loopPorts.size(), cc.travelPorts == null ? 0 : cc.travelPorts.size(),
                divisor(cc), over, src, theo);
        Object old = old(K_CHAIN, d, pos);
        if (raw.equals(old)) raw = (ChainRaw) old;
        put(p, K_CHAIN, d, pos, raw);
        if (p.samplePkgs) {
            // The first slice starts at index 0. A positive result means more packages remain, and
            // the chain is queued to continue from there.
            int next = samplePackages(p, d, pos, loop, trav, stats, 0);
            if (next > 0) {
                p.sampleFrom(d).put(pos, next);
                p.push(Q_SAMPLE, d, pos);
            }
            if (p.routeEntries < CAP_ROUTES_PASS) {
                // The budget is what remains of the pass-wide row ceiling, so the last table read
                // may be shortened.
                RouteTable rt = readRoutes(cc, CAP_ROUTES_PASS - p.routeEntries);
                p.routeEntries += rt.entries().size();
                p.routes(d).put(pos, rt);
            }
        }
        if (p.full) {
            // breadth-first over connected chains, grouped into components
            p.chainDim.add(d);
            p.chainPos.add(pos);
            // A chain first reached from a port seed or a neighbour already carries a label; an
            // unlabelled one starts its own component.
            int comp = p.label(d, pos);
            if (comp < 0) {
                comp = p.newComp();
                p.labels(d).put(pos, comp);
                p.csize.set(comp, 1);
            }
            int root = p.find(comp);
            for (ChainConn cn : conns) {
                long o = cn.off();
                long nb = BlockPos.offset(pos, BlockPos.getX(o), BlockPos.getY(o), BlockPos.getZ(o));
                int l = p.label(d, nb);
                // A neighbour that is already labelled, even in another component, is merged
                // instead of queued, joining branches that meet.
                if (l >= 0) {
                    root = p.union(root, l);
                    continue;
                }
                // Unlabelled neighbours are labelled with the root and queued while both the
                // component and the pass are under their caps; otherwise the component is marked
                // capped.
                if (p.csize.getInt(root) < CAP_CHAINS && p.chainsQueued < CAP_CHAINS_PASS) {
                    p.labels(d).put(nb, root);
                    p.csize.set(root, p.csize.getInt(root) + 1);
                    p.chainsQueued++;
                    p.push(Q_CHAIN, d, nb);
                    continue;
                }
                p.ccapped.set(root, true);
            }
            // Ports attached to the chain are queued, so ports missed by candidates and the crawl
            // are still found through the chains they serve.
            enqueuePorts(p, d, pos, cc.loopPorts);
            enqueuePorts(p, d, pos, cc.travelPorts);
        }
        return CHECK_EVERY;
    }

    /** The station's name and position, or null when it can't be read. */
    private StationRaw stationRef(GlobalStation gs, String name, String raw) {
        try {
            // Any throw while reading the station is caught below, and the port is then recorded
            // without a station reference.
            int sd = gs.blockEntityDimension == null ? -1 : dimId(gs.blockEntityDimension);
            long sp = gs.blockEntityPos == null ? Long.MIN_VALUE : gs.blockEntityPos.asLong();
            // the uncut name only when it fits the raw address limit
            String rw = raw != null && raw.length() <= RAW_ADDR_MAX ? raw : null;
            return new StationRaw(name, rw, sd, sp, gs.id);
        } catch (Throwable t) {
            if (!stationLogged) {
                stationLogged = true;
                CreateTickController.LOGGER.warn(
                        "[CTC] Logistics view: a train station could not be read (ignored, logged once): {}",
                        t.toString());
            }
            return null;
        }
    }

    /**
     * Reads up to {@link #ROUTES_PER_CHAIN} routing rows within {@code budget}, plus the set of
     * distinct route ports (null when it exceeds {@link #ROUTE_PORTS_MAX}). An absent table reads as empty.
     */
    private static RouteTable readRoutes(ChainConveyorBlockEntity cc, int budget) {
        ChainConveyorRoutingTable rt = cc.routingTable;
        List<ChainConveyorRoutingTable.RoutingTableEntry> l =
                rt == null ? null : rt.entriesByDistance;
        if (l == null || l.isEmpty()) return new RouteTable(List.of(), 0, Set.of());
        int total = l.size();
        // n is the number of rows kept. Example: 100 entries with a budget of 30 give min(min(64,
        // 100), 30) = 30 rows.
        int n = Math.min(Math.min(ROUTES_PER_CHAIN, total), Math.max(0, budget));
        var out = new ArrayList<RouteRaw>(n);
        HashSet<String> ports = new HashSet<>();
        boolean portsOk = true;
        for (int i = 0; i < total; i++) {
            var e = l.get(i);
            if (e == null) continue;
            String port = e.port();
            // The loop keeps collecting distinct ports beyond the kept rows, so the port set
            // covers the whole table unless it overflows.
            if (port != null && portsOk) {
                String rp = cutRaw(port);
                if (!ports.contains(rp)) {
                    // The 257th distinct port ends port collection, and the set is reported as
                    // null.
                    if (ports.size() >= ROUTE_PORTS_MAX) portsOk = false;
                    else ports.add(rp);
                }
            }
            if (out.size() < n) {
                BlockPos nx = e.nextConnection();
                // A zero or missing next connection is stored as Long.MIN_VALUE.
                long next = nx == null || BlockPos.ZERO.equals(nx) ? Long.MIN_VALUE : nx.asLong();
                String rp = port == null ? "" : cutRaw(port);
                out.add(new RouteRaw(rp, e.distance(), next, e.endOfRoute()));
            }
            // The scan stops early only when the port set has overflowed and the rows are
            // complete.
            if (!portsOk && out.size() >= n) break;
        }
        return new RouteTable(List.copyOf(out), total,
                portsOk ? Set.copyOf(ports) : null);
    }

    private void enqueuePorts(Pass p, int d, long chainPos, Map<BlockPos, ?> ports) {
        // Keys are offsets relative to the chain and are turned into absolute positions before
        // queuing.
        if (ports == null || ports.isEmpty()) return;
        var done = done(donePort, d);
        for (BlockPos k : ports.keySet()) {
            if (k == null) continue;
            long pp = BlockPos.offset(chainPos, k.getX(), k.getY(), k.getZ());
            if (!done.contains(pp)) p.push(Q_PORT, d, pp);
        }
    }

    /** Queues a chain as the start of a new component, unless it's already labelled. */
    private static void seedChain(Pass p, int d, long pos) {
        // Positions already labelled, including ones queued by a neighbour's BFS, are not seeded
        // again.
        if (p.label(d, pos) >= 0 || p.chainsQueued >= CAP_CHAINS_PASS) return;
        int comp = p.newComp();
        p.labels(d).put(pos, comp);
        p.csize.set(comp, 1);
        p.chainsQueued++;
        p.push(Q_CHAIN, d, pos);
    }

    // ── package sampling (dynamic passes) ──────────────────────────────────────────────────────────

    /** Chain length of a connection, else the straight distance. */
    private static float connLength(Map<BlockPos, ConnectionStats> stats, BlockPos off) {
        ConnectionStats st = stats == null ? null : stats.get(off);
        // Without stats the straight distance is used: offset (3, 4, 0) gives 5.
        if (st != null) return st.chainLength();
        double x = off.getX(), y = off.getY(), z = off.getZ();
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Samples packages from index {@code from} on: looping packages first, then each travelling
     * connection. Stops after {@link #PKGS_PER_UNIT} packages and returns the index to resume at,
     * or -1 when done or when {@link #CAP_PKGS} is reached.
     */
    private int samplePackages(Pass p, int d, long pos, List<ChainConveyorPackage> loop,
                               Map<BlockPos, List<ChainConveyorPackage>> trav,
                               Map<BlockPos, ConnectionStats> stats, int from) {
        // A continuation appends to the list stored by the previous slice.
        List<PkgRaw> prev = from > 0 ? p.pkgs(d).get(pos) : null;  // continuation appends
        ArrayList<PkgRaw> out = prev instanceof ArrayList<PkgRaw> a ? a
                : prev != null ? new ArrayList<>(prev) : null;
        // idx is one index across looping packages and then each travelling connection; null
        // packages still take an index.
        int idx = 0, copied = 0;
        if (loop != null) for (ChainConveyorPackage pk : loop) {
            if (idx++ < from) continue;
            // The resume index is idx - 1 because idx was already incremented for the package not
            // yet copied. Example: 300 looping packages give slices resuming at 128 and 256.
            if (copied >= PKGS_PER_UNIT) return finishSample(p, d, pos, out, idx - 1);
            if (pk == null) continue;
            if (out == null) out = new ArrayList<>();
            if (out.size() >= CAP_PKGS) return finishSample(p, d, pos, out, -1);
            // looping positions are degrees, stored as a fraction of the loop
            float deg = ((pk.chainPosition % 360f) + 360f) % 360f;
            out.add(pkg(p, d, pos, Long.MIN_VALUE, deg / 360f, pk));
            copied++;
        }
        if (trav != null) for (var e : trav.entrySet()) {
            BlockPos off = e.getKey();
            List<ChainConveyorPackage> l = e.getValue();
            if (off == null || l == null || l.isEmpty()) continue;
            // A connection lying completely before the resume point is skipped in one step.
            // Example: from = 130 with 100 looping packages and 50 on a connection enters that
            // connection and skips its first 30.
            if (idx + l.size() <= from) {   // whole connection before the resume point
                idx += l.size();
                continue;
            }
            float len = connLength(stats, off);
            long to = BlockPos.offset(pos, off.getX(), off.getY(), off.getZ());
            for (ChainConveyorPackage pk : l) {
                if (idx++ < from) continue;
                if (copied >= PKGS_PER_UNIT) return finishSample(p, d, pos, out, idx - 1);
                if (pk == null) continue;
                if (out == null) out = new ArrayList<>();
                if (out.size() >= CAP_PKGS) return finishSample(p, d, pos, out, -1);
                // Progress along a travelling connection is a fraction of its length clamped to 0
                // to 1, and 0 for a zero length.
                float t = len > 0 ? Math.max(0, Math.min(1, pk.chainPosition / len)) : 0;
                out.add(pkg(p, d, pos, to, t, pk));
                copied++;
            }
        }
        return finishSample(p, d, pos, out, -1);
    }

    private static int finishSample(Pass p, int d, long pos, ArrayList<PkgRaw> out, int next) {
        // The list is stored even for a partial slice, so assembly sees what was copied so far.
        if (out != null) p.pkgs(d).put(pos, out);
        return next;
    }

    /** Resumes a queued chain's package sample at its recorded index. */
    private int continueSample(Pass p, int d, long pos) {
        // remove() returns 0 for an absent key, and a start of 0 ends the sampling.
        int from = p.sampleFrom(d).remove(pos);
        ServerLevel lvl = level(d);
        if (from <= 0 || lvl == null) return 1;
        if (!(beAt(lvl, pos) instanceof ChainConveyorBlockEntity cc) || cc.isRemoved()) return 1;
        int next = samplePackages(p, d, pos, cc.getLoopingPackages(), cc.getTravellingPackages(),
                cc.connectionStats, from);
        if (next > 0) {
            p.sampleFrom(d).put(pos, next);
            p.push(Q_SAMPLE, d, pos);
        }
        return CHECK_EVERY;
    }

    private PkgRaw pkg(Pass p, int d, long on, long to, float t, ChainConveyorPackage pk) {
        ItemStack st = pk.item;
        boolean has = st != null && !st.isEmpty();
        String item = has ? itemId(st.getItem()) : null;
        String addr = has ? cap(PackageItem.getAddress(st)) : null;
        int oid = Integer.MIN_VALUE;
        if (has) {
            // An order id of -1 is stored as Integer.MIN_VALUE.
            int o = PackageItem.getOrderId(st);
            if (o != -1) oid = o;
        }
        long now = p.gameTime;
        // The lookup also moves the entry to the end, so the eviction below removes the package
        // seen longest ago.
        long[] tr = pkgAge.getAndMoveToLast(pk.netId);   // LRU order
        if (tr == null) {
            if (pkgAge.size() >= CAP_PKG_AGES) pkgAge.removeFirst();
            // Layout: first seen, last seen, loop dimension, loop chain position, loop start. A
            // new package starts with no loop.
            tr = new long[]{now, now, -1, Long.MIN_VALUE, -1};
            pkgAge.putAndMoveToLast(pk.netId, tr);
        }
        int age = -1, loopTicks = 0;
        if (tr != null) {
            tr[1] = now;
            age = (int) Math.min(Integer.MAX_VALUE, Math.max(0, now - tr[0]));
            if (to == Long.MIN_VALUE) {
                // looping time restarts when the package loops on another chain
                if (tr[4] < 0 || tr[2] != d || tr[3] != on) {
                    tr[2] = d;
                    tr[3] = on;
                    tr[4] = now;
                }
                loopTicks = (int) Math.min(Integer.MAX_VALUE, Math.max(0, now - tr[4]));
            } else tr[4] = -1;   // travelling: not looping
        }
        // rounded down to 100 ticks
        if (age > 0) age = (age / 100) * 100;
        loopTicks = (loopTicks / 100) * 100;
        return new PkgRaw(pk.netId, d, on, to, Math.round(t * 100f) / 100f, item, addr,
                oid, age, loopTicks);
    }

    /** Drops package ages not seen for 1200 game ticks, at most 4096 per call. */
    private int purgePkgAges(long now) {
        int n = 0;
        // At most 4096 removals per call; the rest wait for a later call. The front entry is the
        // one seen longest ago, so the loop stops at the first fresh entry.
        while (!pkgAge.isEmpty() && n < 4096
                && now - pkgAge.get(pkgAge.firstIntKey())[1] > 1200) {
            pkgAge.removeFirst();
            n++;
        }
        return n > 0 ? CHECK_EVERY : 1;
    }

    // ── ports and their networks (full passes) ─────────────────────────────────────────────────────

    private int stepPorts(Pass p) {
        // Candidate port rows come first, then one row of remembered ports per dimension.
        // Remembered ports already read return 0 from readPortAt, costing one unit here.
        int nc = p.candPorts.length;
        int total = nc + p.kpPos.length;
        if (p.i >= total) {
            p.phase = PH_PORTNET;
            p.i = 0;
            p.j = 0;
            p.sub = 0;
            return 0;
        }
        long[] arr;
        int d;
        if (p.i < nc) {
            arr = p.candPorts[p.i];
            d = p.candPortDims[p.i];
        } else {
            int k = p.i - nc;
            arr = p.kpPos[k];
            d = p.kpDims[k];
        }
        if (d < 0 || arr == null || p.j >= arr.length) {
            p.i++;
            p.j = 0;
            return 0;
        }
        return Math.max(1, readPortAt(p, d, arr[p.j++]));
    }

    /**
     * Sub-phase 0 collects each network's sender addresses and packagers; sub-phase 1 resolves
     * the networks delivering to each port, then hands off to {@link #PH_CHAINNET}.
     */
    private int stepPortNet(Pass p) {
        if (p.sub == 0) {
            // After every build has been walked, the cache is bound once and its cost grows with
            // the number of builds.
            if (p.i >= p.builds.size()) {
                p.sub = 1;
                p.i = 0;
                p.j = 0;
                bindFilterCache(p);
                return 1 + p.builds.size() / 64;
            }
            Build b = p.builds.get(p.i);
            if (b.failed) {
                p.i++;
                p.j = 0;
                return 1;
            }
            Members m = b.m;
            int end = Math.min(m.size(), p.j + CRAWL_PER_UNIT);
            for (int k = p.j; k < end; k++) {
                int v = m.kd.getInt(k);
                int kind = Members.kind(v);
                int d = Members.dim(v);
                // Reads from next, because this stage runs only in full passes and next holds this
                // pass's records.
                Object o = get(next, kind, d, m.pos.getLong(k));
                if (o == null) continue;
                switch (kind) {
                    case K_LINK -> {
                        if (o instanceof LinkRaw l && l.packPos() != Long.MIN_VALUE)
                            netPack(p, p.i, b, d, l.packPos());
                    }
                    case K_GAUGE -> {
                        if (o instanceof GaugeRaw[] arr) {
                            // A gauge member's slot picks its own panel from the shared array, so
                            // panels of other networks on the same block are ignored.
                            GaugeRaw g = arr[Members.slot(v)];   // this member's panel only
                            if (g != null) {
                                // Only panels filtering an item count as senders.
                                if (g.item() != null) netAddr(b, d, g.address());
                                if (g.restocker() && g.packPos() != Long.MIN_VALUE)
                                    netPack(p, p.i, b, d, g.packPos());
                            }
                        }
                    }
                    case K_REQ -> {
                        if (o instanceof ReqRaw r) netAddr(b, d, r.address());
                    }
                    case K_CLOTH -> {
                        if (o instanceof ClothRaw c) netAddr(b, d, c.address());
                    }
                    default -> {
                    }
                }
            }
            p.j = end;
            if (end >= m.size()) {
                p.i++;
                p.j = 0;
            }
            return CHECK_EVERY;
        }
        if (p.portNetIdx >= p.portPos.size()) {
            p.phase = PH_CHAINNET;
            p.sub = 0;
            p.i = 0;
            return 0;
        }
        return portDirectNets(p);
    }

    private void netPack(Pass p, int bi, Build b, int d, long packPos) {
        // The packager's position is recorded with the network, and bit bi of packNets marks that
        // this build uses it.
        done(b.packs, d).add(packPos);
        p.packNets(d).computeIfAbsent(packPos, k -> new BitSet()).set(bi);  // bit = build index
        // The packager's sign address is also one of the network's sender addresses.
        if (get(next, K_PACK, d, packPos) instanceof PackRaw pr) netAddr(b, d, pr.address());
    }

    private static void netAddr(Build b, int d, String a) {
        // The dimension is recorded even when the address cap rejects the address.
        if (a != null && d >= 0) b.senderDims.set(d);
        if (a != null && b.addrs.size() < CAP_NET_ADDRS && b.addrs.add(a)) {
            b.addrList.add(a);
            b.addrFp += mix64(fnv64(a));   // order-independent fingerprint of the address set
        }
    }

    /** 64-bit FNV-1a over both bytes of each char. */
    static long fnv64(String s) {
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each char contributes its low byte then its high byte, so characters above 0xFF hash
            // differently from their low byte alone.
            h = (h ^ (c & 0xff)) * 0x100000001b3L;
            h = (h ^ (c >>> 8)) * 0x100000001b3L;
        }
        return h;
    }

    /** splitmix64 finalizer. */
    private static long mix64(long z) {
        // Spreads the FNV hashes before they are summed into addrFp, so summing doesn't cancel
        // structure shared by similar addresses.
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    /**
     * Binds {@link Pass#filterNets} to {@link #filterNetCache}, which is reset when the set of
     * networks (identity and address fingerprint, in build order) changed since it was filled.
     * {@link Pass#filtersSeen} records the filters used, for the prune at the end of the pass.
     */
    private void bindFilterCache(Pass p) {
        long[] key = new long[p.builds.size() * 2];
        for (int i = 0; i < p.builds.size(); i++) {
            Build b = p.builds.get(i);
            // Two longs per build: a mix of the uuid halves, then the address fingerprint mixed
            // with the set size, or 1 for a failed build.
            key[2 * i] = b.uuid.getMostSignificantBits() * 31 + b.uuid.getLeastSignificantBits();
            key[2 * i + 1] = b.failed ? 1 : mix64(b.addrFp + b.addrs.size());
        }
        if (filterNetKey == null || !Arrays.equals(filterNetKey, key)) {
            filterNetCache = new HashMap<>();
            filterNetKey = key;
        }
        p.filterNets = filterNetCache;
        // A fresh set per full pass records which filters this pass used.
        p.filtersSeen = new HashSet<>();
    }

    /**
     * Resolves the networks delivering to the port at {@code p.portNetIdx}: networks with a sender
     * address matching the port's filter in the port's dimension, plus networks using the packager
     * below it. Matching a new filter is spread over handlers, {@link #MATCH_PER_UNIT} calls each.
     */
    private int portDirectNets(Pass p) {
        int k = p.portNetIdx;
        int d = p.portDim.getInt(k);
        long pos = p.portPos.getLong(k);
        if (!(get(next, K_PORT, d, pos) instanceof PortRaw r)) { p.portNetIdx++; return 1; }
        String filter = r.accepts() ? r.address() : null;
        BitSet byFilter = null;
        int units = 1;
        if (filter != null) {
            // Filters beyond 8000 are not recorded, so the cache drops them at the end of the
            // pass.
            if (p.filtersSeen != null && p.filtersSeen.size() < 8000)
                p.filtersSeen.add(filter);
            byFilter = p.filterNets.get(filter);
            if (byFilter == null) {
                // match state lives in Pass so the walk resumes in the next handler
                if (!filter.equals(p.mFilter)) { p.mFilter = filter; p.mBits = new BitSet(); p.mBi = 0; p.mAi = 0; }
                int calls = 0;
                while (p.mBi < p.builds.size()) {
                    Build b = p.builds.get(p.mBi);
                    // Failed builds and those with no further addresses are skipped at no cost.
                    if (b.failed || p.mAi >= b.addrList.size()) { p.mBi++; p.mAi = 0; continue; }
                    // When the match budget is spent, the cursor stays in Pass and the next
                    // handler for this port resumes it.
                    if (calls >= MATCH_PER_UNIT) return CHECK_EVERY;
                    boolean hit = match.match(b.addrList.get(p.mAi++), filter);
                    // Misses are charged 7 plus the matcher's reported cost, hits 1.
                    calls += match.lastWasMiss() ? 7 + match.lastCost() : 1;
                    // One matching address is enough for a build; the walk moves to the next
                    // build.
                    if (hit) { p.mBits.set(p.mBi); p.mBi++; p.mAi = 0; }
                }
                byFilter = p.mBits;
                p.filterNets.put(filter, byFilter);
                p.mFilter = null; p.mBits = null;
                // Cost from the calls of the last slice: 40 calls give 1 + 40 / 8 = 6 units, and
                // more than 32 give CHECK_EVERY.
                units = calls > CHECK_EVERY * 4 ? CHECK_EVERY : 1 + calls / 8;
            }
        }
        // only networks with a sender in the port's dimension count
        if (byFilter != null && !byFilter.isEmpty()) {
            BitSet sameDim = null;
            for (int bi = byFilter.nextSetBit(0); bi >= 0; bi = byFilter.nextSetBit(bi + 1)) {
                if (!p.builds.get(bi).senderDims.get(d)) {
                    // The set is cloned before clearing bits, because byFilter may be the cached
                    // set shared by other ports.
                    if (sameDim == null) sameDim = (BitSet) byFilter.clone();
                    sameDim.clear(bi);
                }
            }
            if (sameDim != null) byFilter = sameDim;
        }
        BitSet byPack = r.packBelow() != Long.MIN_VALUE
                ? p.packNets(d).get(r.packBelow()) : null;
        BitSet nets = null;
        if ((byFilter != null && !byFilter.isEmpty()) || (byPack != null && !byPack.isEmpty())) {
            // The port's networks are those matching its filter with a sender in its dimension,
            // plus those using the packager below it.
            nets = new BitSet();
            if (byFilter != null) nets.or(byFilter);
            if (byPack != null) nets.or(byPack);
        }
        p.portNets.set(k, nets);
        p.portNetIdx++;
        // a delivered port on a chain starts discovery of that chain's component
        if (nets != null && r.targetKind() == LogisticsModel.TARGET_CHAIN && r.chainPos() != Long.MIN_VALUE)
            seedChain(p, d, r.chainPos());
        return units;
    }

    /** The component root of a chain port's conveyor, or -1. */
    private int portRoot(Pass p, int k) {
        int d = p.portDim.getInt(k);
        // Only ports that target a chain, with a known chain position, can belong to a component.
        if (!(get(next, K_PORT, d, p.portPos.getLong(k)) instanceof PortRaw r)
                || r.targetKind() != LogisticsModel.TARGET_CHAIN || r.chainPos() == Long.MIN_VALUE) return -1;
        int l = p.label(d, r.chainPos());
        return l < 0 ? -1 : p.find(l);
    }

    /**
     * Sub-phases in {@code p.sub}: 0 finishes direct port nets, 1 collects them per chain component,
     * 2 makes ports members of direct and component nets, 3 makes chains members of their
     * component's nets and hands off to {@link #PH_TRAINS}.
     */
    private int stepChainNet(Pass p) {
        switch (p.sub) {
            case 0 -> {
                // Chain readers queued by seedChain run before this step and can queue more ports,
                // which readPortAt appends with null nets; this sub-phase resolves them before
                // components are totalled.
                if (p.portNetIdx < p.portPos.size()) return portDirectNets(p);
                p.sub = 1;
                p.i = 0;
                return 0;
            }
            case 1 -> {
                if (p.i >= p.portPos.size()) {
                    p.sub = 2;
                    p.i = 0;
                    return 0;
                }
                int k = p.i++;
                BitSet nets = p.portNets.get(k);
                if (nets == null) return 1;
                int root = portRoot(p, k);
                // Each component collects the union of the nets delivering to any of its ports.
                if (root >= 0) p.compNets.computeIfAbsent(root, x -> new BitSet()).or(nets);
                return 1;
            }
            case 2 -> {
                if (p.i >= p.portPos.size()) {
                    p.sub = 3;
                    p.i = 0;
                    return 0;
                }
                int k = p.i++;
                BitSet direct = p.portNets.get(k);
                int root = portRoot(p, k);
                BitSet cn = root >= 0 ? p.compNets.get(root) : null;
                if (direct == null && cn == null) return 1;
                BitSet nets = new BitSet();
                if (direct != null) nets.or(direct);
                if (cn != null) nets.or(cn);
                int d = p.portDim.getInt(k);
                long pos = p.portPos.getLong(k);
                // owner shown for networks that only reach the port through the chain: the first direct net
                String owner = null;
                if (direct != null) {
                    int ob = direct.nextSetBit(0);
                    Build o = ob >= 0 ? p.builds.get(ob) : null;
                    owner = o != null && o.meta != null ? o.meta.id() : null;
                }
                for (int bi = nets.nextSetBit(0); bi >= 0; bi = nets.nextSetBit(bi + 1)) {
                    Build b = p.builds.get(bi);
                    // No direct net makes the port an orphan for every component net; otherwise
                    // direct nets get slot 0 and the others SLOT_FOREIGN.
                    int slot = direct == null ? SLOT_ORPHAN : direct.get(bi) ? 0 : SLOT_FOREIGN;
                    member(b, K_PORT, d, pos, slot);
                    if (slot == SLOT_FOREIGN) b.m.setForeign(d, pos, owner);
                }
                return 1 + nets.cardinality() / CHECK_EVERY;
            }
            default -> {
                if (p.i >= p.chainPos.size()) {
                    p.phase = PH_TRAINS;
                    p.i = 0;
                    p.sub = 0;
                    return 0;
                }
                int k = p.i++;
                int d = p.chainDim.getInt(k);
                long pos = p.chainPos.getLong(k);
                int l = p.label(d, pos);
                BitSet cn = l >= 0 ? p.compNets.get(p.find(l)) : null;
                if (cn == null) return 1;   // no network delivers through this chain
                for (int bi = cn.nextSetBit(0); bi >= 0; bi = cn.nextSetBit(bi + 1)) {
                    Build b = p.builds.get(bi);
                    // Each network gets at most CAP_CHAINS chain members; further chains only mark
                    // it capped.
                    if (b.chains >= CAP_CHAINS) b.capped = true;
                    else {
                        b.chains++;
                        member(b, K_CHAIN, d, pos, 0);
                    }
                }
                return 1 + cn.cardinality() / CHECK_EVERY;
            }
        }
    }

    private Long2LongOpenHashMap knownPorts(int d) {
        while (knownPorts.size() <= d) knownPorts.add(new Long2LongOpenHashMap());
        return knownPorts.get(d);
    }

    private int knownPortCount() {
        // Sums every dimension's map on each call, so its cost grows with the number of
        // dimensions.
        int n = 0;
        for (Long2LongOpenHashMap m : knownPorts) n += m.size();
        return n;
    }

    // ── ground packages ────────────────────────────────────────────────────────────────────────────

    private static final EntityTypeTest<Entity, PackageEntity> PACKAGE_TEST = EntityTypeTest.forClass(PackageEntity.class);

    /** Scan of the tiles around one network's nodes for package entities. */
    private static final class GroundScan {
        final UUID net;
        /**
         * Dimension and vertical range of the scan. Each tile box spans y0 to y1 inclusive.
         */
        final int dim;
        final int y0;
        final int y1;
        /**
         * tiles is the scan order; sorted is a sorted copy used by binary search when comparing
         * with a fresh tile set.
         */
        long[] tiles;
        long[] sorted;
        int idx = 0;
        int extensions = 0;
        /**
         * Block position to cluster, capped at 2000 positions.
         */
        final Long2ObjectOpenHashMap<Cluster> acc = new Long2ObjectOpenHashMap<>();

        GroundScan(UUID net, int dim, long[] tiles, int y0, int y1) {
            this.net = net;
            this.dim = dim;
            this.tiles = tiles;
            this.sorted = tiles;
            this.y0 = y0;
            this.y1 = y1;
        }
    }

    /**
     * Builds the tile set of a network: picks the dimension with the most nodes, collects tiles
     * around them, then either starts a scan or extends the finished scan {@code scan}.
     */
    private static final class GroundSetup {
        final UUID net;
        final List<Raw> nodes;
        final GroundScan scan;
        /**
         * Phase 0 counts nodes per dimension, 1 collects tiles, 2 sorts and starts or checks the
         * scan, and 3 finds tiles not yet scanned.
         */
        int phase = 0;
        int i = 0;
        final Int2IntOpenHashMap perDim = new Int2IntOpenHashMap();
        int dim = -1;
        int y0 = Integer.MAX_VALUE;
        int y1 = Integer.MIN_VALUE;
        final LongOpenHashSet tiles = new LongOpenHashSet();
        long[] arr;
        LongArrayList extra;

        GroundSetup(UUID net, RawNet rn, GroundScan scan) {
            this.net = net;
            this.nodes = rn.nodes();
            this.scan = scan;
        }
    }

    private boolean groundStep(long nowMs, long stop) {
        // At least one unit runs even if stop has passed, and at most GROUND_UNITS_PER_TICK run
        // per tick.
        int done = 0;
        while (done < GROUND_UNITS_PER_TICK && (done == 0 || System.nanoTime() < stop) && groundUnit(nowMs)) done++;
        return done > 0;
    }

    private boolean groundUnit(long nowMs) {
        // A pending setup is finished before anything else, since it decides whether the scan
        // starts, grows or ends.
        if (groundSetup != null) {
            setupSlice(groundSetup);
            return true;
        }
        GroundScan g = ground;
        if (g == null) return startGround(nowMs);
        // An empty tile list, for example when no node was in any loaded dimension, finishes at
        // once with no clusters.
        if (g.tiles.length == 0) {
            finishGround(g);
            return true;
        }
        ServerLevel lvl = level(g.dim);
        if (lvl == null) {
            ground = null;
            return true;
        }
        if (g.idx >= g.tiles.length) {
            // all tiles scanned: recheck the network's tiles before finishing
            RawNet rn = published.get(g.net);
            if (rn == null) {
                ground = null;
                return true;
            }
            groundSetup = new GroundSetup(g.net, rn, g);
            return true;
        }
        long t = g.tiles[g.idx++];
        // Tile keys pack x in the high 32 bits and z in the low 32. Example: tile (-1, 2) is
        // stored as (-1L << 32) | 2, and decoding gives tx = -1 and tz = 2.
        int tx = (int) (t >> 32);
        int tz = (int) t;
        int x0 = tx * GROUND_TILE;
        int z0 = tz * GROUND_TILE;
        // The top of the box is y1 + 1 so blocks at y1 are included.
        AABB box = new AABB(x0, g.y0, z0, x0 + GROUND_TILE, g.y1 + 1, z0 + GROUND_TILE);
        ArrayList<PackageEntity> found = new ArrayList<>();
        lvl.getEntities(PACKAGE_TEST, box, e -> e != null && e.isAlive(), found, GROUND_MAX_ENTITIES);
        for (PackageEntity e : found) {
            BlockPos bp = e.blockPosition();
            // count each entity only in the tile that contains it
            if (Math.floorDiv(bp.getX(), GROUND_TILE) != tx || Math.floorDiv(bp.getZ(), GROUND_TILE) != tz) continue;
            long k = bp.asLong();
            Cluster c = g.acc.get(k);
            if (c == null) {
                if (g.acc.size() >= 2000) continue;
                c = new Cluster();
                g.acc.put(k, c);
            }
            c.n++;
            ItemStack st = e.box;
            String a = st != null && !st.isEmpty() ? cap(PackageItem.getAddress(st)) : null;
            // Up to five distinct addresses per cluster; packages without a box count but add no
            // address.
            if (a != null && c.addrs.size() < 5 && !c.addrs.contains(a)) c.addrs.add(a);
        }
        return true;
    }

    private void setupSlice(GroundSetup s) {
        List<Raw> nodes = s.nodes;
        switch (s.phase) {
            case 0 -> {   // count nodes per dimension, unloaded links excluded
                int end = Math.min(nodes.size(), s.i + GROUND_COUNT_PER_UNIT);
                for (int k = s.i; k < end; k++) {
                    Raw r = nodes.get(k);
                    // Unloaded links are not counted, so they can't draw the scan toward a
                    // dimension with nothing loaded.
                    if (!(r instanceof LinkRaw l) || l.loaded()) s.perDim.addTo(r.dim(), 1);
                }
                s.i = end;
                if (end >= nodes.size()) {
                    int best = 0;
                    for (Int2IntMap.Entry e : s.perDim.int2IntEntrySet()) {
                        // Most nodes wins; ties go to the lower dimension id. Example: dims 0 and
                        // 2 with five nodes each choose 0.
                        if (e.getIntValue() > best || e.getIntValue() == best && e.getIntKey() < s.dim) {
                            best = e.getIntValue();
                            s.dim = e.getIntKey();
                        }
                    }
                    // No counted node leaves dim at -1, and the setup goes straight to building an
                    // empty tile list.
                    s.phase = s.dim >= 0 ? 1 : 2;
                    s.i = 0;
                }
            }
            case 1 -> {   // tiles around the nodes of the chosen dimension
                int end = Math.min(nodes.size(), s.i + GROUND_NODES_PER_UNIT);
                for (int k = s.i; k < end && s.tiles.size() < GROUND_MAX_TILES; k++) {
                    Raw r = nodes.get(k);
                    if (r.dim() != s.dim || r instanceof LinkRaw l && !l.loaded()) continue;
                    int x = BlockPos.getX(r.pos());
                    int y = BlockPos.getY(r.pos());
                    int z = BlockPos.getZ(r.pos());
                    s.y0 = Math.min(s.y0, y - GROUND_INFLATE);
                    s.y1 = Math.max(s.y1, y + GROUND_INFLATE);
                    int ax = Math.floorDiv(x - GROUND_INFLATE, GROUND_TILE);
                    int bx = Math.floorDiv(x + GROUND_INFLATE, GROUND_TILE);
                    int az = Math.floorDiv(z - GROUND_INFLATE, GROUND_TILE);
                    int bz = Math.floorDiv(z + GROUND_INFLATE, GROUND_TILE);
                    for (int tx = ax; tx <= bx && s.tiles.size() < GROUND_MAX_TILES; tx++) {
                        for (int tz = az; tz <= bz && s.tiles.size() < GROUND_MAX_TILES; tz++) {
                            // Negative z is masked to 32 bits so it doesn't overwrite the x half.
                            s.tiles.add((long) tx << 32 | tz & 0xffffffffL);
                        }
                    }
                }
                s.i = end;
                // Returns to continue next unit until the nodes or the tile cap run out.
                if (end < nodes.size() && s.tiles.size() < GROUND_MAX_TILES) return;
                s.phase = 2;
                s.i = 0;
            }
            case 2 -> {
                s.arr = s.tiles.toLongArray();
                Arrays.sort(s.arr);
                // No tiles means no height range either, so y is pinned to 0.
                if (s.y0 == Integer.MAX_VALUE) {
                    s.y0 = 0;
                    s.y1 = 0;
                }
                if (s.scan == null) {
                    groundSetup = null;
                    ground = new GroundScan(s.net, s.dim, s.arr, s.y0, s.y1);
                    return;
                }
                GroundScan g = s.scan;
                // The scan was replaced or dropped meanwhile; this setup is abandoned.
                if (ground != g) {
                    groundSetup = null;
                    return;
                }
                // A scan is extended only when the dimension is the same and the vertical range
                // fits inside the scanned range; horizontal growth is handled by the diff.
                if (s.dim == g.dim && s.y0 >= g.y0 && s.y1 <= g.y1) {
                    s.extra = new LongArrayList();
                    s.phase = 3;
                    s.i = 0;
                    return;
                }
                // the network moved out of the scanned area: drop the scan and rescan soon
                groundSetup = null;
                ground = null;
                groundStartMs.remove(g.net);
            }
            default -> {   // tiles not yet scanned
                GroundScan g = s.scan;
                if (ground != g) {
                    groundSetup = null;
                    return;
                }
                int end = Math.min(s.arr.length, s.i + GROUND_DIFF_PER_UNIT);
                for (int k = s.i; k < end; k++) {
                    // Binary search over the sorted copy finds tiles the scan doesn't have.
                    if (Arrays.binarySearch(g.sorted, s.arr[k]) < 0) s.extra.add(s.arr[k]);
                }
                s.i = end;
                if (end < s.arr.length) return;
                groundSetup = null;
                extendGround(g, s.extra);
            }
        }
    }

    /** Adds new tiles to the scan, or finishes it when there are none; gives up after 3 extensions. */
    private void extendGround(GroundScan g, LongArrayList extra) {
        int ne = extra.size();
        // With no new tiles, or the tile cap already reached, the scan is finished.
        if (ne == 0 || g.tiles.length >= GROUND_MAX_TILES) {
            finishGround(g);
            return;
        }
        // The fourth extension drops the scan with no result; the network's start time remains, so
        // it is scanned again after GROUND_EVERY_MS.
        if (++g.extensions > 3) {
            ground = null;
            return;
        }
        // Tiles beyond the cap are left out, and scanning continues from the current index into
        // the appended tiles.
        int keep = Math.min(ne, GROUND_MAX_TILES - g.tiles.length);
        long[] all = Arrays.copyOf(g.tiles, g.tiles.length + keep);
        for (int k = 0; k < keep; k++) all[g.tiles.length + k] = extra.getLong(k);
        long[] sortedAll = all.clone();
        Arrays.sort(sortedAll);
        g.sorted = sortedAll;
        g.tiles = all;
    }

    /** Starts a scan for the next detailed network whose last scan is old enough. */
    private boolean startGround(long nowMs) {
        if (nowMs < nextGroundCheckMs) return false;
        List<UUID> det = detailedUuids(nowMs);
        int n = det.size();
        for (int k = 0; k < n; k++) {
            // Starts at groundRr and wraps, so each viewed network gets its turn.
            UUID u = det.get((groundRr + k) % n);
            Long last = groundStartMs.get(u);
            if (last != null && nowMs - last < GROUND_EVERY_MS) continue;
            RawNet rn = published.get(u);
            if (rn == null) continue;
            // The next search starts after the network just chosen.
            groundRr = (groundRr + k + 1) % n;
            groundStartMs.put(u, nowMs);
            groundSetup = new GroundSetup(u, rn, null);
            return true;
        }
        nextGroundCheckMs = nowMs + GROUND_CHECK_MS;
        return false;
    }

    private void finishGround(GroundScan g) {
        ground = null;
        var out = new ArrayList<GroundRaw>(Math.min(g.acc.size(), GROUND_MAX_CLUSTERS));
        long[] keys = g.acc.keySet().toLongArray();
        // Clusters are emitted in ascending packed-position order, so equal scans give equal lists
        // and the 500 kept are chosen the same way each time.
        Arrays.sort(keys);
        for (long k : keys) {
            if (out.size() >= GROUND_MAX_CLUSTERS) break;
            Cluster c = g.acc.get(k);
            out.add(new GroundRaw(g.dim, k, c.n, List.copyOf(c.addrs)));
        }
        List<GroundRaw> l = out.isEmpty() ? List.of() : List.copyOf(out);
        List<GroundRaw> prev = groundByNet.get(g.net);
        if (prev == null || !prev.equals(l)) groundByNet.put(g.net, l);   // unchanged keeps the old instance
    }

    // ── trains ─────────────────────────────────────────────────────────────────────────────────────

    private int stepTrains(Pass p) {
        if (!p.anyStation) {
            // No postbox tracked a station this pass, so the train reader is told so and no train
            // work runs.
            trains.none();
            p.phase = PH_ASSEMBLE;
            p.i = 0;
            return 1;
        }
        if (!p.trainsStarted) {
            p.trainsStarted = true;
            // A false start moves on to assembly at once; otherwise step() runs once per handler
            // until it reports completion.
            if (!trains.start()) {
                p.phase = PH_ASSEMBLE;
                p.i = 0;
            }
            return CHECK_EVERY;
        }
        if (trains.step()) {
            p.phase = PH_ASSEMBLE;
            p.i = 0;
        }
        return CHECK_EVERY;
    }

    // ── assembly ──────────────────────────────────────────────────────────────────────────────────

    /**
     * Builds each network's RawNet from its members, {@link #ASSEMBLE_PER_UNIT} per handler. An
     * unchanged network keeps the previously published instance.
     */
    private int stepAssemble(Pass p) {
        Build b = p.asm;
        if (b == null) {
            if (p.i >= p.builds.size()) {
                p.phase = PH_FINISH;
                return 0;
            }
            b = p.builds.get(p.i++);
            // Failed builds and those without metadata get no result and keep their previously
            // published entry.
            if (b.failed || b.meta == null) return 1;
            p.asm = b;
            p.asmPos = 0;
            p.asmCapped = b.capped;
            // Scratch is per network, so it is emptied before a network's first slice and again
            // after its last.
            clearScratch();
        }
        // Full passes assemble from next, dynamic passes from the store they wrote.
        var tgt = p.full ? next : store;
        try {
            Members m = b.m;
            int end = Math.min(m.size(), p.asmPos + ASSEMBLE_PER_UNIT);
            for (int i = p.asmPos; i < end; i++) {
                int v = m.kd.getInt(i);
                int kind = Members.kind(v);
                int d = Members.dim(v);
                long pos = m.pos.getLong(i);
                Object o = get(tgt, kind, d, pos);
                if (o == null) continue;
                if (kind == K_GAUGE) {
                    if (o instanceof GaugeRaw[] arr) {
                        GaugeRaw g = arr[Members.slot(v)];
                        if (g != null) {
                            // Refused nodes are still skipped later, but any refusal marks the
                            // published network as capped.
                            p.asmCapped |= !addNode(g);
                            if (g.restocker() && g.packPos() != Long.MIN_VALUE)
                                p.asmCapped |= !addPack(tgt, d, g.packPos());
                        }
                    }
                } else if (o instanceof Raw r) {
                    p.asmCapped |= !addNode(r);
                    if (r instanceof LinkRaw l && l.packPos() != Long.MIN_VALUE) {
                        p.asmCapped |= !addPack(tgt, d, l.packPos());
                    } else if (r instanceof PortRaw pr) {
                        int slot = Members.slot(v);
                        // A foreign port records its owner, or "" when none was stored; direct and
                        // orphan ports record none.
                        String owner = slot == SLOT_FOREIGN ? m.foreignOf(d, pos) : null;
                        if (slot == SLOT_FOREIGN && owner == null) owner = "";
                        // putIfAbsent keeps the first owner when the same record appears twice.
                        if (owner != null) scratchForeign.putIfAbsent(pr, owner);
                        if (slot == SLOT_ORPHAN) scratchOrphan.add(pr);
                        if (pr.packBelow() != Long.MIN_VALUE)
                            p.asmCapped |= !addPackForeign(tgt, d, pr.packBelow(), owner, slot == SLOT_ORPHAN);
                    } else if (r instanceof ChainRaw && b.detailed && p.samplePkgs) {
                        addPkgs(p, d, pos);
                        addRoutes(p, r, d, pos);
                    }
                }
            }
            p.asmPos = end;
            if (end >= m.size()) {
                RawNet prev = published.get(b.uuid);
                NetMeta meta = b.meta;
                boolean capped = p.asmCapped;
                // packages: sampled this pass, kept from the last dynamic pass, or pending
                List<PkgRaw> pk = p.samplePkgs && b.detailed
                        ? scratchPkgs.isEmpty() ? List.of() : List.copyOf(scratchPkgs)
                        : b.detailed && prev != null ? prev.packages() : LogisticsModel.PKGS_PENDING;
                List<GroundRaw> gr;
                // A network neither in this pass's detailed set nor currently viewed gets pending
                // ground data, and its cached clusters and scan time are dropped.
                if (!b.detailed && !detailedUuids(System.currentTimeMillis()).contains(b.uuid)) {
                    gr = LogisticsModel.GROUND_PENDING;
                    if (groundByNet.remove(b.uuid) != null) groundStartMs.remove(b.uuid);
                } else {
                    gr = groundByNet.getOrDefault(b.uuid, LogisticsModel.GROUND_PENDING);
                }
                Map<Raw, String> fr = scratchForeign.isEmpty() ? Map.of() : Map.copyOf(scratchForeign);
                Set<Raw> orph = scratchOrphan.isEmpty() ? Set.of() : Set.copyOf(scratchOrphan);
                Map<Raw, RouteTable> ro = p.samplePkgs
                        ? scratchRoutes.isEmpty() ? Map.of() : Map.copyOf(scratchRoutes)
                        : b.detailed && prev != null ? keptRoutes(prev, scratchSeen) : Map.of();
                // The published instance is kept when every part is equal. meta and ground compare
                // by identity, which works because both reuse instances when unchanged.
                b.result = prev != null && prev.capped() == capped && prev.meta() == meta
                        && sameNodes(prev.nodes(), scratch) && samePkgs(prev.packages(), pk) && prev.ground() == gr
                        && prev.foreign().equals(fr) && prev.orphans().equals(orph) && prev.routes().equals(ro)
                        ? prev
                        : new RawNet(meta, List.copyOf(scratch), capped, pk, gr, fr, ro, orph);
                p.asm = null;
                clearScratch();
            }
        } catch (RuntimeException e) {
            // A failed assembly leaves the network out of finish, so its last published entry
            // stays in place.
            b.result = null;
            b.failed = true;
            p.asm = null;
            clearScratch();
            readError(e);
        }
        return CHECK_EVERY;
    }

    private static boolean samePkgs(List<PkgRaw> a, List<PkgRaw> b) {
        // Pending markers compare by identity, so a pending list never equals a real empty list.
        if (a != LogisticsModel.PKGS_PENDING && b != LogisticsModel.PKGS_PENDING) return a.equals(b);
        return a == b;
    }

    private void clearScratch() {
        scratch.clear();
        scratchSeen.clear();
        scratchPkgs.clear();
        scratchPkgIds.clear();
        scratchForeign.clear();
        scratchOrphan.clear();
        scratchRoutes.clear();
        scratchRouteEntries = 0;
    }

    private void addRoutes(Pass p, Raw chain, int d, long pos) {
        RouteTable rt = d < p.routes.size() ? p.routes.get(d).get(pos) : null;
        // A table that would exceed the network's row ceiling is skipped whole.
        if (rt != null && scratchRouteEntries + rt.entries().size() <= CAP_ROUTES_NET) {
            scratchRouteEntries += rt.entries().size();
            scratchRoutes.put(chain, rt);
        }
    }

    /** The previous routes, limited to chains still among the nodes. */
    private static Map<Raw, RouteTable> keptRoutes(RawNet prev, ReferenceOpenHashSet<Object> nodes) {
        Map<Raw, RouteTable> r = prev.routes();
        // The common case returns the previous map unchanged; a new map is built only if some
        // chain left the node set.
        if (r.isEmpty()) return r;
        for (Raw k : r.keySet()) {
            if (!nodes.contains(k)) return filterRoutes(r, nodes);
        }
        return r;
    }

    private static Map<Raw, RouteTable> filterRoutes(Map<Raw, RouteTable> r, ReferenceOpenHashSet<Object> nodes) {
        var out = new HashMap<Raw, RouteTable>();
        for (var e : r.entrySet()) {
            if (nodes.contains(e.getKey())) out.put(e.getKey(), e.getValue());
        }
        return out.isEmpty() ? Map.of() : Map.copyOf(out);
    }

    /** Publishes the finished pass; a full pass also swaps the store and prunes the caches. */
    private void finish(Pass p) {
        for (Build b : p.builds) {
            if (!b.failed && b.result != null && b.meta != null) {
                // Only assembled networks replace their saved members and published entry.
                members.put(b.uuid, b.m);
                published.put(b.uuid, b.result);
            }
        }
        if (p.full) {
            // A full pass drops networks no longer present in Create. A listed network whose build
            // failed keeps its old entry.
            published.keySet().retainAll(p.byUuid.keySet());
            members.keySet().retainAll(p.byUuid.keySet());
            // The old store becomes spare, and the next full pass will clear and refill it.
            spare = store;
            store = next;
            next = null;
            idToUuid.clear();
            for (RawNet rn : published.values()) idToUuid.put(rn.meta().id(), rn.meta().uuid());
            if (owners.size() > 10000) owners.clear();
            Set<Receiver> rcv = p.receivers.isEmpty() ? Set.of() : Set.copyOf(p.receivers);
            // Receivers keep their previous instance when unchanged.
            if (!rcv.equals(receivers)) receivers = rcv;
            groundByNet.keySet().retainAll(published.keySet());
            groundStartMs.keySet().retainAll(published.keySet());
            long now = System.currentTimeMillis();
            for (Long2ObjectOpenHashMap<SlotsEntry> sc : slotsCache) {
                // Slot counts older than a minute are dropped.
                if (!sc.isEmpty()) sc.values().removeIf(e -> now - e.atMs() > 60_000);
            }
            // summaries only for inventories still in the store
            for (int d = 0; d < sumCache.size(); d++) {
                Long2ObjectOpenHashMap<SumEntry> sc = sumCache.get(d);
                if (sc.isEmpty()) continue;
                Long2ObjectOpenHashMap<Object> inv = d < store.size() ? store.get(d)[K_INV] : null;
                // Summaries are kept only for inventories still in the new store; a dimension with
                // no inventories clears its cache.
                if (inv != null && !inv.isEmpty()) sc.long2ObjectEntrySet().removeIf(e -> !inv.containsKey(e.getLongKey()));
                else sc.clear();
            }
            if (p.filterNets == filterNetCache && p.filtersSeen != null)
                filterNetCache.keySet().retainAll(p.filtersSeen);
        }
        // The dimension list is copied only when a dimension was added, so worlds can share the
        // instance.
        if (dimNamesView.size() != dimNames.size()) dimNamesView = List.copyOf(dimNames);
        long gameTime = server.overworld().getGameTime();
        LogisticsView.knownIds = Set.copyOf(idToUuid.keySet());
        LogisticsView.world = new RawWorld(++seq, gameTime, dimNamesView, Map.copyOf(published),
                p.gaugeTimer, receivers, trains.result());
        LogisticsView.worldMs = System.currentTimeMillis();
        // The world is published first, then the encoder is woken to serialize it.
        LogisticsEncoder.wake();
    }

    /** Adds a node once; false when the node cap is reached. */
    private boolean addNode(Raw r) {
        // A node already added counts as success, so duplicates never mark the network capped.
        if (!scratchSeen.add(r)) return true;
        if (scratch.size() >= CAP_NODES) return false;
        scratch.add(r);
        return true;
    }

    private void addPkgs(Pass p, int d, long pos) {
        List<PkgRaw> l = d < p.pkgs.size() ? p.pkgs.get(d).get(pos) : null;
        if (l == null) return;
        for (PkgRaw r : l) {
            if (scratchPkgs.size() >= CAP_PKGS) return;
            // Packages are deduplicated by their id, so a package read on two chains appears once
            // per network.
            if (scratchPkgIds.add(r.netId())) scratchPkgs.add(r);
        }
    }

    /** Adds the packager below a foreign or orphan port, marking it and its inventory the same way. */
    private boolean addPackForeign(ArrayList<Long2ObjectOpenHashMap<Object>[]> tgt, int d, long packPos, String owner,
                                   boolean orphan) {
        // Ports that are neither foreign nor orphan, or have no packager record below, fall back
        // to the plain packager addition.
        if (owner == null && !orphan || !(get(tgt, K_PACK, d, packPos) instanceof PackRaw pr))
            return addPack(tgt, d, packPos);
        // A packager already among the nodes keeps the marking it first got.
        if (scratchSeen.contains(pr)) return true;
        boolean ok = addPack(tgt, d, packPos);
        InvRaw ir = pr.invPos() != Long.MIN_VALUE
                && get(tgt, K_INV, d, pr.invPos()) instanceof InvRaw i ? i : null;
        if (owner != null) {
            scratchForeign.putIfAbsent(pr, owner);
            if (ir != null) scratchForeign.putIfAbsent(ir, owner);
        } else {
            scratchOrphan.add(pr);
            if (ir != null) scratchOrphan.add(ir);
        }
        return ok;
    }

    private boolean addPack(ArrayList<Long2ObjectOpenHashMap<Object>[]> tgt, int d, long packPos) {
        if (!(get(tgt, K_PACK, d, packPos) instanceof PackRaw pr)) return true;
        boolean ok = addNode(pr);
        // A packager brings its inventory along when the inventory was read.
        if (pr.invPos() != Long.MIN_VALUE && get(tgt, K_INV, d, pr.invPos()) instanceof InvRaw ir)
            ok &= addNode(ir);
        return ok;
    }

    /** Same nodes by identity, in the same order. */
    private static boolean sameNodes(List<Raw> a, List<Raw> b) {
        // Identity rather than equality, because every reader reuses equal records by reference.
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) != b.get(i)) return false;
        }
        return true;
    }

    private Long2ObjectOpenHashMap<SumEntry> sumCache(int d) {
        while (sumCache.size() <= d) sumCache.add(new Long2ObjectOpenHashMap());
        return sumCache.get(d);
    }

    private Long2ObjectOpenHashMap<String> knownFilters(int d) {
        while (knownFilters.size() <= d) knownFilters.add(new Long2ObjectOpenHashMap());
        return knownFilters.get(d);
    }

    private Long2ObjectOpenHashMap<SlotsEntry> slotsCache(int d) {
        while (slotsCache.size() <= d) slotsCache.add(new Long2ObjectOpenHashMap());
        return slotsCache.get(d);
    }

    private static Long2ObjectOpenHashMap<Object>[] newKinds() {
        // One map per kind, indexed by the K_* constants.
        @SuppressWarnings("unchecked") var a = (Long2ObjectOpenHashMap<Object>[]) new Long2ObjectOpenHashMap[KINDS];
        for (int i = 0; i < KINDS; i++) a[i] = new Long2ObjectOpenHashMap();
        return a;
    }

    private static Object get(ArrayList<Long2ObjectOpenHashMap<Object>[]> s, int kind, int d, long pos) {
        // Out-of-range or negative dimensions read as absent.
        return d >= 0 && d < s.size() ? s.get(d)[kind].get(pos) : null;
    }

    private Object old(int kind, int d, long pos) {
        return get(store, kind, d, pos);
    }

    private void put(Pass p, int kind, int d, long pos, Object v) {
        // Negative dimensions are never stored.
        if (d < 0) return;
        var s = p.full ? next : store;
        while (s.size() <= d) s.add(newKinds());
        s.get(d)[kind].put(pos, v);
        // Writing the store too lets later reads in this pass, and dynamic passes after it, see
        // values before the swap. Entries that vanished remain in store until finish swaps in
        // next.
        if (p.full) {              // full passes also update the current store
            while (store.size() <= d) store.add(newKinds());
            store.get(d)[kind].put(pos, v);
        }
    }

    private static LongOpenHashSet done(ArrayList<LongOpenHashSet> sets, int d) {
        while (sets.size() <= d) sets.add(new LongOpenHashSet());
        return sets.get(d);
    }

    // ── naming, registry, lifecycle ────────────────────────────────────────────────────────────────

    private void refreshLevels() {
        for (ServerLevel l : server.getAllLevels()) {
            // dimId adds the level for a new dimension; set then refreshes the entry for known
            // ones.
            int d = dimId(l.dimension());
            levels.set(d, l);
        }
    }

    private int dimId(ResourceKey<Level> key) {
        Integer d = dimIds.get(key);
        if (d != null) return d;
        // Ids are assigned in first-seen order, and the name and level lists grow in step.
        int id = dimNames.size();
        dimIds.put(key, id);
        String name = key.location().toString();
        dimNames.add(name);
        dimByName.put(name, id);
        levels.add(server.getLevel(key));
        return id;
    }

    private ServerLevel level(int d) {
        return d >= 0 && d < levels.size() ? levels.get(d) : null;
    }

    private LevelChunk chunkAt(ServerLevel lvl, long pos) {
        // getChunkNow returns null for an unloaded chunk without loading it, so readers never
        // trigger chunk loads.
        return lvl.getChunkSource().getChunkNow(BlockPos.getX(pos) >> 4, BlockPos.getZ(pos) >> 4);
    }

    private BlockEntity beAt(ServerLevel lvl, long pos) {
        LevelChunk c = chunkAt(lvl, pos);
        if (c == null) return null;
        mpos.set(pos);
        // Uses the chunk's own block entity map, which gives null for an empty position.
        return c.getBlockEntities().get(mpos);
    }

    private String blockId(BlockState st) {
        if (st == null) return "?";
        Block b = st.getBlock();
        String id = blockIds.get(b);
        if (id == null) {
            // Each block's id string is built once and then served from the map.
            id = BuiltInRegistries.BLOCK.getKey(b).toString();
            blockIds.put(b, id);
        }
        return id;
    }

    private String itemId(Item it) {
        String id = itemIds.get(it);
        if (id == null) {
            id = BuiltInRegistries.ITEM.getKey(it).toString();
            itemIds.put(it, id);
        }
        return id;
    }

    /**
     * The tick divisor applied to {@code be} (1 = every tick): the per-type divisor when one exists,
     * otherwise the effective global divisor, for {@code SmartBlockEntity}s and externally throttled types.
     */
    private static int divisor(BlockEntity be) {
        Class<?> cls = be.getClass();
        // Types that are neither SmartBlockEntity nor externally throttled are reported as ticking
        // every tick.
        if (!(be instanceof SmartBlockEntity) && !TickControllerManager.isExternalThrottled(cls))
            return 1;
        String name = SIMPLE.get(cls);
        Integer td = TickControllerManager.getTypeTickDivisor(name);
        // blacklisted types only use their own divisor
        if (TickControllerManager.isBlacklisted(name))
            return td != null && td > 1 ? td : 1;
        // A type divisor wins over the global one; results below 1 become 1.
        int d = td != null ? td : TickControllerManager.getEffectiveGlobalTickDivisor();
        return Math.max(1, d);
    }

    /** Blank to null, then cut like {@link #cutRaw}. */
    static String rawAddr(String s) {
        // Blank or null addresses become null, others are cut.
        return s == null || s.isBlank() ? null : cutRaw(s);
    }

    /** Cuts to one char past {@link #RAW_ADDR_MAX}, so an overlong value stays recognizable. */
    static String cutRaw(String s) {
        // Example: a 300-char address becomes 257 chars, one past the limit, so it is clearly an
        // overlong value.
        return s != null && s.length() > RAW_ADDR_MAX ? s.substring(0, RAW_ADDR_MAX + 1) : s;
    }

    static String cap(String s) {
        if (s == null || s.isBlank()) return null;
        s = s.strip();
        // Stripped, then cut to 64 chars; if char 64 is a high surrogate the cut moves back one.
        if (s.length() > 64) {
            int end = 64;
            if (Character.isHighSurrogate(s.charAt(end - 1))) end--;    // never split a pair
            s = s.substring(0, end);
        }
        return s;
    }
}
