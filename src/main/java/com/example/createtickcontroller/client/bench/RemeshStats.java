/*
 * Collects client-side statistics on section remesh traffic and formats them as a report. Entry
 * hooks open a request and name its cause from the innermost source frame that push/pop maintain.
 * scheduleBegin, upgradeResult and scheduleEnd then count each section mark against that cause and
 * set the cause's bit in a per-section pending mask, which rebuildTask consumes to credit rebuilds
 * back to causes. Upload and light hooks add plain counters, and frameEnd folds per-frame figures
 * into maxima and a histogram and clears all request context. The hooks return early unless called
 * on the thread that last ran start(), and reset zeroes everything and snapshots the
 * RemeshSwitches counters so the report covers only its own window.
 */
package com.example.createtickcontroller.client.bench;

import com.example.createtickcontroller.client.RemeshFilter;
import com.example.createtickcontroller.client.RemeshSwitches;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client-side statistics of section remesh requests, marks, rebuild tasks and uploads. Everything
 * is recorded only on the render thread that called start().
 *
 * <h2>Cause tracking</h2>
 * A source frame is pushed around packet handling and ticks; the outermost entry call of a request
 * names the cause, and section marks attribute to that cause. Each mark remembers its cause bit per
 * section, so later rebuild tasks of that section can be tied back to the marks that caused them.
 */
public final class RemeshStats {

    private RemeshStats() {}

    /** Hot-path gate. */
    public static volatile boolean ACTIVE = false;

    /**
     * Set by start() and compared by reference in onRT(); while it is still null no thread
     * matches, so every hook returns early. stop() only clears ACTIVE and leaves this field set,
     * so hooks called after stop() still record.
     */
    private static Thread renderThread;

    // --- packet source stack (render-thread only) ---------------------------------

    public static final int SRC_OTHER = 0;
    /**
     * Source ids double as indexes into SRC_NAMES, so each constant must equal the position of its
     * name there; SRC_OTHER (0) is what src() reports when the stack is empty.
     */
    public static final int SRC_PKT_BLOCK = 1;
    public static final int SRC_PKT_SECTION_BLOCKS = 2;
    public static final int SRC_PKT_BE_DATA = 3;
    public static final int SRC_PKT_BLOCK_EVENT = 4;
    public static final int SRC_PKT_LIGHT = 5;
    public static final int SRC_PKT_CHUNK = 6;
    public static final int SRC_PKT_BIOMES = 7;
    public static final int SRC_PKT_BLOCK_ACK = 8;
    public static final int SRC_BE_TICK = 9;
    public static final int SRC_ENTITY_TICK = 10;
    public static final int SRC_CLIENT_TICK = 11;
    public static final int SRC_RENDER = 12;

    /**
     * Thirteen names, one per source id 0 to 12, in the same order as the constants.
     */
    static final String[] SRC_NAMES = {
            "other", "pkt:blockUpdate", "pkt:sectionBlocksUpdate", "pkt:blockEntityData",
            "pkt:blockEvent", "pkt:lightData (queued)", "pkt:chunkLoad", "pkt:chunkBiomes",
            "pkt:blockChangedAck", "tick:blockEntities", "tick:entities", "tick:other",
            "render:other"};

    /**
     * Only the first 32 frames are stored; push keeps counting depth past this, so push/pop stay
     * balanced while the extra frames are simply not recorded.
     */
    private static final int STACK = 32;
    private static final int[] srcStack = new int[STACK];
    private static final String[] srcDetail = new String[STACK];
    /**
     * Can exceed STACK; src() then reports the frame at index 31 and srcDetail() returns null.
     * reset() and frameEnd() force it back to 0.
     */
    private static int srcDepth;

    // --- entry points (what scheduleRebuild callers entered through) --------------

    public static final int E_BLOCK_CHANGED = 0;
    /**
     * Entry ids index ENTRY_NAMES; the three Sodium ids from E_SODIUM_AREA to E_SODIUM_CHUNK
     * arrive as the kind argument of enterSodium, while E_SODIUM_DIRECT is used only by
     * scheduleBegin when no request is open.
     */
    public static final int E_BLOCK_DIRTY = 1;
    public static final int E_SECTION_DIRTY = 2;
    public static final int E_SECTION_NEIGHBORS = 3;
    public static final int E_LIGHT_CLIENT = 4;
    public static final int E_SODIUM_AREA = 5;
    public static final int E_SODIUM_CHUNKS = 6;
    public static final int E_SODIUM_CHUNK = 7;
    public static final int E_SODIUM_DIRECT = 8;

    /**
     * Nine names, one per entry id 0 to 8, in constant order.
     */
    static final String[] ENTRY_NAMES = {
            "blockChanged", "setBlockDirty(state change)", "setSectionDirty",
            "setSectionDirtyWithNeighbors", "clientLight onLightUpdate",
            "setBlocksDirty(area) direct", "setSectionDirtyWithNeighbors direct",
            "section dirty direct", "Sodium scheduleRebuild direct"};

    /**
     * Nesting depth of entry calls: enter() increments it on every call, exit() decrements it, and
     * a request is open only while it is above zero.
     */
    private static int entryDepth;

    // --- aggregation --------------------------------------------------------------

    static final class Agg {

        /**
         * Cause key in the form "<entry name><tag>  <-  <source name>"; it is also the text that
         * shortCause() shortens for block rows.
         */
        final String key;
        /**
         * Index of this cause in aggByBit and its bit in section masks, capped at 62; every cause
         * created after the 62nd gets bit 62 too, so their bits land on the Agg stored at index
         * 62.
         */
        final int bit;
        long requests;      // entry point call
        long marks;         // scheduleRebuild call (RenderSectionManager)
        long newPending;    // marks that flipped rebuild pending true
        long coalesced;     // marks of an already pending section
        long noSection;     // marks with no built section (unloaded / out of range / Sable plot)
        long rebuilds;      // rebuild tasks whose section this cause had marked since its last task
        /**
         * Values are one-element arrays used as mutable counters; sampleCaller stops adding new
         * sites at 64 entries but keeps counting sites already present.
         */
        final HashMap<String, long[]> callers = new HashMap<>(); // sampled caller site -> count

        Agg(String key, int bit) { this.key = key; this.bit = bit; }
    }

    /**
     * Per-block statistics keyed by the new block's registry id, with " (was <old id>)" appended
     * when the block itself changed.
     */
    static final class BlockAgg {

