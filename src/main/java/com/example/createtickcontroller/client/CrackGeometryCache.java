package com.example.createtickcontroller.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.slf4j.Logger;

/**
 * Caches the block-crack overlay geometry per block position.
 *
 * <p>The crack overlay is re-emitted with identical inputs frame after frame, so its output is
 * cacheable. The quads emitted through {@code putBulkData} are recorded once and then replayed
 * directly against the decal consumer while the key (level, state, model, seed, overlay, model
 * data, mode, side check, render type) stays the same.
 */
public final class CrackGeometryCache {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Mode is part of the cache key. MODE_FLAT_SUBSTITUTE records through tesselateWithoutAO, and
     * every other value records through the original operation, so records made under one mode
     * never replay for another.
     */
    public static final int MODE_FLAT_SUBSTITUTE = 0;
    public static final int MODE_AO = 1;
    public static final int MODE_NO_AO = 2;

    /** Upper bound on cached entries; the whole map is cleared on overflow. */
    private static final int MAX_ENTRIES = 256;

    /** Must be true for the cache to act; otherwise every call falls back to the original path. */
    public static boolean inScope;

    /** Model data of the current scope; compared by identity as part of the cache key. */
    public static Object scopeModelData;

    /** BlockPos.asLong() -> record. Accessed only from the render thread. */
    private static final Long2ObjectOpenHashMap<Entry> ENTRIES = new Long2ObjectOpenHashMap<>();

    /** Clear-all request, possibly from a non-render thread. */
    private static volatile boolean clearRequested;

    /** Level the entries were recorded against. */
    private static Object lastLevel;

    // Diagnostics only
    public static long hits;
    public static long records;

    private CrackGeometryCache() {
    }

    /** One recorded putBulkData call, with reference-typed inputs copied on record. */
    private static final class Rec {
        final BakedQuad quad;
        final float[] brightness;
        final float red, green, blue, alpha;
        final int[] lightmap;
        final int overlay;
        final boolean readAlpha;

        Rec(BakedQuad quad, float[] brightness, float red, float green, float blue, float alpha,
            int[] lightmap, int overlay, boolean readAlpha) {
            this.quad = quad;
            this.brightness = brightness;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            this.lightmap = lightmap;
            this.overlay = overlay;
            this.readAlpha = readAlpha;
        }
    }

    private static final class Entry {
        /**
         * Reference-typed key fields are compared with ==, so an equal but distinct state, model,
         * model data or render type counts as a miss.
         */
        Object level;
        BlockState state;
        BakedModel model;
        long seed;
        int overlay;
        Object modelData;
        Object renderType;
        boolean checkSides;
        int mode;
        /** section x/y/z, used for eviction in onSectionsDirty. */
        int sx, sy, sz;
        Rec[] recs;
    }

    /**
     * Pass-through {@link VertexConsumer} that records every {@code putBulkData} call while still
     * forwarding it to the live delegate (so the current frame renders normally too). Every OTHER
     * consumer method marks the recorder bad: an unrecognized op invalidates the whole record (the
     * current frame is never affected, everything is always forwarded).
     */
    private static final class Recorder implements VertexConsumer {
        final VertexConsumer delegate;
        final PoseStack.Pose pose;
        final ArrayList<Rec> recs = new ArrayList<>();
        boolean bad;

        Recorder(VertexConsumer delegate, PoseStack.Pose pose) {
            this.delegate = delegate;
            this.pose = pose;
        }

        /**
         * Only this overload is captured. Replay feeds these exact arguments back, with the pose
         * current at replay time.
         */
        @Override
        public void putBulkData(PoseStack.Pose p, BakedQuad quad, float[] brightness, float r, float g,
                                float b, float a, int[] lightmap, int overlay, boolean readAlpha) {
            // only quads emitted with the recording pose can be replayed
            if (p != pose || quad == null || brightness == null || lightmap == null) {
                bad = true;
            } else {
                // copy the arrays, the caller may reuse them
                recs.add(new Rec(quad, brightness.clone(), r, g, b, a, lightmap.clone(), overlay, readAlpha));
            }
            delegate.putBulkData(p, quad, brightness, r, g, b, a, lightmap, overlay, readAlpha);
        }

