package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.client.GpuOptInSwitches;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.simibubi.create.content.kinetics.belt.BeltHelper;
import com.simibubi.create.content.logistics.box.PackageItem;

import dev.engine_room.flywheel.api.event.EndClientResourceReloadEvent;
import dev.engine_room.flywheel.api.material.CardinalLightingMode;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.material.CutoutShaders;
import dev.engine_room.flywheel.lib.material.FogShaders;
import dev.engine_room.flywheel.lib.material.Materials;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.material.SimpleMaterialShaders;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;
import dev.engine_room.flywheel.lib.model.ModelUtil;
import dev.engine_room.flywheel.lib.model.SimpleModel;
import dev.engine_room.flywheel.lib.model.SimpleQuadMesh;
import dev.engine_room.flywheel.lib.vertex.FullVertexView;
import dev.engine_room.flywheel.lib.vertex.NoOverlayVertexView;
import dev.engine_room.flywheel.lib.vertex.VertexView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.NeoForgeRenderTypes;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Client-side cache from (item stack, display context) to a Flywheel {@link Model}, built by capturing what
 * {@link ItemRenderer#render} draws for the stack. Builds are queued on {@link #acquire} and drained on
 * {@link RenderFrameEvent.Pre} within a per-frame budget; glint overlays are emitted as a second pass with
 * {@link #GLINT_MATERIAL}.
 */
public final class ItemMeshCache {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * This is a soft cap. Referenced entries are never evicted, so the cache can exceed 512 while
     * they stay referenced.
     */
    public static final int MAX_ENTRIES = 512;
    public static final int BUILD_BUDGET_PER_FRAME = 4;
    /** Pending entries polled per frame, whether or not their build counts toward the build budget. */
    private static final int POLL_BUDGET_PER_FRAME = 32;

    /**
     * State moves from PENDING to READY or UNSUPPORTED once. kill sets DEAD from any state, and
     * nothing here leaves DEAD.
     */
    private static final int PENDING = 0, READY = 1, UNSUPPORTED = 2, DEAD = 3;

    private static final Object LOCK = new Object();
    // Access-ordered so eviction visits the least-recently-used entry first.
    private static final LinkedHashMap<Key, Entry> CACHE = new LinkedHashMap<>(64, 0.75f, true);
    private static final ArrayDeque<Entry> QUEUE = new ArrayDeque<>();
    /**
     * Written under LOCK, but read without it in drainRequests.
     */
    private static volatile boolean queueNonEmpty;
    private static boolean loggedFailure;

    /** How long a ready entry with no references stays kept after its last release. */
    public static final long KEEP_RELEASED_MS = 30_000L;
    /** Cap on how many released entries inside the grace window stay kept; the most recently released win. */
    public static final int KEEP_RELEASED_MAX = 128;
    /** Minimum interval between recomputations of the kept set. */
    public static final long KEEP_REFRESH_MS = 250L;
    /**
     * For example, 30_000 ms * 1_000_000 = 30_000_000_000 ns. This fits easily in a long.
     */
    private static final long KEEP_RELEASED_NS = KEEP_RELEASED_MS * 1_000_000L;
    private static final long KEEP_REFRESH_NS = KEEP_REFRESH_MS * 1_000_000L;
    // Bumped whenever the kept set changes.
    private static final AtomicInteger KEEP_VERSION = new AtomicInteger();
    /** Last kept-set recompute. */
    private static long lastKeepRefresh;

    private static boolean keepRefreshed;

    private ItemMeshCache() {
    }

    public static void register(IEventBus modEventBus) {
        // A resource reload can change baked models, so every cached model is dropped.
        modEventBus.addListener(EndClientResourceReloadEvent.class, event -> clear());
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, event -> drainRequests());
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> trimUnused());
    }

    /**
     * References the entry for (stack, context), creating it and queueing its build on first use. Every
     * {@code acquire} must be matched by exactly one {@link #release}.
     */
    public static Entry acquire(ItemStack stack, ItemDisplayContext context) {
        Key key = new Key(stack, context, hash(stack, context));
        synchronized (LOCK) {
            Entry entry = CACHE.get(key);
            if (entry != null) {
                entry.refCount++;
                return entry;
            }
            // The cached key owns a single-count copy of the stack.
            Key ownedKey = new Key(stack.copyWithCount(1), context, key.hash);
            entry = new Entry(ownedKey);
            entry.refCount = 1;
            CACHE.put(ownedKey, entry);
            // Keep the queue from growing without bound by dropping entries that are no longer pending.
            if (QUEUE.size() >= CACHE.size() + MAX_ENTRIES) {
                QUEUE.removeIf(queued -> queued.state != PENDING);
            }
            QUEUE.add(entry);
            queueNonEmpty = true;
            // The new entry has one reference and can never be evicted by this call.
            evictLocked();
            return entry;
        }
    }

    /** Drops one reference taken by {@link #acquire}; the last one stamps {@code releasedAt}, starting the grace window. */
    public static void release(Entry entry) {
        if (entry == null) return;
        synchronized (LOCK) {
            // The refCount > 0 guard keeps an extra release from driving the count negative.
            // Releasing a dead entry is harmless.
            if (entry.refCount > 0 && --entry.refCount == 0) {
                entry.releasedAt = System.nanoTime();
            }
        }
    }

    /** Refreshes the kept set at most every {@link #KEEP_REFRESH_NS}, then builds queued entries within the per-frame budgets. */
    public static void drainRequests() {
        long now = System.nanoTime();
        // The keepRefreshed flag forces the first refresh, because the initial lastKeepRefresh of
        // 0 is not on nanoTime's scale.
        if (!keepRefreshed || now - lastKeepRefresh >= KEEP_REFRESH_NS) {
            keepRefreshed = true;
            lastKeepRefresh = now;
            refreshKeepSet(now);
        }
        // This is a volatile check that avoids taking the lock on frames with nothing queued.
        if (!queueNonEmpty) {
            return;
        }
        int built = 0;
        int polled = 0;
        while (built < BUILD_BUDGET_PER_FRAME && polled < POLL_BUDGET_PER_FRAME) {
            Entry next;
            synchronized (LOCK) {
                // The entry is taken under the lock, but it is built outside the lock, so the
                // render does not run while LOCK is held.
                next = QUEUE.poll();
                if (next == null) {
                    queueNonEmpty = false;
                    return;
                }
            }
            // Entries killed or already finished since they were queued are skipped without using
            // poll budget. At most 4 builds and 32 pending polls happen per frame.
            if (next.state != PENDING) {
                continue;
            }
            polled++;
            if (build(next)) {
                built++;
            }
        }
    }

    /** Drops every cached model. Called when resources are reloaded. */
    public static void clear() {
        synchronized (LOCK) {
            for (Entry entry : CACHE.values()) {
                kill(entry);
            }
            CACHE.clear();
            // Dead entries stay valid for their holders, but they report isDead and serve no
            // model.
            QUEUE.clear();
            queueNonEmpty = false;
        }
    }

    /** Drops entries nothing references. Called on logout. */
    public static void trimUnused() {
        synchronized (LOCK) {
            Iterator<Entry> it = CACHE.values().iterator();
            while (it.hasNext()) {
                Entry entry = it.next();
                // Unreferenced entries are dropped even if they are inside the grace window.
                if (entry.refCount == 0) {
                    kill(entry);
                    it.remove();
                }
            }
        }
    }

    public static int size() {
        synchronized (LOCK) {
            return CACHE.size();
        }
    }

    /** Changes whenever the set reported by {@link #collectKeptModels} may have changed. */
    public static int keepVersion() {
        return KEEP_VERSION.get();
    }

    /** Adds the models of kept, ready entries to {@code out}. */
    public static void collectKeptModels(Collection<Model> out) {
        synchronized (LOCK) {
            for (Entry entry : CACHE.values()) {
                if ((entry.kept && entry.state == READY)) {
                    var model = entry.model;
                    if (model != null) {
                        out.add(model);
                    }
                }
            }
        }
    }

    /** Once over {@link #MAX_ENTRIES}, evicts unreferenced entries in least-recently-used order. Caller holds {@link #LOCK}. */
    private static void evictLocked() {
        if (CACHE.size() <= MAX_ENTRIES) return;
        var iterator = CACHE.values().iterator();
        // Access order means entries touched by acquire are visited last.
        while (CACHE.size() > MAX_ENTRIES && iterator.hasNext()) {
            Entry entry = iterator.next();
            if ((entry.refCount == 0)) {
                kill(entry);
                iterator.remove();
            }
        }
    }

    /**
     * Reused under LOCK on every refresh; touched nowhere else.
     */
    private static final ArrayList<Entry> KEEP_SCRATCH = new ArrayList<>();

    /**
     * Recomputes {@link Entry#kept}: ready, non-OIT entries stay kept while referenced, or while inside the grace
     * window for up to {@link #KEEP_RELEASED_MAX} of the most recently released. Bumps {@link #KEEP_VERSION} once if
     * anything changed.
     */
    private static void refreshKeepSet(long now) {
        boolean changed = false;
        synchronized (LOCK) {
            // An empty cache has nothing to flip. Any kept entries that were removed already
            // bumped the version in kill.
            if (CACHE.isEmpty()) return;
            var scratch = KEEP_SCRATCH;
            scratch.clear();
            for (var entry : CACHE.values()) {
                boolean wantKept;
                // Entries that are not ready or that use order-independent transparency are never
                // kept, whatever their references.
                if ((entry.state != READY || entry.oit)) {
                    wantKept = false;
                } else if (entry.refCount > 0) {
                    wantKept = true;
                } else if (now - entry.releasedAt < KEEP_RELEASED_NS) {
                    // Decided below, once the cap is applied.
                    scratch.add(entry);
                    continue;
                } else {
                    wantKept = false;
                }
                if (entry.kept != wantKept) {
                    entry.kept = wantKept;
                    changed = true;
                }
            }
            if (scratch.size() > KEEP_RELEASED_MAX) {
                // Most recently released first; ages are relative to `now` so nanoTime wrap-around cannot misorder them.
                scratch.sort((a, b) -> Long.compare(b.releasedAt - now, a.releasedAt - now));
            }
            for (int i = 0, n = scratch.size(); i < n; i++) {
                Entry entry = scratch.get(i);
                // When there are 128 or fewer candidates, no sort happens and all are kept. With
                // 200, the 128 most recently released stay kept and 72 are dropped.
                boolean wantKept = i < KEEP_RELEASED_MAX;
                if (entry.kept != wantKept) {
                    entry.kept = wantKept;
                    changed = true;
                }
            }
            scratch.clear();
        }
        if (changed) {
            // The version is bumped at most once per refresh, however many entries changed.
            KEEP_VERSION.incrementAndGet();
        }
    }

    /** Marks an entry dead and drops its model, bumping the keep version if it was kept. */
    private static void kill(Entry entry) {
        entry.state = DEAD;
        if (entry.kept) {
            entry.kept = false;
            // Removing a kept entry changes the kept set, so version watchers must rescan.
            KEEP_VERSION.incrementAndGet();
        }
        entry.model = null;
    }

    private static int hash(ItemStack stack, ItemDisplayContext context) {
        // This must agree with Key.equals. Stacks equal by item and components hash alike, and the
        // context ordinal separates display contexts.
        return ItemStack.hashItemAndComponents(stack) * 31 + context.ordinal();
    }

    /**
     * Captures the item by running {@link ItemRenderer#render} into a {@link Capture} and converting what it drew.
     * Returns whether the attempt counts against the per-frame build budget; the only lock is around the terminal
     * write, so an entry killed meanwhile is not flipped back to ready.
     */
    private static boolean build(Entry entry) {
        ItemStack stack = entry.key.stack;
        Minecraft mc = Minecraft.getInstance();
        ItemRenderer itemRenderer = mc.getItemRenderer();
        if (stack.isEmpty()) {
            finishUnsupported(entry, "empty stack");
            return false;
        }
        Capture capture = new Capture();
        try {
            BakedModel itemModel = itemRenderer.getItemModelShaper().getItemModel(stack);
            boolean overridden = itemModel != null && itemModel.getOverrides() != ItemOverrides.EMPTY;
            // Only overrides that resolve statically for this stack can be baked once.
            if (itemModel == null || overridden && !StaticItemOverrides.isStatic(itemModel.getOverrides(), stack)) {
                finishUnsupported(entry, itemModel == null
                    ? "no model"
                    : "model overrides (" + itemModel.getOverrides().getClass().getSimpleName() + ")");
                return false;
            }
            // Overrides are resolved with no level or entity and seed 0. That is only valid
            // because non-static overrides were rejected above.
            BakedModel resolved = itemRenderer.getModel(stack, null, null, 0);
            if (resolved == null || resolved.isCustomRenderer()) {
                finishUnsupported(entry, resolved == null ? "no resolved model" : "custom renderer");
                return false;
            }
            // The render uses an identity pose, packed light 0 and no overlay. The captured
            // vertices are stored as the model's mesh data.
            itemRenderer.render(stack, entry.key.context, false, new PoseStack(), capture, 0, OverlayTexture.NO_OVERLAY,
                resolved);
            // Any unsupported layer rejects the whole stack, even if other layers were captured.
            Model itemModelResult = capture.unsupported ? null : capture.toModel(stack);
            if (itemModelResult == null) {
                finishUnsupported(entry, capture.unsupported
                    ? "render type " + capture.unsupportedType
                    : "nothing captured / unsupported vertex data");
                // The render ran, so this attempt counts against the build budget. The cheap
                // rejections above return false and only consume poll budget.
                return true;
            }
            // These volatile fields are written before state turns READY under the lock, so a
            // reader that sees READY also sees them.
            entry.gui3d = resolved.isGui3d();
            entry.upright = BeltHelper.isItemUpright(stack);
            entry.isPackage = PackageItem.isPackage(stack);
            entry.glint = capture.glintSeen;
            entry.overridden = overridden;
            boolean oit = FlwMeshKeepAlive.usesOrderIndependent(itemModelResult);
            synchronized (LOCK) {
                // Only a still-pending entry becomes ready. If clear, trim or eviction killed it
                // during the unlocked render, it stays DEAD and the built model is discarded. The
                // build still counts against the budget.
                if (entry.state == PENDING) {
                    entry.oit = oit;
                    entry.model = itemModelResult;
                    entry.state = READY;
                }
                return true;
            }
        } catch (Throwable t) {
            finishUnsupported(entry, "exception " + t.getClass().getSimpleName());
            if (!loggedFailure) {
                loggedFailure = true;
                LOGGER.warn("[CTC] Could not build a Flywheel item model for {} - CPU fallback (logged once)", stack, t);
            }
            return true;
        } finally {
            // The backing buffers are freed on every path. Converted meshes already hold their own
            // copies.
            capture.close();
        }
    }

    /** Records the reason and marks the entry unsupported unless it already left the pending state. */
    private static void finishUnsupported(Entry entry, String reason) {
        entry.reason = reason;
        synchronized (LOCK) {
            if (entry.state == PENDING) {
                entry.state = UNSUPPORTED;
            }
        }
    }

    /**
     * Records the item's render calls into per-{@link RenderType} {@link BufferBuilder}s. Render types that cannot
     * become a Flywheel item mesh mark the capture unsupported; item glint types are only noted.
     */
    private static final class Capture implements MultiBufferSource, AutoCloseable {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
        private final List<ByteBufferBuilder> memory = new ArrayList<>(4);
        boolean unsupported;
        String unsupportedType;
        boolean glintSeen;

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // There is one builder per render type, reused across calls. The LinkedHashMap keeps
            // first-use order, so meshes come out in draw order.
            BufferBuilder builder = builders.get(renderType);
            if (builder == null) {
                VertexFormat format = renderType.format();
                // Glint still gets a buffer so the render call succeeds; its vertices are ignored
                // by toModel. Entity glint types are not item glint. They fall to the branch below
                // because materialFor returns null for them.
                if (isItemGlint(renderType)) {
                    glintSeen = true;
                } else if (renderType.mode() != VertexFormat.Mode.QUADS
                    || (format != DefaultVertexFormat.NEW_ENTITY && format != DefaultVertexFormat.BLOCK)
                    || materialFor(renderType) == null) {
                    // Only the first unsupported type is reported; rendering still continues into a buffer.
                    if (!unsupported) {
                        unsupportedType = String.valueOf(renderType);
                    }
                    unsupported = true;
                }
                ByteBufferBuilder backing = new ByteBufferBuilder(2048);
                memory.add(backing);
                builder = new BufferBuilder(backing, renderType.mode(), format);
                builders.put(renderType, builder);
            }
            return builder;
        }

        Model toModel(ItemStack stack) {
            List<Model.ConfiguredMesh> meshes = new ArrayList<>(builders.size());
            String descriptor = "ctc_item:" + stack.getItem();
            // When glint was drawn, every non-glint mesh is repeated with the glint material.
            List<SimpleQuadMesh> glintBases = new ArrayList<>(2);
            for (var e : builders.entrySet()) {
                if (isItemGlint(e.getKey())) {
                    continue;
                }
                // A builder that received no vertices yields null and contributes no mesh.
                MeshData mesh = e.getValue().build();
                if (mesh == null) {
                    continue;
                }
                try {
                    Material material = materialFor(e.getKey());
                    SimpleQuadMesh converted = toMesh(mesh, descriptor);
                    if (material == null || converted == null) {
                        // One unconvertible layer fails the whole model.
                        return null;
                    }
                    meshes.add(new Model.ConfiguredMesh(material, converted));
                    glintBases.add(converted);
                } finally {
                    mesh.close();
                }
            }
            if (meshes.isEmpty()) {
                return null;
            }
            if (glintSeen) {
                for (SimpleQuadMesh base : glintBases) {
                    // The same converted mesh is shared by its base material and the glint
                    // material.
                    meshes.add(new Model.ConfiguredMesh(GLINT_MATERIAL, base));
                }
            }
            return new SimpleModel(meshes);
        }

        @Override
        public void close() {
            for (ByteBufferBuilder backing : memory) {
                backing.close();
            }
            memory.clear();
        }
    }

    /**
     * Copies a captured {@link MeshData} into a Flywheel {@link SimpleQuadMesh} backed by a {@link MemoryBlock}.
     * Returns {@code null} for empty or non-quad-aligned data and for vertex formats other than 36-byte NEW_ENTITY
     * or BLOCK.
     */
    static SimpleQuadMesh toMesh(MeshData mesh, String descriptor) {
        MeshData.DrawState drawState = mesh.drawState();
        int vertexCount = drawState.vertexCount();
        // Data must form whole quads. For example, 24 vertices (6 quads) pass, while 6 vertices
        // are rejected.
        if (vertexCount == 0 || (vertexCount & 3) != 0) {
            return null;
        }
        VertexFormat format = drawState.format();
        long srcStride = format.getVertexSize();
        VertexView view;
        long bytesPerVertex;
        // A 36-byte NEW_ENTITY vertex is copied unchanged into the full view.
        if (format == DefaultVertexFormat.NEW_ENTITY && srcStride == 36) {
            view = new FullVertexView();
            bytesPerVertex = srcStride;
        } else if (format == DefaultVertexFormat.BLOCK) {
            // BLOCK vertices carry no overlay; copy each vertex into the overlay-free view.
            view = new NoOverlayVertexView();
            // The source may be wider than the view. Only the first bytesPerVertex bytes of each
            // source vertex are copied into each destination slot, so the per-vertex path below is
            // always taken for BLOCK.
            bytesPerVertex = Math.min(view.stride(), 31);
        } else {
            return null;
        }
        long stride = view.stride();
        // Multiplying by the long stride gives a long product, so the allocation size cannot
        // overflow int.
        MemoryBlock block = MemoryBlock.mallocTracked(vertexCount * stride);
        long srcPtr = MemoryUtil.memAddress(mesh.vertexBuffer());
        long dstPtr = block.ptr();
        // A single bulk copy is only valid when source and destination layouts match byte for
        // byte. Otherwise each vertex i is read at srcPtr + i * srcStride and written at dstPtr +
        // i * stride.
        if (bytesPerVertex == srcStride && srcStride == stride) {
            MemoryUtil.memCopy(srcPtr, dstPtr, vertexCount * stride);
        } else {
            for (int i = 0; i < vertexCount; i++) {
                MemoryUtil.memCopy(srcPtr + (long) i * srcStride, dstPtr + (long) i * stride, bytesPerVertex);
            }
        }
        view.ptr(dstPtr);
        view.vertexCount(vertexCount);
        // The view owns the block from here on, so the copied vertex data does not depend on the
        // capture's buffers, which are closed after the build.
        view.nativeMemoryOwner(block);
        return new SimpleQuadMesh(view, descriptor);
    }

    private static final class Key {
        final ItemStack stack; final ItemDisplayContext context; final int hash;

        Key(ItemStack stack, ItemDisplayContext context, int hash) {
            this.stack = stack;
            this.context = context;
            this.hash = hash;
        }

        @Override public int hashCode() {
            return hash;
        }

        @Override public boolean equals(Object o) {
            // The cached hash is compared first as a cheap reject before the component comparison.
            return o instanceof Key other && other.hash == hash && other.context == context
                && ItemStack.isSameItemSameComponents(other.stack, stack);
        }
    }

    /**
     * A per-(item, context) cache slot shared by every caller that acquires that key. {@code state}, {@code model}
     * and the render metadata are {@code volatile}; the reference count and {@code releasedAt} are guarded by the
     * cache lock.
     */
    public static final class Entry {
        final Key key;
        /** Live references taken by {@link ItemMeshCache#acquire}. */
        int refCount;
        /** {@link System#nanoTime()} of the last release, used for the grace window and its ordering. */
        long releasedAt = System.nanoTime();
        /** Whether the model is reported by {@link ItemMeshCache#collectKeptModels}; set by the last kept-set recompute. */
        boolean kept;
        /** Whether the built model uses order-independent transparency; such entries are never kept. */
        boolean oit;
        volatile int state = PENDING;
        volatile Model model;
        volatile boolean gui3d;
        volatile boolean glint;
        volatile boolean upright;
        volatile boolean isPackage;
        volatile String reason;
        /** Whether the item model has overrides; such models are only served while {@link GpuOptInSwitches#staticItemOverrides} is on. */
        volatile boolean overridden;

        Entry(Key key) {
            this.key = key;
        }

        public ItemStack stack() {
            return key.stack;
        }

        /** Whether this entry was built for {@code stack}, compared with the cache's own item/component predicate. */
        public boolean matches(ItemStack stack) {
            return ItemStack.isSameItemSameComponents(key.stack, stack);
        }

        public boolean isReady() {
            return state == READY;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        /** Built but not renderable, including ready entries whose glint or overrides are currently disabled. */
        public boolean isUnsupported() {
            // Kept consistent with model(): for a READY entry, model() returns null exactly when
            // this is true. Toggling either option takes effect without rebuilding.
            return state == UNSUPPORTED || state == READY && glint && !glintAllowed() || state == READY && overridden && !overridesAllowed();
        }

        /** Why the entry is unsupported. */
        public String reason() {
            // Ready entries disabled by a client option report the option instead of a build failure.
            if (state == READY && glint && !glintAllowed()) {
                return "enchantment glint (flywheelItemGlint off)";
            }
            if (state == READY && overridden && !overridesAllowed()) {
                return "model overrides (flywheelItemsStaticOverrides off)";
            }
            // Null when nothing was recorded, for example for pending or ready entries.
            return reason;
        }

        public boolean isDead() {
            return state == DEAD;
        }

        public Model model() {
            return state == READY && (!glint || glintAllowed()) && (!overridden || overridesAllowed()) ? model : null;
        }

        public boolean gui3d() {
            return gui3d;
        }

        public boolean upright() {
            return upright;
        }

        public boolean isPackage() {
            return isPackage;
        }
    }

    /** Glint pass material based on {@link Materials#GLINT}, using this mod's item glint shaders. */
    static final Material GLINT_MATERIAL = SimpleMaterial.builderOf(Materials.GLINT)
        .shaders(new SimpleMaterialShaders(
            ResourceLocation.fromNamespaceAndPath("createtickcontroller", "material/item_glint.vert"),
            ResourceLocation.fromNamespaceAndPath("createtickcontroller", "material/item_glint.frag")))
        .cutout(CutoutShaders.ONE_TENTH)
        .fog(FogShaders.LINEAR_FADE)
        .useLight(false)
        .useOverlay(false)
        .cardinalLightingMode(CardinalLightingMode.OFF)
        .ambientOcclusion(false)
        .build();

    /** Whether models with static overrides may be served. */
    static boolean overridesAllowed() {
        return GpuOptInSwitches.staticItemOverrides;
    }

    /** Whether models with a glint pass may be served. */
    static boolean glintAllowed() {
        return TickControllerClientConfig.flywheelItemGlint;
    }

    static boolean isItemGlint(RenderType renderType) {
        return renderType == RenderType.glint() || renderType == RenderType.glintTranslucent();
    }

    /**
     * Flywheel material for a captured render type, or {@code null} if it cannot be meshed. Glint types get
     * {@code null}; item glint is handled as a separate pass.
     */
    static Material materialFor(RenderType renderType) {
        if (renderType == RenderType.glint() || renderType == RenderType.glintTranslucent()
            || renderType == RenderType.entityGlint() || renderType == RenderType.entityGlintDirect()) {
            return null;
        }
        Material material = ModelUtil.getItemMaterial(renderType);
        if (material != null) {
            return material;
        }
        // NeoForge's layered item render types have no ModelUtil mapping.
        if (renderType == NeoForgeRenderTypes.ITEM_LAYERED_SOLID.get()) {
            return Materials.SOLID_BLOCK;
        }
        if (renderType == NeoForgeRenderTypes.ITEM_LAYERED_CUTOUT.get()) {
            return Materials.CUTOUT_BLOCK;
        }
        if (renderType == NeoForgeRenderTypes.ITEM_LAYERED_CUTOUT_MIPPED.get()) {
            return Materials.CUTOUT_MIPPED_BLOCK;
        }
        if (renderType == NeoForgeRenderTypes.ITEM_LAYERED_TRANSLUCENT.get()
            || renderType == NeoForgeRenderTypes.ITEM_UNSORTED_TRANSLUCENT.get()) {
            return Materials.TRANSLUCENT_ENTITY;
        }
        return null;
    }
}