        final String id;
        long requests;
        long marks;
        long sameState;     // old state == new state (an explicit redraw request)
        long sameModel;     // state changed but model group equal
        long modelChanged;
        /**
         * Keyed by shortCause() of the request open at the time, so one block row can show the top
         * few causes.
         */
        final HashMap<String, long[]> causes = new HashMap<>();
        /**
         * Filled once, from the first block-change request whose new state has a block entity that
         * can be looked up; stays null otherwise.
         */
        String beType;
        BlockAgg(String id) { this.id = id; }
    }

    /**
     * Per block-entity-type statistics: packets come from pushBeData, and requests and marks count
     * only work done while that type's data packet is the current source.
     */
    static final class BeAgg {

        final String id;
        long packets;
        long requests;
        long marks;
        BeAgg(String id) { this.id = id; }
    }

    /**
     * Per-section statistics keyed by SectionPos.asLong; byBit counts marks by Agg.bit and has one
     * slot for each of the 63 possible bits.
     */
    static final class SecAgg {
        long marks;
        long newPending;
        long rebuilds;
        final long[] byBit = new long[63];
    }

    /**
     * Bits run 0 to 62, so 1L << bit never touches the sign bit of a mask.
     */
    private static final int MAX_BITS = 63;
    /**
     * Cap on distinct keys in aggs, blocks and beTypes; once reached, unseen keys fold into one
     * shared overflow key, so each map can hold one entry beyond this.
     */
    private static final int MAX_KEYS = 4096;
    /**
     * Once this many sections have rows, sec() returns null for new ones; their marks still enter
     * pendingCause, so rebuild attribution keeps working.
     */
    private static final int MAX_SECTIONS = 50_000;

    /**
     * aggs finds a cause by key, and aggByBit lists the same objects in creation order so that
     * list index equals Agg.bit (until bit 62 is shared).
     */
    private static final HashMap<String, Agg> aggs = new HashMap<>();
    private static final List<Agg> aggByBit = new ArrayList<>();
    private static final HashMap<String, BlockAgg> blocks = new HashMap<>();
    private static final HashMap<String, BeAgg> beTypes = new HashMap<>();
    /**
     * pendingCause maps a section to the OR of the bits of every cause that marked it since its
     * last rebuild task; fastutil's default return value 0 stands for "no marks".
     */
    private static final Long2ObjectOpenHashMap<SecAgg> sections = new Long2ObjectOpenHashMap<>();
    private static final Long2LongOpenHashMap pendingCause = new Long2LongOpenHashMap();

    /**
     * Context of the currently open request, set by request() and blockDetail(), read by
     * scheduleBegin(), and cleared by the outermost exit() and by frameEnd().
     */
    private static Agg curAgg;
    private static BlockAgg curBlock;
    private static BeAgg curBe;
    /**
     * Shared by request() and the direct path of scheduleBegin(), so the one-in-eight sampling
     * runs over both kinds of request together.
     */
    private static long reqSeq;

    private static boolean inSched;
    private static int schedUpgrade;
    private static Agg schedAgg;
    private static SecAgg schedSec;

    // --- simple counters ----------------------------------------------------------

    static long frames;
    /**
     * Window totals; summary() and toText() read them directly, so only reset() should zero them.
     */
    static long requests;
    static long marks;
    static long newPending;
    static long coalesced;
    static long noSection;
    static long rebuildTasks;
    static long rebuildTasksNoCause;
    static long sortTasks;
    static long outputs;      // build outputs handed to upload
    static long meshOutputs;
    static long sortOutputs;
    static long uploads;
    static long uploadBytes;
    static long failedUploads; // uploads reported as not ok
    static long framesWithTasks;
    static long framesWithUploads;
    static long maxTasksFrame;
    static long maxUploadsFrame;
    static long maxBytesFrame;
    /**
     * Bucket chosen in frameEnd() from the number of rebuild tasks in that frame; the seven
     * buckets cover every count from 0 up.
     */
    static final long[] taskHist = new long[7]; // 0,1,2,3-4,5-8,9-16,>16 rebuilds per frame
    /**
     * Per-frame accumulators, folded into the maxima and histogram and zeroed by frameEnd().
     */
    private static long tasksFrame, uploadsFrame, bytesFrame;

    // light verdict counters: index 0 = unknown, 1 = changed, 2 = identical
    static final long[] clientLight = new long[3];
    static long clientLightSkipped; // client light updates skipped by the fix
    /**
     * Light arrays are indexed by verdict + 1: verdict -1 (unknown) goes to 0, 0 (changed) to 1
     * and 1 (identical) to 2, matching verdictName().
     */
    static final long[] serverLight = new long[3];
    static final long[] serverLightSky = new long[3];
    static long serverLightSkipped;   // server light sections skipped or reduced by the fixes
    static long serverLightMarksSaved; // marks avoided by the fixes
    static long serverLightMarks;     // marks issued (count of sections from server light packets)
    // what the border-only fix would save additionally
    static long serverBorderEstimate;
    // fix activity snapshots taken at reset() (to report only the window's own activity)
    private static long fix0Server, fix0Reduced, fix0Saved, fix0Client;

    // --- lifecycle ----------------------------------------------------------------

    static void start() {
        // ACTIVE is written last, so a thread that reads it as true through the volatile read also
        // sees the cleared state and the new renderThread.
        reset();
        renderThread = Thread.currentThread();
        ACTIVE = true;
    }

    static void stop() {
        // Counters are left intact so a report can still be built after recording stops.
        ACTIVE = false;
    }