        @Override
        public void putBulkData(PoseStack.Pose p, BakedQuad quad, float r, float g, float b, float a,
                                int packedLight, int packedOverlay) {
            // The packed-light overloads are never captured, so any use of them makes the whole
            // record unusable.
            bad = true;
            delegate.putBulkData(p, quad, r, g, b, a, packedLight, packedOverlay);
        }

        @Override
        public void putBulkData(PoseStack.Pose p, BakedQuad quad, float r, float g, float b, float a,
                                int packedLight, int packedOverlay, boolean readAlpha) {
            bad = true;
            delegate.putBulkData(p, quad, r, g, b, a, packedLight, packedOverlay, readAlpha);
        }

        // unexpected op -> record is invalid, forward as usual
        @Override
        public VertexConsumer misc(VertexFormatElement e, int... v) {
            bad = true;
            delegate.misc(e, v);
            return this;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            bad = true;
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            bad = true;
            delegate.setColor(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            bad = true;
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            bad = true;
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            bad = true;
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            bad = true;
            delegate.setNormal(x, y, z);
            return this;
        }
    }

    /**
     * Replay-or-record entry point. Returns true iff it fully handled the tesselate: EITHER the cached
     * quads were replayed, OR the tesselate ran against a recording consumer (the record is stored if
     * every emitted op was recognized). Returns false to punt to the original operation (not invoked
     * here) in every ineligible case. Render thread only.
     */
    public static boolean tryCached(int mode, ModelBlockRenderer self, Operation<Void> original, BlockAndTintGetter level,
                                    BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
                                    VertexConsumer consumer, boolean checkSides, RandomSource random, long seed,
                                    int packedOverlay, ModelData modelData, RenderType renderType) {
        // Every false return leaves the caller to run the original operation itself. Nothing has
        // been drawn at that point.
        if (!inScope || !RenderCacheSwitches.crackGeometryCache) {
            return false;
        }
        // Exact class match: a subclass or wrapper of SheetedDecalTextureGenerator takes the
        // original path.
        if (consumer == null || consumer.getClass() != SheetedDecalTextureGenerator.class) {
            return false; // not the crack decal consumer
        }
        if (!RenderSystem.isOnRenderThread()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // records are only made and replayed for the live client level
        if (level == null || level != mc.level) {
            return false;
        }
        // under a shader pack always take the original path
        if (IrisShadowCompat.isShaderPackInUse()) {
            return false;
        }
        // A pending clear or a level change empties the map before any lookup, so an entry
        // recorded against another level is never hit.
        if (clearRequested || lastLevel != level) {
            clearRequested = false;
            ENTRIES.clear();
            lastLevel = level;
        }

        // Records store no pose. A hit emits the quads with the pose current now, and a miss may
        // store a record only if this same pose is still last afterwards.
        PoseStack.Pose pose = poseStack.last();
        // The key is the position alone, so each position holds at most one record, for its latest
        // key combination.
        long key = pos.asLong();
        Entry e = ENTRIES.get(key);
        if (e != null && e.level == level
                && e.state == state && e.model == model && e.seed == seed
                && e.overlay == packedOverlay && e.modelData == scopeModelData
                && e.mode == mode
                && e.checkSides == checkSides && e.renderType == renderType) {
            // HIT: replay the recorded quads against our consumer + pose — no tesselate work
            for (Rec r : e.recs) {
                consumer.putBulkData(pose, r.quad, r.brightness, r.red, r.green, r.blue, r.alpha,
                        r.lightmap, r.overlay, r.readAlpha);
            }
            // Post-increment: this logs only on the very first hit, since hits is never reset
            // here.
            if (hits++ == 0) {
                LOGGER.info("[CTC] crackGeometryCache active (first crack overlay replayed)");
            }
            return true;
        }

        // MISS: record. Drop any stale entry for this pos first.
        if (e != null) {
            ENTRIES.remove(key);
        }
        Recorder rec = new Recorder(consumer, pose);
        switch (mode) {
            // The tesselate draws this frame through the recorder. Returning true below keeps the
            // caller from drawing the block a second time.
            case MODE_FLAT_SUBSTITUTE -> self.tesselateWithoutAO(level, model, state, pos, poseStack, rec,
                    checkSides, random, seed, packedOverlay, modelData, renderType);
            default -> original.call(self, level, model, state, pos, poseStack, rec, checkSides, random, seed,
                    packedOverlay, modelData, renderType);
        }

        // a clear requested during the tesselate, or a changed pose, means the record is not stored
        if (!rec.bad && !clearRequested && poseStack.last() == pose) {
            // Eviction is all-or-nothing: at 256 entries the map is emptied before the put, so it
            // never holds more than 256.
            if (ENTRIES.size() >= MAX_ENTRIES) {
                ENTRIES.clear();
            }
            Entry n = new Entry();
            n.level = level;
            n.state = state;
            n.model = model;
            n.seed = seed;
            n.overlay = packedOverlay;
            n.modelData = scopeModelData;
            n.renderType = renderType;
            n.checkSides = checkSides;
            n.mode = mode;
            // Section coordinates are block coordinates floored to 16, e.g. x = -1 gives -1 and x
            // = 17 gives 1.
            n.sx = SectionPos.blockToSectionCoord(pos.getX());
            n.sy = SectionPos.blockToSectionCoord(pos.getY());
            n.sz = SectionPos.blockToSectionCoord(pos.getZ());
            // An empty list is stored as well. A later hit then replays nothing and still returns
            // true.
            n.recs = rec.recs.toArray(new Rec[0]);
            ENTRIES.put(key, n);
            records++;
        }
        // True even when the record was dropped, because this frame was already drawn through the
        // recorder.
        return true;
    }

    /**
     * External invalidation from any thread. The clear itself happens on the render thread at the
     * next {@link #tryCached} call.
     */
    public static void requestClear() {
        // Volatile write. tryCached reads it before the lookup and again after the tesselate, so a
        // clear during a record also discards that record.
        clearRequested = true;
    }

    /** Drops cached geometry and the level binding. */
    public static void releaseLevel() {
        // Clears immediately with no thread check, unlike the deferred requestClear.
        ENTRIES.clear();
        lastLevel = null;
        clearRequested = false;
    }

    /**
     * Block-dirty invalidation: widens the block box by one block and evicts the affected sections
     * (see {@link #onSectionsDirty}). Eviction is always safe (worst case: one extra real tesselate).
     */
    public static void onBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (!RenderSystem.isOnRenderThread()) {
            // the render thread owns ENTRIES; a foreign caller defers a full clear instead
            clearRequested = true;
            return;
        }
        if (ENTRIES.isEmpty()) {
            return;
        }
        // Widening by one block and then by one section in onSectionsDirty: a change at x = 16
        // gives sections 0..1, then evicts sections -1..2.
        onSectionsDirty(
                SectionPos.blockToSectionCoord(minX - 1), SectionPos.blockToSectionCoord(minY - 1),
                SectionPos.blockToSectionCoord(minZ - 1), SectionPos.blockToSectionCoord(maxX + 1),
                SectionPos.blockToSectionCoord(maxY + 1), SectionPos.blockToSectionCoord(maxZ + 1));
    }

    /** Evicts every entry whose section lies in the given section box widened by one section. */
    public static void onSectionsDirty(int sx0, int sy0, int sz0, int sx1, int sy1, int sz1) {
        if (!RenderSystem.isOnRenderThread()) {
            // same as onBlocksDirty — defer rather than touch the map off-thread
            clearRequested = true;
            return;
        }
        if (ENTRIES.isEmpty()) {
            return;
        }
        // widen by one section
        sx0--;
        sy0--;
        sz0--;
        sx1++;
        sy1++;
        sz1++;
        // Removal goes through the iterator, the only way the map may shrink during this loop.
        ObjectIterator<Long2ObjectMap.Entry<Entry>> it = ENTRIES.long2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            Entry r = it.next().getValue();
            if (r.sx >= sx0 && r.sx <= sx1 && r.sy >= sy0 && r.sy <= sy1 && r.sz >= sz0 && r.sz <= sz1) {
                it.remove();
            }
        }
    }
}
