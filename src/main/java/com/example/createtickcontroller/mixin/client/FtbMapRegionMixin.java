package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FtbMapPerf;
import com.example.createtickcontroller.client.FtbMapPerfSwitches;
import com.example.createtickcontroller.client.FtbMapRegionDuck;
import com.example.createtickcontroller.client.FtbMapRenderQueue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbchunks.client.map.MapRegion", remap = false)
public abstract class FtbMapRegionMixin implements FtbMapRegionDuck {

    private static final String GET_IMAGE = "getRenderedMapImage()Lcom/mojang/blaze3d/platform/NativeImage;";

    @Shadow private NativeImage renderedMapImage;
    @Shadow private boolean updateRenderedMapImage;
    @Shadow private int renderedMapImageTextureId;
    @Shadow private boolean renderingMapImage;
    @Shadow private boolean isLoadingData;
    @Shadow private boolean shouldSave;
    @Shadow private long lastDataAccess;
    @Shadow @Final private Map<Object, Object> chunks;

    /** Per-region lock serialising our own data load and eviction. */
    @Unique private final Object createTickController$regionLock = new Object();

    /** The image instance this region last returned (render thread only). */
    @Unique private NativeImage createTickController$seenImage;
    /** Last real use. Written from render/task threads, read by the off-thread memory scan, hence
     *  volatile. */
    @Unique private volatile long createTickController$lastUse;
    /** Draw stamp: the frame it was last on screen, and its distance to the player then. */
    @Unique private volatile long createTickController$drawFrame = Long.MIN_VALUE / 2;
    @Unique private volatile double createTickController$drawDistSq;
    /** Latched the first time this region is marked dirty. Once set, the data is never evicted by
     *  us. Off-thread scan reads it, hence volatile. */
    @Unique private volatile boolean createTickController$everDirty;
    /** Whether our eviction dropped this region's data; cleared when the data is loaded again. */
    @Unique private volatile boolean createTickController$dataEvicted;
    /** Index contains this image instance (render thread only). */
    @Unique private boolean createTickController$imageTracked;
    /** Texture the filter cache below was recorded against, and the values known to be set on it.
     *  (−1 = unknown texture.) */
    @Unique private int createTickController$filterTex = -1;
    /**
     * -1 means the value is not known; both are meaningful only while filterTex matches the
     * texture asked about.
     */
    @Unique private int createTickController$minFilter = -1;
    @Unique private int createTickController$magFilter = -1;
    /** Region coords and owning dimension + lock, resolved once on first use. */
    @Unique private volatile boolean createTickController$idResolved;
    /**
     * These are written before the volatile idResolved store, so a thread that reads idResolved as
     * true also sees them. Two threads may both resolve, each writing the same fields.
     */
    @Unique private int createTickController$rx;
    @Unique private int createTickController$rz;
    @Unique private String createTickController$zip;
    @Unique private Object createTickController$dim;
    @Unique private Object createTickController$lock;

    @Shadow public abstract NativeImage getRenderedMapImage();
    @Shadow public abstract void releaseMapImage();
    @Shadow public abstract void setRenderedMapImageRGBA(int x, int y, int col);
    @Shadow public abstract void afterImageRenderTask();