    /**
     * Clears context and counters but leaves renderThread and ACTIVE untouched, so calling it
     * while recording restarts the window without stopping the hooks.
     */
    static void reset() {
        srcDepth = 0;
        entryDepth = 0;
        aggs.clear();
        aggByBit.clear();
        blocks.clear();
        beTypes.clear();
        sections.clear();
        // trim() releases the table capacity that up to MAX_SECTIONS rows may have grown to.
        sections.trim();
        pendingCause.clear();
        curAgg = null;
        curBlock = null;
        curBe = null;
        inSched = false;
        reqSeq = 0;
        noSection = coalesced = newPending = marks = requests = frames = 0;
        sortTasks = rebuildTasksNoCause = rebuildTasks = failedUploads = uploadBytes = uploads = 0;
        outputs = sortOutputs = meshOutputs = 0;
        maxBytesFrame = maxUploadsFrame = maxTasksFrame = 0;
        framesWithUploads = framesWithTasks = 0;
        Arrays.fill(taskHist, 0L);
        tasksFrame = uploadsFrame = bytesFrame = 0;
        Arrays.fill(clientLight, 0L);
        Arrays.fill(serverLight, 0L);
        Arrays.fill(serverLightSky, 0L);
        serverBorderEstimate = 0;
        serverLightMarks = serverLightMarksSaved = serverLightSkipped = clientLightSkipped = 0;
        // The RemeshSwitches counters keep running across windows, so their current values are
        // stored here and subtracted in the report to show only this window's fix activity.
        fix0Server = RemeshSwitches.skippedServerLightSections;
        fix0Reduced = RemeshSwitches.reducedServerLightSections;
        fix0Saved = RemeshSwitches.savedServerLightMarks;
        fix0Client = RemeshSwitches.skippedClientLightSections;
    }

    /**
     * Reference comparison against the thread captured by start(); it gives false for all threads
     * before the first start().
     */
    private static boolean onRT() {
        return Thread.currentThread() == renderThread;
    }

    static void frameEnd() {
        // Per-frame counters are folded into the window totals here, so frameEnd must run once per
        // frame for the histogram and maxima to mean anything.
        frames++;
        if (tasksFrame > 0) {
            framesWithTasks++;
        }
        if (uploadsFrame > 0) {
            framesWithUploads++;
        }
        maxTasksFrame = Math.max(maxTasksFrame, tasksFrame);
        maxUploadsFrame = Math.max(maxUploadsFrame, uploadsFrame);
        maxBytesFrame = Math.max(maxBytesFrame, bytesFrame);
        long t = tasksFrame;
        // Maps the frame's task count to a bucket: 0, 1 and 2 get their own, 3 to 4 go to 3, 5 to
        // 8 to 4, 9 to 16 to 5 and anything larger to 6; for example 6 tasks fall in bucket 4.
        taskHist[t == 0 ? 0 : t == 1 ? 1 : t == 2 ? 2 : t <= 4 ? 3 : t <= 8 ? 4 : t <= 16 ? 5 : 6]++;
        tasksFrame = uploadsFrame = bytesFrame = 0;
        // Dropping all context at the frame boundary keeps a push without its pop, or an entry
        // without its exit, from leaking into the next frame; a scheduleEnd arriving after this
        // point is ignored because inSched is false.
        srcDepth = 0;
        entryDepth = 0;
        inSched = false;
        curAgg = null;
        curBlock = null;
        curBe = null;
    }

    // --- packet context -----------------------------------------------------------

    public static void push(int src, String detail) {
        // Off-thread pushes are ignored, and pop() ignores off-thread calls the same way, so the
        // pair stays balanced per thread.
        if (!onRT()) {
            return;
        }
        // Past 32 frames nothing is stored but the depth still grows, so the matching pop()
        // removes a frame that was never recorded.
        if (srcDepth < STACK) {
            srcStack[srcDepth] = src;
            srcDetail[srcDepth] = detail;
        }
        srcDepth++;
    }

    public static void pop() {
        if (!onRT()) {
            return;
        }
        // Guards against pops without a matching push, including those that follow a reset inside
        // a pushed region.
        if (srcDepth > 0) {
            srcDepth--;
        }
    }

    /**
     * A block entity data packet for type {@code type} is about to be unpacked.
     */
    public static void pushBeData(BlockEntityType<?> type) {
        if (!onRT()) {
            return;
        }
        // The packet is counted before the frame is pushed, and the type id becomes the frame's
        // detail so that request() can find the same BeAgg from srcDetail().
        String id = typeId(type);
        be(id).packets++;
        push(SRC_PKT_BE_DATA, id);
    }

    private static int src() {
        if (srcDepth <= 0) {
            return SRC_OTHER;
        }
        // Beyond STACK the deepest stored frame (index 31) stands in for the frames that were not
        // recorded.
        return srcStack[Math.min(srcDepth, STACK) - 1];
    }

    private static String srcDetail() {
        // Unlike src(), returns null once the depth is past STACK, because the stored detail
        // belongs to a shallower frame.
        if (srcDepth <= 0 || srcDepth > STACK) {
            return null;
        }
        return srcDetail[srcDepth - 1];
    }

    private static String srcName() {
        int s = src();
        String d = srcDetail();
        // Appends the detail after a space when one exists, so a block entity data source reads
        // "pkt:blockEntityData" followed by the type id.
        return d == null ? SRC_NAMES[s] : SRC_NAMES[s] + " " + d;
    }

    // --- entries ------------------------------------------------------------------

    /**
     * Returns true for the outermost entry call on the render thread. Nested entry calls count
     * nothing for the same request.
     */
    private static boolean enter() {
        if (!onRT()) {
            return false;
        }
        // Post-increment makes only the 0 to 1 transition return true; nested calls still raise
        // the depth, so every entry call on the render thread, counted or not, needs its exit().
        return entryDepth++ == 0;
    }

    /**
     * Must be called once for every entry call.
     */
    public static void exit() {
        if (!onRT()) {
            return;
        }
        if (entryDepth > 0) {
            entryDepth--;
        }
        // Once the outermost entry unwinds, the request's cause, block and block entity are
        // dropped so later marks are not credited to it.
        if (entryDepth == 0) {
            curAgg = null;
            curBlock = null;
            curBe = null;
        }
    }

    public static void enterBlockChanged(BlockGetter level, BlockPos pos, BlockState old, BlockState neu, int flags) {
        if (!enter()) {
            return;
        }
        // States are compared by reference; when they are the same object the call is a redraw
        // request and the model check is skipped.
        boolean same = old == neu;
        boolean modelDiffers = !same && requiresRender(old, neu);
        // Picks one of three tags, for example a changed state whose model group is equal gives "
        // [state changed, same model group]".
        String tag = same ? " [same state = redraw request]"
                : modelDiffers ? " [state changed, model differs]" : " [state changed, same model group]";
        request(E_BLOCK_CHANGED, tag, false);
        blockDetail(level, pos, old, neu, same, modelDiffers);
    }

    public static void enterBlockDirty(BlockPos pos, BlockState old, BlockState neu) {
        if (!enter()) {
            return;
        }
        // Only a changed state with a differing model gets an empty tag; equal states and
        // same-model changes are both tagged as not forwarded.
        boolean modelDiffers = old != neu && requiresRender(old, neu);
        request(E_BLOCK_DIRTY, modelDiffers ? "" : " [same model group: not forwarded]", false);
        // No level is passed in here, so the client's current level is used for the block entity
        // lookup in blockDetail().
        blockDetail(Minecraft.getInstance().level, pos, old, neu, old == neu, modelDiffers);
    }

    public static void enterSectionDirty(int x, int y, int z) {
        if (!enter()) {
            return;
        }
        request(E_SECTION_DIRTY, "", false);
    }

    public static void enterSectionNeighbors(int x, int y, int z) {
        if (!enter()) {
            return;
        }
        String tag = "";
        // Only light-packet sources get a tag, built from the layer and verdict RemeshFilter holds
        // for the packet being processed; a null layer shows as "?".
        if (src() == SRC_PKT_LIGHT) {
            // tag server light marks with the layer and the filter's verdict
            var l = RemeshFilter.currentServerLayer;
            tag = " [" + (l == null ? "?" : l == LightLayer.SKY ? "sky" : "block") + ", "
                    + verdictName(RemeshFilter.currentServerVerdict, "data identical", "data changed") + "]";
        }
        request(E_SECTION_NEIGHBORS, tag, false);
    }

    public static void enterClientLight(LightLayer layer, int x, int y, int z) {
        if (!enter()) {
            return;
        }
        // The verdict is computed for every client light entry while recording, whether or not a
        // fix acts on it.
        int v = RemeshFilter.clientLightVerdict(x, y, z);
        request(E_LIGHT_CLIENT,
                " [" + (layer == LightLayer.SKY ? "sky" : "block") + ", "
                        + verdictName(v, "3x3x3 light unchanged", "3x3x3 light changed") + "]",
                false);
    }

    public static void enterSodium(int kind) {
        if (!enter()) {
            return;
        }
        // kind is used directly as an ENTRY_NAMES index, so it must be one of the entry ids.
        request(kind, "", false);
    }

    private static String verdictName(int v, String identical, String changed) {
        // 1 means identical, 0 means changed and any other value is unknown, the same -1/0/1 scale
        // as the light counter arrays.
        return v == 1 ? identical : v == 0 ? changed : "unknown";
    }

    private static boolean requiresRender(BlockState old, BlockState neu) {
        // Any failure counts as "model differs", so an error never hides a request under the
        // same-model tags.
        try {
            return Minecraft.getInstance().getModelManager().requiresRender(old, neu);
        } catch (Throwable t) {
            return true;
        }
    }

    private static void request(int entry, String tag, boolean nested) {
        // The key uses the plain source name without detail, so all block entity types share one
        // cause row and differ only in the beTypes table.
        requests++;
        int s = src();
        Agg a = agg(ENTRY_NAMES[entry] + tag + "  <-  " + SRC_NAMES[s]);
        a.requests++;
        curAgg = a;
        // Block and block entity context from a previous request is cleared so that only this
        // request's blockDetail() or source can set it.
        curBlock = null;
        curBe = null;
        // A block entity data source carries its type id as detail, which links this request and
        // its marks to that type's row.
        if (s == SRC_PKT_BE_DATA) {
            String d = srcDetail();
            if (d != null) {
                curBe = be(d);
                curBe.requests++;
            }
        }
        // Pre-increment then mask: the 8th, 16th, 24th request and so on are sampled.
        if ((++reqSeq & 7L) == 0L) {
            sampleCaller(a); // one request in eight samples its call site: three frames of the stack
        }
    }

    private static void blockDetail(BlockGetter level, BlockPos pos, BlockState old, BlockState neu, boolean same, boolean modelDiffers) {
        // Without both states there is no block to attribute, so the request is counted but no
        // block row is touched.
        if (neu == null || old == null) {
            return;
        }
        String id = blockId(neu.getBlock());
        // Changing block type gives a separate row per old/new pair, for example "<new id> (was
        // <old id>)".
        if (old.getBlock() != neu.getBlock()) {
            id = id + " (was " + blockId(old.getBlock()) + ")";
        }
        // Existing ids keep counting even when the map is full; only unseen ids fold into "(other
        // blocks)".
        BlockAgg b = blocks.get(id);
        if (b == null) {
            if (blocks.size() >= MAX_KEYS) {
                id = "(other blocks)";
            }
            b = blocks.computeIfAbsent(id, BlockAgg::new);
        }
        b.requests++;
        if (same) {
            b.sameState++;
        } else if (modelDiffers) {
            b.modelChanged++;
        } else {
            b.sameModel++;
        }
        // "?" appears only when no cause is open, which the callers here never allow because
        // request() runs first.
        String c = curAgg == null ? "?" : shortCause(curAgg.key);
        b.causes.computeIfAbsent(c, k -> new long[1])[0]++;
        // The block entity lookup runs only until a type is found for this row, only for a Level,
        // and any failure leaves beType null for a later attempt.
        if (neu.hasBlockEntity() && b.beType == null && level instanceof Level lvl) {
            try {
                var be = lvl.getChunkAt(pos).getBlockEntities().get(pos);
                if (be != null) {
                    b.beType = typeId(be.getType());
                }
            } catch (Throwable ignored) {
            }
        }
        // Marks made while this request is open are added to this block row by scheduleBegin().
        curBlock = b;
    }

    private static String shortCause(String key) {
        // entry name without its tag, a short flag, and the source name
        int i = key.indexOf("  <-  ");
        String entry = i < 0 ? key : key.substring(0, i);
        String src = i < 0 ? "" : key.substring(i + 6);
        int br = entry.indexOf(" [");
        String ent = br < 0 ? entry : entry.substring(0, br);
        // For example "blockChanged [same state = redraw request]  <-  pkt:blockUpdate" becomes
        // "blockChanged/same<-pkt:blockUpdate"; a key without the separator, such as "(other
        // causes)", becomes "(other causes)<-".
        String flag = entry.contains("same state") ? "same" : entry.contains("same model") ? "sameModel" : "";
        return ent + (flag.isEmpty() ? "" : "/" + flag) + "<-" + src;
    }