    /**
     * Render-thread fast path: hands back the image already seen on the render thread without
     * running the full body. Every 16th frame, off the render thread, or while a re-render is
     * queued and not yet running, the original method runs.
     */
    @Inject(method = GET_IMAGE, at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$fastImage(CallbackInfoReturnable<NativeImage> cir) {
        if (!FtbMapPerf.fastImageAllowed()) {
            return;
        }
        // Frames 0, 16, 32 and so on fall through to the original body, as do all calls off the
        // render thread.
        if ((FtbMapPerf.frame() & 0xF) == 0 || !RenderSystem.isOnRenderThread()) {
            return; // periodic full path, or off-render-thread callers
        }
        NativeImage img = renderedMapImage;
        // Only an image the original body already returned on the render thread is handed back. A
        // re-render that is queued but not started must reach the original body, which is what
        // runs it.
        if (img == null || img != createTickController$seenImage || (updateRenderedMapImage && !renderingMapImage)) {
            return; // not rendered yet, image changed, or re-render queued
        }
        // Cancelling at HEAD skips the RETURN hook, so the use stamp is refreshed here instead.
        createTickController$used();
        cir.setReturnValue(img);
    }

    /** Tracks every returned image; only render-thread returns update the seen instance. */
    @Inject(method = GET_IMAGE, at = @At("RETURN"), require = 0)
    private void createTickController$imageReturn(CallbackInfoReturnable<NativeImage> cir) {
        NativeImage img = cir.getReturnValue();
        if (img != null) {
            createTickController$used();
            // Tracking and prefetch repeat on every non-null return until the index calls
            // setImageTracked(true).
            if (!createTickController$imageTracked) {
                FtbMapPerf.trackImage(this);
                FtbMapPerf.prefetch(this);
            }
        }
        // A null return also clears the seen image, which turns the fast path off until an image
        // comes back.
        if (RenderSystem.isOnRenderThread()) {
            createTickController$seenImage = img;
        }
    }

    @Unique
    private void createTickController$used() {
        long now = System.currentTimeMillis();
        // Throttled. With lastUse 1000, a call at 1400 leaves it unchanged and a call at 1501
        // stores 1501, so readers may lag real use by up to about half a second.
        if (now - createTickController$lastUse > 500L) { // only refresh the stamp every half second
            createTickController$lastUse = now;
        }
    }

    /** Stamp from the render pass: the frame drawn and the squared distance at that time. */
    @Override
    public void createTickController$stampDraw(long frame, double distSq) {
        // The distance is written before the frame. A reader that sees the new frame through the
        // volatile read also sees the matching distance.
        createTickController$drawDistSq = distSq;
        createTickController$drawFrame = frame;
        createTickController$used();
    }

    /**
     * Threads not holding the dimension's global lock load and return the region data under a
     * per-region lock instead of going through FTB's body.
     */
    @Inject(method = "getDataBlocking", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$dataOutsideLock(CallbackInfoReturnable<Object> cir) {
        if (!FtbMapPerf.ready(this) || !FtbMapPerf.readAllowed()) {
            return;
        }
        Object global = createTickController$globalLock();
        // With no resolved lock, or with the global lock already held, FTB's own body runs instead
        // of this path.
        if (global == null || Thread.holdsLock(global)) {
            return; // FTB's body handles it
        }
        Object d;
        synchronized (createTickController$regionLock) {
            d = (Object) FtbMapPerf.regionData.getAcquire((Object) this);
            if (d == null) {
                d = FtbMapPerf.newRegionData(this);
                // The new data is published even when the read throws; the exception is only
                // printed.
                try {
                    FtbMapPerf.readRegionData(d);
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    // Publishes only if the slot is still empty. If another path installed data
                    // meanwhile, that instance wins, so a single data object stays live.
                    Object other = (Object) FtbMapPerf.regionData.compareAndExchangeRelease((Object) this, (Object) null, d);
                    if (other != null) {
                        d = other; // data was set concurrently — adopt it
                    }
                    // Cleared on every load by this path, whether or not this thread's instance
                    // was the one published.
                    createTickController$dataEvicted = false;
                }
            }
            // Written under the region lock, the same lock evictData holds when it resets this to
            // 0.
            lastDataAccess = System.currentTimeMillis();
        }
        createTickController$used();
        FtbMapPerf.touchData(this);
        cir.setReturnValue(d);
    }

    @Inject(method = "getData", at = @At("RETURN"), require = 0)
    private void createTickController$dataTouch(CallbackInfoReturnable<Object> cir) {
        if (cir.getReturnValue() != null) {
            createTickController$used();
            FtbMapPerf.touchData(this);
        }
    }

    /** Skips zero-colour fills in getRenderedMapImage when the switch is on; other colours pass through. */
    @WrapOperation(method = GET_IMAGE,
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/NativeImage;fillRect(IIIII)V"),
            require = 0)
    private void createTickController$skipZeroFill(NativeImage image, int x, int y, int w, int h, int color,
            Operation<Void> original) {
        // Only colour 0 is skipped, and only while the switch is on. Other fills always run.
        if (color == 0 && FtbMapPerfSwitches.skipRedundantClear) {
            return;
        }
        original.call(image, x, y, w, h, color);
    }

    /** Routes the render task submission through the priority queue when enabled. */
    @WrapOperation(method = GET_IMAGE,
            at = @At(value = "INVOKE", target = "Ljava/util/concurrent/ExecutorService;execute(Ljava/lang/Runnable;)V"),
            require = 0)
    private void createTickController$prioritise(ExecutorService executor, Runnable task, Operation<Void> original) {
        // Before FtbMapPerf is ready for this region, the task goes to FTB's executor unchanged.
        if (FtbMapPerfSwitches.renderPriority && FtbMapPerf.ready(this)) {
            FtbMapRenderQueue.submit(executor, task, this);
        } else {
            original.call(executor, task);
        }
    }

    /** Marks the staleness release scope so releaseMapImage may keep the image. */
    @WrapMethod(method = "releaseIfStale(JJ)V", require = 0)
    private void createTickController$staleKeepsImage(long time, long diff, Operation<Void> original) {
        // A depth counter rather than a flag, so nested scopes work. The finally lowers it even
        // when the original throws.
        FtbMapPerf.keepImagesDepth++;
        try {
            original.call(time, diff);
        } finally {
            FtbMapPerf.keepImagesDepth--;
        }
    }

    /**
     * Keeps the image instead of releasing it when allowed, flagging it for re-render.
     */
    @Inject(method = "releaseMapImage()V", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$keepImage(CallbackInfo ci) {
        // Keeping requires an existing image. Setting updateRenderedMapImage makes the next
        // getRenderedMapImage re-render into it, and the fast path falls through while that flag
        // is set and no render is running.
        if (FtbMapPerf.keepImagesNow() && renderedMapImage != null) {
            FtbMapPerf.noteImageKept();
            updateRenderedMapImage = true;
            ci.cancel();
        } else {
            // Any real release ends our ownership of this image — forget it.
            createTickController$seenImage = null;
            // The filter cache is reset so whatever texture comes next starts as unknown.
            createTickController$filterTex = -1;
            FtbMapPerf.untrackImage(this);
        }
    }

    @Inject(method = "markDirty()V", at = @At("HEAD"), require = 0)
    private void createTickController$markDirty(CallbackInfo ci) {
        // A one-way latch: nothing here clears it, and evictData refuses while it is set.
        createTickController$everDirty = true;
    }

    /** A new upload invalidates the filter cache. */
    @Inject(method = "uploadRenderedMapImage()V", at = @At("HEAD"), require = 0)
    private void createTickController$uploadInvalidate(CallbackInfo ci) {
        createTickController$filterTex = -1;
    }

    /** No texture yet means a new one is about to be made: invalidate the filter cache. */
    @Inject(method = "getRenderedMapImageTextureId()I", at = @At("HEAD"), require = 0)
    private void createTickController$newTexture(CallbackInfoReturnable<Integer> cir) {
        // -1 is the no-texture marker, so filters recorded for the old texture no longer apply.
        if (renderedMapImageTextureId == -1) {
            createTickController$filterTex = -1;
        }
    }

    // ─── Identity, resolved lazily ───

    @Unique
    private void createTickController$resolveId() {
        if (createTickController$idResolved) {
            return;
        }
        int[] p = FtbMapPerf.posOf(this);
        Object dim = FtbMapPerf.dimensionOf(this);
        createTickController$rx = p[0];
        createTickController$rz = p[1];
        createTickController$zip = FtbMapPerf.zipNameOf(this);
        createTickController$dim = dim;
        createTickController$lock = FtbMapPerf.globalLockOf(dim);
        createTickController$idResolved = true;
    }

    @Override public int createTickController$regionX() { createTickController$resolveId(); return createTickController$rx; }
    @Override public int createTickController$regionZ() { createTickController$resolveId(); return createTickController$rz; }
    @Override public String createTickController$zipName() { createTickController$resolveId(); return createTickController$zip; }
    @Override public Object createTickController$dimension() { createTickController$resolveId(); return createTickController$dim; }

    @Override
    public Object createTickController$globalLock() {
        createTickController$resolveId();
        return createTickController$lock;
    }

    // ─── Read accessors for the off-thread scans ───

    @Override public boolean createTickController$textureMissing() { return renderedMapImageTextureId == -1; }
    @Override public boolean createTickController$imagePresent() { return renderedMapImage != null; }
    @Override public int createTickController$textureId() { return renderedMapImageTextureId; }
    /** Read unlocked; a slightly stale answer is acceptable. */
    @Override public boolean createTickController$chunksEmpty() { return chunks.isEmpty(); }
    @Override public boolean createTickController$dataLoaded() { return (Object) FtbMapPerf.regionData.getAcquire((Object) this) != null; }
    @Override public boolean createTickController$rendering() { return renderingMapImage; }
    @Override public boolean createTickController$everDirty() { return createTickController$everDirty; }
    @Override public boolean createTickController$dataEvictedByCtc() { return createTickController$dataEvicted; }
    @Override public long createTickController$lastUse() { return createTickController$lastUse; }
    @Override public long createTickController$drawFrame() { return createTickController$drawFrame; }
    @Override public double createTickController$drawDistSq() { return createTickController$drawDistSq; }
    @Override public boolean createTickController$imageTracked() { return createTickController$imageTracked; }
    @Override public void createTickController$setImageTracked(boolean tracked) { createTickController$imageTracked = tracked; }

    // ─── Bridges to the shadowed methods ───

    @Override public NativeImage createTickController$image() { return getRenderedMapImage(); }
    @Override public void createTickController$setPixelDirect(int x, int z, int col) { setRenderedMapImageRGBA(x, z, col); }
    @Override public void createTickController$afterRender() { afterImageRenderTask(); }
    @Override public Object createTickController$dataBlocking() { return FtbMapPerf.getDataBlocking(this); }
    @Override public void createTickController$releaseImageNow() { releaseMapImage(); }

    @Override
    public boolean createTickController$evictData() {
        Object global = createTickController$globalLock();
        // Eviction is refused when no lock resolves or when the caller already holds the global
        // lock; in that case it returns false and drops nothing.
        if (global == null || Thread.holdsLock(global)) {
            return false;
        }
        synchronized (createTickController$regionLock) {
            // never drop edited, unsaved or rendering data
            if (createTickController$everDirty || shouldSave || renderingMapImage) {
                return false;
            }
            // If there is nothing to drop, it returns false so callers count only real evictions.
            if ((Object) FtbMapPerf.regionData.getAcquire((Object) this) == null) {
                return false;
            }
            // The order is: clear the data, reset lastDataAccess and isLoadingData, then set the
            // evicted flag. The next getDataBlocking then sees an empty slot and loads again.
            FtbMapPerf.regionData.setRelease((Object) this, (Object) null);
            lastDataAccess = 0;
            isLoadingData = false;
            createTickController$dataEvicted = true;
            return true;
        }
    }

    @Override public Object createTickController$getMapChunkLocked(Object xz) {
        // Before FtbMapPerf is ready the map is read without any lock. After that, reads hold the
        // dimension's global lock.
        if (!FtbMapPerf.ready()) {
            return chunks.get(xz);
        }
        synchronized (createTickController$globalLock()) {
            return chunks.get(xz);
        }
    }

    @Override public Object createTickController$getOrPutChunk(Object xz, Object fresh) {
        if (!FtbMapPerf.ready()) {
            // Nothing is inserted before FtbMapPerf is ready; the caller must put fresh itself.
            return fresh; // caller owns the put
        }
        synchronized (createTickController$globalLock()) {
            // Put-if-absent under the global lock, so concurrent callers with the same key all get
            // back the single stored value.
            Object current = chunks.get(xz);
            if (current != null) {
                return current;
            }
            chunks.put(xz, fresh);
            return fresh;
        }
    }

    // 10241 = GL_TEXTURE_MIN_FILTER, 10240 = GL_TEXTURE_MAG_FILTER
    @Override
    public boolean createTickController$filterKnown(int tex, int pname, int value) {
        // A hit needs a known texture equal to the recorded one and a matching value. Any other
        // pname always misses, so the caller sets it.
        if (tex != -1 && tex == createTickController$filterTex) {
            if (pname == 10241) {
                return createTickController$minFilter == value;
            }
            if (pname == 10240) {
                return createTickController$magFilter == value;
            }
            return false;
        }
        return false;
    }

    @Override
    public void createTickController$filterSet(int tex, int pname, int value) {
        if (tex == -1) {
            return;
        }
        // Switching to another texture forgets both recorded values before the new one is stored.
        if (tex != createTickController$filterTex) {
            createTickController$filterTex = tex;
            createTickController$minFilter = -1;
            createTickController$magFilter = -1;
        }
        if (pname == 10241) {
            createTickController$minFilter = value;
        } else if (pname == 10240) {
            createTickController$magFilter = value;
        }
    }
}