    private static Agg agg(String key) {
        // A key already present is returned even when the map is full; only new keys are
        // redirected.
        Agg a = aggs.get(key);
        if (a == null) {
            if (aggs.size() >= MAX_KEYS) {
                key = "(other causes)";
            }
            a = aggs.get(key);
            if (a == null) {
                // Bits are handed out in creation order, and min() pins every cause after the 62nd
                // to bit 62 while still adding it to aggByBit.
                a = new Agg(key, Math.min(aggByBit.size(), MAX_BITS - 1));
                aggs.put(key, a);
                aggByBit.add(a);
            }
        }
        return a;
    }

    private static BeAgg be(String id) {
        // Same overflow pattern as agg(): known types keep counting and new ones beyond the cap
        // share "(other block entity types)".
        BeAgg b = beTypes.get(id);
        if (b == null) {
            if (beTypes.size() >= MAX_KEYS) {
                id = "(other block entity types)";
            }
            b = beTypes.computeIfAbsent(id, BeAgg::new);
        }
        return b;
    }

    // --- caller sampling (1 in 8 requests, three frames) --------------------------

    private static final Set<String> SKIP_CLASSES = Set.of(
            "com.example.createtickcontroller.client.bench.RemeshStats",
            "net.minecraft.client.renderer.LevelRenderer",
            "net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer",
            "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager",
            "net.minecraft.client.multiplayer.ClientChunkCache",
            "net.minecraft.world.level.lighting.LayerLightSectionStorage",
            "net.minecraft.world.level.lighting.LightEngine",
            "net.minecraft.world.level.lighting.LevelLightEngine",
            "com.example.createtickcontroller.client.RemeshFilter");

    /**
     * These method names are skipped only in frames of Level or ClientLevel, so a method of the
     * same name in another class still counts as a call site.
     */
    private static final Set<String> SKIP_METHODS = Set.of(
            "sendBlockUpdated", "setBlocksDirty", "setSectionDirtyWithNeighbors",
            "markAndNotifyBlock", "setBlock", "setBlockAndUpdate", "setServerVerifiedBlockState");

    private static void sampleCaller(Agg a) {
        try {
            // Walks at most 64 frames from the innermost outward, drops frames of skipped classes
            // and the listed Level/ClientLevel methods, and keeps the first three left, giving for
            // example "A.b < C.d < E.f" with the nearest caller first.
            String site = StackWalker.getInstance().walk(st -> st
                    .limit(64)
                    .filter(f -> !SKIP_CLASSES.contains(f.getClassName())
                            && (!(f.getClassName().equals("net.minecraft.world.level.Level")
                            || f.getClassName().equals("net.minecraft.client.multiplayer.ClientLevel"))
                            || !SKIP_METHODS.contains(f.getMethodName())))
                    .limit(3)
                    .map(f -> simple(f.getClassName()) + "." + f.getMethodName())
                    .collect(Collectors.joining(" < ")));
            // At 64 distinct sites new ones are dropped, but sites already recorded keep counting.
            if (a.callers.size() >= 64 && !a.callers.containsKey(site)) {
                return;
            }
            // Any failure while walking is swallowed, so sampling never changes the request and
            // mark counts.
            a.callers.computeIfAbsent(site, k -> new long[1])[0]++;
        } catch (Throwable ignored) {
        }
    }

    private static String simple(String cls) {
        // Strips the package; nested classes keep their "$" form.
        int i = cls.lastIndexOf('.');
        return i < 0 ? cls : cls.substring(i + 1);
    }

    // --- scheduleRebuild mark path ------------------------------------------------

    /**
     * Called at the head of scheduleRebuild. The mark is attributed to the current entry, or to a
     * direct Sodium call when no entry is active.
     */
    public static void scheduleBegin(int x, int y, int z) {
        if (!onRT()) {
            return;
        }
        Agg a;

        // With no entry open, or no cause for the open entry, the mark is its own request, keyed
        // as a direct Sodium call plus the full source name with detail.
        if (entryDepth == 0 || curAgg == null) {
            // no entry active: count the request as a direct Sodium call
            requests++;
            a = agg(ENTRY_NAMES[E_SODIUM_DIRECT] + "  <-  " + srcName());
            a.requests++;
            // Direct requests join the same one-in-eight sampling as request().
            if ((++reqSeq & 7L) == 0L) {
                sampleCaller(a);
            }
        } else {
            a = curAgg;
        }
        marks++;
        a.marks++;
        // Block and block entity rows get the mark only while an entry is open, so stale context
        // can never receive direct marks.
        if (curBlock != null && entryDepth > 0) {
            curBlock.marks++;
        }
        if (curBe != null && entryDepth > 0) {
            curBe.marks++;
        }
        // SectionPos.asLong packs the section coordinates into one key, shared by sections and
        // pendingCause.
        long p = SectionPos.asLong(x, y, z);
        SecAgg s = sec(p);
        if (s != null) {
            s.marks++;
            // Per-section marks are also split by cause bit so the report can list each section's
            // top causes.
            s.byBit[a.bit]++;
        }
        // ORs this cause's bit into the section's mask; for example bit 3 adds 8, and a missing
        // section starts from 0.
        pendingCause.put(p, pendingCause.get(p) | (1L << a.bit));
        inSched = true;
        schedUpgrade = -1;
        schedAgg = a;
        schedSec = s;
    }

    /**
     * Whether the current mark flipped the section's rebuild pending to true.
     */
    public static void upgradeResult(boolean changed) {
        // Ignored outside a scheduleBegin()/scheduleEnd() pair, so a stray report cannot change
        // the outcome of a later mark.
        if (!inSched || !onRT()) {
            return;
        }
        schedUpgrade = changed ? 1 : 0;
    }

    public static void scheduleEnd() {
        if (!inSched || !onRT()) {
            return;
        }
        // Clearing first makes a second scheduleEnd() for the same mark a no-op.
        inSched = false;
        Agg a = schedAgg;
        // Outcome 1 is a new pending rebuild, 0 is coalesced into one already pending, and -1 is a
        // section with no built state; only new pending marks are also counted per section.
        if (schedUpgrade == 1) {
            newPending++;
            a.newPending++;
            if (schedSec != null) {
                schedSec.newPending++;
            }
        } else if (schedUpgrade == 0) {
            coalesced++;
            a.coalesced++;
        } else {
            noSection++;
            a.noSection++;
        }
        schedAgg = null;
        schedSec = null;
    }

    private static SecAgg sec(long p) {
        SecAgg s = sections.get(p);
        // Returns null once MAX_SECTIONS rows exist and the section is new; every caller checks
        // for null.
        if (s == null && sections.size() < MAX_SECTIONS) {
            s = new SecAgg();
            sections.put(p, s);
        }
        return s;
    }

    // --- rebuild tasks ---------------------------------------------------------------

    /**
     * A rebuild task was created for the section: every cause that marked it since its previous
     * task gets the rebuild; a task without recorded marks counts separately.
     */
    public static void rebuildTask(int x, int y, int z) {
        if (!onRT()) {
            return;
        }
        rebuildTasks++;
        tasksFrame++;
        long p = SectionPos.asLong(x, y, z);
        // Removing the mask clears it, so the next task of this section is credited only to marks
        // made after this one; a missing entry yields 0.
        long mask = pendingCause.remove(p);
        SecAgg s = sec(p);
        if (s != null) {
            s.rebuilds++;
        }
        // A task with mask 0 had no recorded mark, for example a first build or one marked before
        // the window started.
        if (mask == 0) {
            rebuildTasksNoCause++;
        } else {
            // Every set bit credits its cause once; for example mask 0b101 gives one rebuild each
            // to the causes at index 0 and 2. A task with several causes therefore counts in each
            // of them.
            for (int b = 0; b < aggByBit.size() && b < MAX_BITS; b++) {
                if ((mask & (1L << b)) != 0) {
                    aggByBit.get(b).rebuilds++;
                }
            }
        }
    }

    public static void sortTask() {
        if (onRT()) {
            sortTasks++;
        }
    }

    // --- upload path / render thread ---------------------------------------------------

    /**
     * Build outputs handed to upload; split into mesh and sort-only outputs by class name.
     */
    public static void uploadResults(Collection<?> results) {
        if (!onRT() || results == null) {
            return;
        }
        for (Object o : results) {
            outputs++;
            // Classified by simple class name only: a name containing "ChunkBuildOutput" is a mesh
            // output, and anything else, null included, counts as sort-only.
            if (o == null || !o.getClass().getSimpleName().contains("ChunkBuildOutput")) {
                sortOutputs++;
            } else {
                meshOutputs++;
            }
        }
    }

    public static void upload(int bytes, boolean ok) {
        if (!onRT()) {
            return;
        }
        // Totals and the frame's figures grow together, so frameEnd() can take maxima of the
        // per-frame sums.
        uploads++;
        uploadsFrame++;
        uploadBytes += bytes;
        bytesFrame += bytes;
        if (!ok) {
            failedUploads++;
        }
    }

    // --- light classification -----------------------------------------------------------

    public static void clientLight(int verdict, boolean skipped) {
        if (!onRT()) {
            return;
        }
        // verdict must be -1, 0 or 1 (unknown, changed, identical); it indexes verdict + 1, so any
        // other value throws ArrayIndexOutOfBoundsException.
        clientLight[verdict + 1]++;
        if (skipped) {
            clientLightSkipped++;
        }
    }

    public static void serverLight(LightLayer layer, int verdict, boolean skippedOrReduced, int marksSaved, int marksDone) {
        if (!onRT()) {
            return;
        }
        // Same -1 to 1 verdict range as clientLight(); sky sections are counted again in
        // serverLightSky so the report can show their share.
        serverLight[verdict + 1]++;
        if (layer == LightLayer.SKY) {
            serverLightSky[verdict + 1]++;
        }
        if (skippedOrReduced) {
            serverLightSkipped++;
        }
        // Marks saved and marks done are summed per call, so the caller reports them per section.
        serverLightMarksSaved += marksSaved;
        serverLightMarks += marksDone;
    }

    public static void serverLightBorderEstimate(int wouldSave) {
        // Adds what the border-only rule would have saved, whether or not that rule is enabled.
        if (onRT()) {
            serverBorderEstimate += wouldSave;
        }
    }

    // --- helpers --------------------------------------------------------------------

    static String blockId(Block b) {
        try {
            // The registry key gives the namespaced id; if the lookup fails the block's class name
            // is used instead.
            return BuiltInRegistries.BLOCK.getKey(b).toString();
        } catch (Throwable t) {
            return b.getClass().getName();
        }
    }

    /**
     * Falls back to the type's toString() when the registry has no key for it or the lookup fails.
     */
    static String typeId(BlockEntityType<?> t) {
        try {
            ResourceLocation k = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(t);
            return k == null ? String.valueOf(t) : k.toString();
        } catch (Throwable e) {
            return String.valueOf(t);
        }
    }

    // --- report ----------------------------------------------------------------------

    static String summary(String label, double secs) {
        // One-line summary: rates divide by secs directly, unlike toText(), which substitutes 1
        // for a non-positive window; the per-frame rebuild figure is 0 when no frames were
        // counted.
        return String.format(Locale.ROOT,
                "remesh %s: %.1fs %d frames | requests %.1f/s, section marks %.1f/s (new %.1f/s), "
                        + "rebuild tasks %.1f/s (%.2f/frame, max %d), uploads %.1f/s %.1f KB/s | "
                        + "light skipped: server %d, client %d",
                label, secs, frames,
                requests / secs, marks / secs, newPending / secs,
                rebuildTasks / secs, frames > 0 ? rebuildTasks / (double) frames : 0, maxTasksFrame,
                uploads / secs, uploadBytes / 1024.0 / secs,
                RemeshSwitches.skippedServerLightSections - fix0Server,
                RemeshSwitches.skippedClientLightSections - fix0Client);
    }

    static String toText(String label, double secs) {
        StringBuilder sb = new StringBuilder(16 * 1024);
        // Non-positive seconds and zero frames are replaced by 1 so every rate stays finite; with
        // 0 frames the per-frame columns then simply repeat the totals.
        double s = secs > 0 ? secs : 1, f = frames > 0 ? frames : 1;
        sb.append("CTC remesh report '").append(label).append("'  ").append(Instant.now()).append('\n');
        sb.append(String.format(Locale.ROOT, "window %.1f s, %d frames (%.1f FPS)%n", secs, frames, frames / s));
        var mc = Minecraft.getInstance();
        var pl = mc.player;
        if (pl != null) {
            sb.append(String.format(Locale.ROOT, "player %.1f %.1f %.1f (section %d %d %d), render distance %d%n",
                    pl.getX(), pl.getY(), pl.getZ(),
                    SectionPos.blockToSectionCoord(pl.getX()), SectionPos.blockToSectionCoord(pl.getY()),
                    SectionPos.blockToSectionCoord(pl.getZ()), mc.options.getEffectiveRenderDistance()));
        }
        sb.append("fixes: remeshSkipIdenticalServerLight=").append(RemeshSwitches.skipIdenticalServerLight)
                .append(" remeshSkipUnchangedLightSections=").append(RemeshSwitches.skipUnchangedLightSections)
                .append(" remeshServerLightBorderOnly=").append(RemeshSwitches.serverLightBorderOnly)
                .append('\n');
        // Each fix counter is shown minus the value stored at reset(), giving only this window's
        // activity.
        sb.append(String.format(Locale.ROOT,
                "fix activity in window: server light sections skipped %d, reduced to border %d "
                        + "(marks saved %d), client light marks skipped %d%n",
                RemeshSwitches.skippedServerLightSections - fix0Server,
                RemeshSwitches.reducedServerLightSections - fix0Reduced,
                RemeshSwitches.savedServerLightMarks - fix0Saved,
                RemeshSwitches.skippedClientLightSections - fix0Client));

        // ---- summary
        sb.append("\n== Summary (rate per second | per frame) ==\n");
        line(sb, "renderer requests (outermost entry calls)", requests, s, f);
        line(sb, "section marks (RenderSectionManager.scheduleRebuild)", marks, s, f);
        line(sb, "  -> new pending rebuild", newPending, s, f);
        line(sb, "  -> already pending (coalesced)", coalesced, s, f);
        line(sb, "  -> no built section (unloaded / out of range / Sable plot)", noSection, s, f);
        line(sb, "rebuild tasks submitted (createRebuildTask)", rebuildTasks, s, f);
        line(sb, "  of which with no recorded mark (first build, camera, or marked before the window)",
                rebuildTasksNoCause, s, f);
        line(sb, "sort tasks submitted (translucency)", sortTasks, s, f);
        line(sb, "build outputs uploaded (mesh)", meshOutputs, s, f);
        line(sb, "build outputs uploaded (sort only)", sortOutputs, s, f);
        line(sb, "GlBufferArena uploads", uploads, s, f);
        sb.append(String.format(Locale.ROOT, "  %-80s %10.1f KB/s | %8.2f KB/frame  (max %.1f KB in one frame)%n",
                "upload bytes", uploadBytes / 1024.0 / s, uploadBytes / 1024.0 / f, maxBytesFrame / 1024.0));
        line(sb, "  failed tryUpload (arena full, retried after resize)", failedUploads, s, f);
        sb.append(String.format(Locale.ROOT,
                "frames with >=1 rebuild task: %d (%.1f%%), max tasks in one frame %d, max uploads in one frame %d%n",
                framesWithTasks, 100.0 * framesWithTasks / f, maxTasksFrame, maxUploadsFrame));
        sb.append(String.format(Locale.ROOT,
                "rebuild tasks per frame histogram: 0:%d 1:%d 2:%d 3-4:%d 5-8:%d 9-16:%d >16:%d%n",
                taskHist[0], taskHist[1], taskHist[2], taskHist[3], taskHist[4], taskHist[5], taskHist[6]));

        // ---- light traffic
        sb.append("\n== Light ==\n");
        sb.append(String.format(Locale.ROOT,
                "client light engine reports (onLightUpdate): %d (%.1f/s): 3x3x3 light unchanged %d, "
                        + "changed %d, unknown %d; skipped by fix %d%n",
                clientLight[0] + clientLight[1] + clientLight[2],
                (clientLight[0] + clientLight[1] + clientLight[2]) / s,
                clientLight[2], clientLight[1], clientLight[0], clientLightSkipped));
        // Total server light sections over all three verdict buckets; the three sky buckets are
        // summed separately for the sky share.
        long sl = serverLight[0] + serverLight[1] + serverLight[2];
        sb.append(String.format(Locale.ROOT,
                "server light data sections: %d (%.1f/s; sky %d): identical to client %d, changed %d, unknown (no client layer) %d%n",
                sl, sl / s, serverLightSky[0] + serverLightSky[1] + serverLightSky[2],
                serverLight[2], serverLight[1], serverLight[0]));
        sb.append(String.format(Locale.ROOT,
                "  27-section marks issued %d, avoided by fixes %d; border-only rule would avoid %d more of the changed ones%n",
                serverLightMarks, serverLightMarksSaved, serverBorderEstimate));

        // ---- causes
        sb.append("\n== Causes (entry <- source), by section marks ==\n");
        sb.append(String.format(Locale.ROOT, "%9s %9s %9s %9s %9s %9s %9s  %s%n",
                "req/s", "marks/s", "new/s", "coalesc", "noSect", "rebuilds", "%marks", "cause"));
        List<Agg> al = new ArrayList<>(aggs.values());
        // Descending by marks × 4 + requests, so marks dominate; for example 10 marks and 0
        // requests (40) rank above 0 marks and 30 requests (30).
        al.sort((x, y) -> Long.compare(y.marks * 4 + y.requests, x.marks * 4 + x.requests));
        for (Agg a : al) {
            sb.append(String.format(Locale.ROOT, "%9.1f %9.1f %9.1f %9d %9d %9d %8.1f%%  %s%n",
                    a.requests / s, a.marks / s, a.newPending / s, a.coalesced, a.noSection, a.rebuilds,
                    marks > 0 ? 100.0 * a.marks / marks : 0, a.key));
        }
        sb.append("(rebuilds: tasks of sections this cause marked since their previous task; a task with "
                + "several causes counts in each)\n");

        // ---- block types
        sb.append("\n== Top block types (block-change requests) ==\n");
        sb.append(String.format(Locale.ROOT, "%9s %9s %8s %8s %8s  %-50s %s%n",
                "req/s", "marks/s", "same", "sameMdl", "mdlDiff", "block", "block entity / causes"));
        List<BlockAgg> bl = new ArrayList<>(blocks.values());
        // Same weighting as the causes table, listing at most 40 blocks.
        bl.sort((x, y) -> Long.compare(y.marks * 4 + y.requests, x.marks * 4 + x.requests));
        int n = 0;
        for (BlockAgg b : bl) {
            if (n++ >= 40) {
                break;
            }
            sb.append(String.format(Locale.ROOT, "%9.1f %9.1f %8d %8d %8d  %-50s %s %s%n",
                    b.requests / s, b.marks / s, b.sameState, b.sameModel, b.modelChanged, b.id,
                    b.beType == null ? "-" : b.beType, top(b.causes, 3)));
        }
        sb.append("(same = old state == new state: an explicit redraw request; sameModel = state "
                + "changed inside one model group; mdlDiff = model changed)\n");

        // ---- block entities
        sb.append("\n== Block entity data packets ==\n");
        sb.append(String.format(Locale.ROOT, "%9s %9s %9s  %s%n", "pkts/s", "req/s", "marks/s", "block entity type"));
        List<BeAgg> be = new ArrayList<>(beTypes.values());
        // Marks weigh 1000 times more than packets, so types that caused marks come first and
        // packet-only types are ordered by packet count.
        be.sort((x, y) -> Long.compare(y.marks * 1000 + y.packets, x.marks * 1000 + x.packets));
        n = 0;
        for (BeAgg b : be) {
            if (n++ >= 30) {
                break;
            }
            sb.append(String.format(Locale.ROOT, "%9.1f %9.1f %9.1f  %s%n", b.packets / s, b.requests / s, b.marks / s, b.id));
        }

        // ---- hottest sections
        sb.append("\n== Top sections (by marks) ==\n");
        sb.append(String.format(Locale.ROOT, "%-16s %-20s %7s %9s %9s %9s  %s%n",
                "section", "block origin", "dist", "marks/s", "new/s", "rebuilds", "top causes"));
        // Copies the primitive-keyed entries into boxed entries so they can be sorted with an
        // ordinary comparator.
        List<Map.Entry<Long, SecAgg>> sl2 = new ArrayList<>(sections.long2ObjectEntrySet().stream()
                .map(e -> Map.entry(e.getLongKey(), e.getValue())).toList());
        // Descending by marks × 4 + rebuilds; only the first 30 are printed.
        sl2.sort((x, y) -> Long.compare(y.getValue().marks * 4 + y.getValue().rebuilds,
                x.getValue().marks * 4 + x.getValue().rebuilds));
        n = 0;
        for (var e : sl2) {
            if (n++ >= 30) {
                break;
            }
            long p = e.getKey();
            SecAgg sa = e.getValue();
            int sx = SectionPos.x(p), sy = SectionPos.y(p), sz = SectionPos.z(p);
            String dist = "?";
            if (pl != null) {
                // Distance in blocks from the player to the section's center, which lies 8 blocks
                // inside its origin on each axis.
                double dx = sx * 16 + 8 - pl.getX(), dy = sy * 16 + 8 - pl.getY(),
                        dz = sz * 16 + 8 - pl.getZ();
                dist = String.format(Locale.ROOT, "%.0f", Math.sqrt(dx * dx + dy * dy + dz * dz));
            }
            StringBuilder tc = new StringBuilder();
            long[] counts = sa.byBit;
            // Picks up to three bits with the highest counts; the "#b:" check skips bits already
            // listed, and the strict comparison lets the lowest bit win a tie.
            for (int k = 0; k < 3; k++) {
                int best = -1;
                for (int b = 0; b < aggByBit.size() && b < MAX_BITS; b++) {
                    if (counts[b] > 0 && (best < 0 || counts[b] > counts[best]) && tc.indexOf("#" + b + ":") < 0) {
                        best = b;
                    }
                }
                if (best < 0) {
                    break;
                }
                tc.append("#").append(best).append(":").append(counts[best]).append(' ');
            }
            sb.append(String.format(Locale.ROOT, "%-16s %-20s %7s %9.1f %9.1f %9d  %s%n",
                    sx + " " + sy + " " + sz, (sx * 16) + " " + (sy * 16) + " " + (sz * 16), dist,
                    sa.marks / s, sa.newPending / s, sa.rebuilds, tc));
        }
        // Legend for the "#n" numbers above: one line per cause in bit order, where causes past
        // the 62nd all show bit 62.
        sb.append("cause numbers (#):\n");
        for (Agg a : aggByBit) {
            sb.append(String.format(Locale.ROOT, "  #%d %s%n", a.bit, a.key));
        }

        // ---- call sites
        sb.append("\n== Sampled call sites (1 request in 8; 3 frames outside renderer / level plumbing) ==\n");
        // Uses the causes table's order and prints up to six sites per cause, most frequent first.
        for (Agg a : al) {
            if (a.callers.isEmpty()) {
                continue;
            }
            sb.append(a.key).append('\n');
            List<Map.Entry<String, long[]>> cl = new ArrayList<>(a.callers.entrySet());
            cl.sort((x, y) -> Long.compare(y.getValue()[0], x.getValue()[0]));
            int m = 0;
            for (var c : cl) {
                if (m++ >= 6) {
                    break;
                }
                sb.append(String.format(Locale.ROOT, "    %6d  %s%n", c.getValue()[0], c.getKey()));
            }
        }

        sb.append("\nNotes: rates are per second of the window. A mark is one section handed to Sodium; "
                + "marks of a section already pending in the same frame cost nothing more. "
                + "'new pending' marks become rebuild tasks (meshing on the Chunk Render Task Executor "
                + "threads, LevelSlice.prepare and the upload on the render thread). Light verdicts come "
                + "from CTC's RemeshFilter (computed while this report runs even when its fixes are off).\n");
        return sb.toString();
    }

    private static void line(StringBuilder sb, String name, long v, double s, double f) {
        // One summary row: the name padded to 80 columns, then the rate per second, the rate per
        // frame and the raw total.
        sb.append(String.format(Locale.ROOT, "  %-80s %10.1f /s | %8.3f /frame  (total %d)%n", name, v / s, v / f, v));
    }

    private static String top(HashMap<String, long[]> m, int k) {
        List<Map.Entry<String, long[]>> l = new ArrayList<>(m.entrySet());
        // Sorts by count descending and joins the first k as "key xN"; for example two causes with
        // 5 and 2 give "a x5, b x2".
        l.sort((x, y) -> Long.compare(y.getValue()[0], x.getValue()[0]));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(k, l.size()); i++) {
            sb.append(i == 0 ? "" : ", ").append(l.get(i).getKey()).append(" x").append(l.get(i).getValue()[0]);
        }
        return sb.toString();
    }
}
