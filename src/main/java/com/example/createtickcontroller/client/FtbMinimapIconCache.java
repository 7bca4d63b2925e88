package com.example.createtickcontroller.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.slf4j.Logger;

/**
 * Batches FTB Chunks minimap icons.
 *
 * Per icon instance the world position returned by getPos() may be frozen (non-player entity
 * icons only) until the next cache refresh, whose rate is set by ftbMinimapIconHz. The quads an
 * eligible icon draws are captured once in its local space and replayed on later frames into
 * pending batches grouped by texture, which are drawn together on flush.
 *
 * Only EntityMapIcon and TrackedPlayerMapIcon wrapping a plain icon (ImageIcon without tiling,
 * EntityImageIcon, or a FaceIcon made of such layers) are cached; every other icon flushes the
 * pending batches and draws normally. Any unexpected FTB class layout disables the batching.
 */
public final class FtbMinimapIconCache {
    private FtbMinimapIconCache() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String ENTITY_MAP_ICON = "dev.ftb.mods.ftbchunks.client.mapicon.EntityMapIcon";
    private static final String TRACKED_PLAYER_ICON = "dev.ftb.mods.ftbchunks.client.mapicon.TrackedPlayerMapIcon";
    private static final String IMAGE_ICON = "dev.ftb.mods.ftblibrary.icon.ImageIcon";
    private static final String ENTITY_IMAGE_ICON = "dev.ftb.mods.ftblibrary.icon.EntityImageIcon";
    private static final String FACE_ICON = "dev.ftb.mods.ftblibrary.icon.FaceIcon";
    private static final String COLOR4I = "dev.ftb.mods.ftblibrary.icon.Color4I";

    /**
     * Entry lifecycle: NEEDS_CAPTURE until the first draw, then CAPTURED (replayed) or UNCACHEABLE
     * (drawn normally until the next cache refresh).
     */
    private static final int NEEDS_CAPTURE = 0;
    private static final int CAPTURED = 1;
    private static final int UNCACHEABLE = 2;
    /**
     * Sentinel in tex and bTex marking a position-color quad with no texture. flush() and
     * drawPending() compare against it to pick the shader.
     */
    private static final int NO_TEX = Integer.MIN_VALUE;

    /**
     * A capture that would exceed 16 quads is abandoned in captureMesh, so the per-entry arrays
     * never overflow.
     */
    private static final int MAX_QUADS_PER_ICON = 16;
    /**
     * addQuad flushes when this many quads are pending, so a single frame is drawn in several
     * batches when icons add up to more.
     */
    private static final int MAX_PENDING_QUADS = 256;
    /**
     * clearCache keeps at most this many entries for reuse. The rest are dropped.
     */
    private static final int MAX_POOL = 1024;

    private static boolean disabled;
    private static boolean inLoop;
    private static boolean loopSeen;
    private static long lastRefreshNanos;
    private static boolean currentWhitelisted;

    private static final class Entry {
        int state;
        boolean freeze;
        boolean bad;
        int quads;
        Vec3 pos;
        final int[] tex = new int[MAX_QUADS_PER_ICON]; // NO_TEX = vertex-color batch
        final float[] xyz = new float[MAX_QUADS_PER_ICON * 12];
        final float[] uv = new float[MAX_QUADS_PER_ICON * 8];
        final int[] rgba = new int[MAX_QUADS_PER_ICON * 4];

        /**
         * Only the state is cleared. The arrays keep stale data, but only the first `quads` slots
         * are ever read.
         */
        void reset() { pos = null; freeze = false; state = NEEDS_CAPTURE; bad = false; quads = 0; }
    }

    /** Cache entries keyed by icon instance identity. */
    private static final IdentityHashMap<Object, Entry> CACHE = new IdentityHashMap<>();
    private static final ArrayDeque<Entry> POOL = new ArrayDeque<>();

    private static Entry captureEntry;
    private static Object captureOwner;
    /** Set while this class draws its own batches, so those draws are not treated as foreign. */
    private static boolean selfDrawing;
    private static boolean foreignLogged;

    /** Pose at capture start; captured vertices are stored multiplied by its inverse (INV). */
    private static final Matrix4f CAPTURE_POSE = new Matrix4f();
    private static final Matrix4f INV = new Matrix4f();
    private static final Vector3f TMP = new Vector3f();

    // pending quads (SoA)
    private static int pq;
    /**
     * Per pending quad: 12 floats xyz (4 vertices x 3), 8 floats uv, 4 packed colors, 4 box floats
     * and one batch index.
     */
    private static float[] pXyz = new float[MAX_PENDING_QUADS * 12];
    private static float[] pUv = new float[MAX_PENDING_QUADS * 8];
    private static int[] pCol = new int[MAX_PENDING_QUADS * 4];
    private static float[] pBox = new float[MAX_PENDING_QUADS * 4]; // minX,minY,maxX,maxY
    private static int[] pBatch = new int[MAX_PENDING_QUADS];

    // batch entries
    private static int nb;
    /**
     * Texture id per batch, in draw order. It doubles when full.
     */
    private static int[] bTex = new int[32];

    private static final float[] QXYZ = new float[12]; // transformed quad (local scratch)

    private static ByteBufferBuilder byteBuffer;
    private static ShaderInstance savedShader;
    private static final Supplier<ShaderInstance> SAVED_SHADER =
            () -> savedShader; // stable lambda — no per-flush alloc

    // ---- reflection (resolved lazily from the first matching icon) ----
    private static Class<?> entityMapIconClass;
    private static Class<?> trackedPlayerIconClass;
    private static Field entityField;
    private static Field entityIconField;
    private static Field faceIconField;
    private static Field tileSizeField;
    private static Field headField;
    private static Field hatField;
    private static Object emptyIcon;
    private static boolean emptyIconResolved;

    private static boolean enabled() {
        return !disabled && TickControllerClientConfig.ftbMinimapBatching;
    }

    /** Start of the HUD render: resets all per-frame capture state. */
    public static void hudHead() {
        inLoop = false;
        captureEntry = null;
        captureOwner = null;
        // Any enter/exit imbalance from an earlier frame is discarded here.
        leafDepth = 0;
        selfDrawing = false;
        pq = 0;
        nb = 0;
    }

    /** Start of the icon loop; refreshes the cache when the configured period has elapsed. */
    public static void beginLoop() {
        inLoop = false;
        if (!enabled()) {
            if (!CACHE.isEmpty()) {
                clearCache(); // the config was turned off
            }
            return;
        }
        // >= 60 Hz means no throttling: the cache is refreshed on every loop
        final long now = System.nanoTime();
        final int hz = TickControllerClientConfig.ftbMinimapIconHz;
        // For example, 20 Hz gives 50,000,000 ns. A value of 0 or below is clamped to 1 Hz, a
        // one-second period.
        final long period = (hz >= 60) ? 0L : 1_000_000_000L / Math.max(1, hz);
        // The subtraction form stays correct across nanoTime's arbitrary origin. With
        // lastRefreshNanos at 0, the first loop refreshes.
        if (period == 0L || now - lastRefreshNanos >= period) {
            lastRefreshNanos = now;
            clearCache();
        }
        currentWhitelisted = false;
        inLoop = true;
        loopSeen = true;
    }

    /** End of the icon loop: draws what is pending. */
    public static void endLoop() {
        if (!inLoop) {
            return;
        }
        flush();
        inLoop = false;
        captureEntry = null;
        captureOwner = null;
    }

    /**
     * End of the HUD render. If the icon loop is still open here its end was never seen,
     * so the batching is disabled for the session.
     */
    public static void hudReturn() {
        captureEntry = null;
        captureOwner = null;
        // A HUD render without an icon loop drops the cache, so stale frozen positions are not
        // reused when icons reappear.
        if (!loopSeen && !CACHE.isEmpty()) {
            clearCache();
        }
        loopSeen = false;
        if (!inLoop) {
            return;
        }
        flush();
        inLoop = false;
        captureEntry = null;
        captureOwner = null;
        // Nothing shown clears this flag, not even reset(), so it lasts for the session.
        disabled = true;
        clearCache();
        LOGGER.warn("[CTC] FTB minimap icon batching disabled: end of the icon loop not detected");
    }

    /** Before an icon's position is queried. */
    public static void beforeGetPos() {
        currentWhitelisted = false;
        captureEntry = null;
        captureOwner = null;
    }

    /** Before an icon is drawn: a non-cacheable icon must not be reordered against pending batches. */
    public static void beforeDraw() {
        // Only icons classified as cacheable in getPosHead may be drawn while batches stay
        // pending.
        if (inLoop && !currentWhitelisted) {
            flush();
        }
    }

    /**
     * Looks up or classifies the icon. Returns the frozen position to use instead of calling
     * getPos(), or null to let getPos() run.
     */
    public static Vec3 getPosHead(Object mapIcon) {
        if (!inLoop) {
            return null;
        }
        Entry e = CACHE.get(mapIcon);
        if (e == null) {
            // A pooled entry may hold data from an earlier icon, hence reset() before classifying.
            e = POOL.isEmpty() ? new Entry() : POOL.pop();
            e.reset();
            try {
                classify(mapIcon, e);
            } catch (Throwable t) { // any unexpected FTB class layout
                disabled = true;
                LOGGER.warn("[CTC] FTB minimap icon batching disabled: unexpected FTB icon layout", t);
                e.state = UNCACHEABLE;
            }
            CACHE.put(mapIcon, e);
        }
        currentWhitelisted = e.state != UNCACHEABLE;
        // The first call for a frozen entry returns null so getPos() runs and getPosReturn records
        // its result.
        return e.freeze ? e.pos : null;
    }

    /** Stores the position returned by getPos() for icons whose position is frozen. */
    public static void getPosReturn(Object mapIcon, Vec3 result) {
        if (!inLoop) {
            return;
        }
        Entry e = CACHE.get(mapIcon);
        // Only the first result is kept. Later calls get it back from getPosHead until the cache
        // is refreshed.
        if (e != null && e.freeze && e.pos == null) {
            e.pos = result;
        }
    }

    // ================= draw capture =================

    /**
     * Before an icon's draw. Returns true when the cached quads were replayed and the
     * original draw must be skipped; otherwise a capture may have been started.
     */
    public static boolean drawHead(Object mapIcon, GuiGraphics graphics) {
        if (!inLoop) {
            return false;
        }
        Entry e = CACHE.get(mapIcon);
        if (e == null || e.state == UNCACHEABLE) {
            flush(); // keep the original draw in order with the pending batches
            return false;
        }
        Matrix4f m = graphics.pose().last().pose();
        if (e.state == CAPTURED) {
            // Captured vertices are in capture-local space, so the current pose places the replay
            // wherever the icon is drawn this frame.
            emit(e, m);
            return true;
        }
        // capture only with an invertible pose
        float det = m.determinant();
        // INV must exist for captureMesh to bring vertices back into local space.
        if (det == 0f || !Float.isFinite(det)) {
            flush();
            return false;
        }
        // INV serves captureMesh. CAPTURE_POSE lets an abandoned capture be drawn where it was
        // captured.
        INV.set(m).invert();
        CAPTURE_POSE.set(m);
        e.quads = 0;
        e.bad = false;
        captureEntry = e;
        captureOwner = mapIcon;
        return false;
    }

    /** After an icon's draw: finishes a capture started in drawHead and queues its quads. */
    public static void drawReturn(Object mapIcon, GuiGraphics graphics) {
        // Identity test: only the icon that started the capture may finish it.
        if (captureOwner != mapIcon) {
            return;
        }
        captureOwner = null;
        Entry e = captureEntry;
        captureEntry = null;
        if (e == null) {
            return;
        }
        // Meshes taken by captureMesh were not drawn, so they are queued now or the icon would be
        // missing on its capture frame.
        if (e.quads > 0) {
            emit(e, graphics.pose().last().pose());
        }
        // A capture with no quads is also treated as uncacheable, since replaying it would draw
        // nothing.
        e.state = (e.bad || e.quads == 0) ? UNCACHEABLE : CAPTURED;
    }

    private static int leafDepth;

    public static void leafEnter() {
        leafDepth++;
    }

    public static void leafExit() {
        // Clamped at zero so an unmatched exit cannot make later leaf draws look nested.
        if (leafDepth > 0) {
            leafDepth--;
        }
    }

    /**
     * An immediate draw that is neither ours nor inside a captured leaf path abandons the
     * current capture; the icon is then drawn normally.
     */
    public static void onImmediateDraw() {
        // Draws issued by drawPending itself must not abandon the capture they belong to.
        if (captureEntry == null || selfDrawing) {
            return;
        }
        // Draws nested inside a leaf path are expected to reach captureMesh instead.
        if (leafDepth > 0) {
            return;
        }
        // logged once per session
        if (!foreignLogged) {
            foreignLogged = true;
            LOGGER.info("[CTC] FTB minimap icon {} draws outside the captured paths: drawn by FTB every frame (no batching for it)",
                    captureOwner == null ? "?" : captureOwner.getClass().getName());
        }
        abandonCapture();
    }

    private static void abandonCapture() {
        Entry e = captureEntry;
        if (e == null) {
            return;
        }
        captureEntry = null;
        e.bad = true;
        e.state = UNCACHEABLE;
        // Meshes already taken were not drawn. They are drawn now at the capture pose, before the
        // original draw continues, so order is kept.
        flushPreserving(e.quads > 0 ? e : null);
        e.quads = 0;
    }

    /**
     * Copies the mesh's quads into the capturing entry, in capture-local space. Returns true
     * when the mesh was taken; an unsupported mesh abandons the capture.
     */
    public static boolean captureMesh(MeshData data) {
        Entry e = captureEntry;
        if (e == null || !inLoop) {
            return false;
        }
        MeshData.DrawState state = data.drawState();
        VertexFormat format = state.format();
        int vc = state.vertexCount();
        boolean textured = format == DefaultVertexFormat.POSITION_TEX_COLOR;
        // Only whole quads in POSITION_COLOR or POSITION_TEX_COLOR are captured. Anything else
        // drops the whole icon to normal drawing.
        if (state.mode() != VertexFormat.Mode.QUADS || vc % 4 != 0
                || (!textured && format != DefaultVertexFormat.POSITION_COLOR)
                || e.quads + vc / 4 > MAX_QUADS_PER_ICON) {
            abandonCapture();
            return false;
        }
        int stride = format.getVertexSize();
        int oPos = format.getOffset(VertexFormatElement.POSITION);
        int oUv = textured ? format.getOffset(VertexFormatElement.UV0) : -1;
        int oCol = format.getOffset(VertexFormatElement.COLOR);
        ByteBuffer buf = data.vertexBuffer().order(ByteOrder.nativeOrder());
        // The texture is read from slot 0 at mesh time, so each quad records the texture bound for
        // its own draw.
        int tex = textured ? RenderSystem.getShaderTexture(0) : NO_TEX;
        for (int v = 0; v < vc; v++) {
            int off = v * stride;
            // Example with e.quads = 2: vertex 5 lands in quad 3, slot k = 13.
            int q = e.quads + (v >> 2);
            int k = q * 4 + (v & 3);
            TMP.set(buf.getFloat(off + oPos), buf.getFloat(off + oPos + 4),
                    buf.getFloat(off + oPos + 8));
            INV.transformPosition(TMP);
            e.xyz[k * 3] = TMP.x;
            e.xyz[k * 3 + 1] = TMP.y;
            e.xyz[k * 3 + 2] = TMP.z;
            e.uv[k * 2] = textured ? buf.getFloat(off + oUv) : 0f;
            e.uv[k * 2 + 1] = textured ? buf.getFloat(off + oUv + 4) : 0f;
            // mesh color bytes packed in order, first byte highest
            e.rgba[k] = (buf.get(off + oCol) & 0xFF) << 24
                    | (buf.get(off + oCol + 1) & 0xFF) << 16
                    | (buf.get(off + oCol + 2) & 0xFF) << 8
                    | (buf.get(off + oCol + 3) & 0xFF);
            // The texture is written once per quad, at its first vertex.
            if ((v & 3) == 0) {
                e.tex[q] = tex;
            }
        }
        e.quads += vc / 4;
        return true;
    }

    // ================= eligibility =================

    private static void classify(Object icon, Entry e) throws ReflectiveOperationException {
        Class<?> cls = icon.getClass();
        // Fields are resolved from the first instance. Later icons are matched by Class identity,
        // so a same-named class from another loader counts as uncacheable.
        if (entityMapIconClass == null && cls.getName().equals(ENTITY_MAP_ICON)) {
            entityField = accessible(cls.getDeclaredField("entity"));
            entityIconField = accessible(cls.getDeclaredField("icon"));
            entityMapIconClass = cls;
        } else if (trackedPlayerIconClass == null && cls.getName().equals(TRACKED_PLAYER_ICON)) {
            faceIconField = accessible(cls.getDeclaredField("faceIcon"));
            trackedPlayerIconClass = cls;
        }
        if (cls == entityMapIconClass) {
            // Player positions change every frame, so they always go through getPos().
            e.freeze = !(entityField.get(icon) instanceof Player); // player positions are never frozen
            e.state = plainIcon(entityIconField.get(icon)) ? NEEDS_CAPTURE : UNCACHEABLE;
        } else if (cls == trackedPlayerIconClass) {
            e.freeze = false;
            e.state = plainIcon(faceIconField.get(icon)) ? NEEDS_CAPTURE : UNCACHEABLE;
        } else {
            e.state = UNCACHEABLE;
        }
    }

    /** Plain icon = one of the known icon classes whose drawing can be captured. */
    private static boolean plainIcon(Object icon) throws ReflectiveOperationException {
        if (icon == null) {
            return false;
        }
        Class<?> cls = icon.getClass();
        String name = cls.getName();
        if (name.equals(IMAGE_ICON)) {
            return plainImage(icon);
        }
        if (name.equals(ENTITY_IMAGE_ICON)) {
            return true;
        }
        if (name.equals(FACE_ICON)) {
            if (headField == null) {
                // Resolved once from the first FaceIcon seen and reused for all of them.
                headField = accessible(cls.getField("head"));
                hatField = accessible(cls.getField("hat"));
            }
            return faceLayer(headField.get(icon)) && faceLayer(hatField.get(icon));
        }
        return false;
    }

    private static boolean plainImage(Object img) throws ReflectiveOperationException {
        if (tileSizeField == null) {
            tileSizeField = accessible(img.getClass().getField("tileSize"));
        }
        // A tileSize of 0 or below means an untiled image.
        return tileSizeField.getDouble(img) <= 0.0D; // tiled images are not cached
    }

    /** FaceIcon layer: a plain ImageIcon, or the singleton Color4I.EMPTY_ICON. */
    private static boolean faceLayer(Object layer) throws ReflectiveOperationException {
        if (layer == null) {
            return false;
        }
        if (layer.getClass().getName().equals(IMAGE_ICON)) {
            return plainImage(layer);
        }
        if (!emptyIconResolved) {
            // Set before the lookup, so the lookup is attempted only once even if it throws.
            emptyIconResolved = true;
            Class<?> color4i = Class.forName(COLOR4I, false, layer.getClass().getClassLoader());
            emptyIcon = accessible(color4i.getDeclaredField("EMPTY_ICON")).get(null);
        }
        // Compared by identity against the singleton. A null EMPTY_ICON matches nothing.
        return layer == emptyIcon && emptyIcon != null;
    }

    private static Field accessible(Field field) {
        field.setAccessible(true);
        return field;
    }

    // ================= cache / pending =================

    public static void reset() {
        captureEntry = null;
        captureOwner = null;
        leafDepth = 0;
        selfDrawing = false;
        inLoop = false;
        loopSeen = false;
        pq = 0;
        nb = 0;
        clearCache();
    }

    private static void clearCache() {
        for (Entry e : CACHE.values()) {
            if (POOL.size() < MAX_POOL) {
                POOL.push(e);
            }
        }
        CACHE.clear();
    }

    /** Transforms the entry's quads by the given pose and queues them. */
    private static void emit(Entry e, Matrix4f m) {
        for (int q = 0; q < e.quads; q++) {
            // The screen-space XY box feeds the overlap test in addQuad.
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            for (int v = 0; v < 4; v++) {
                int k = (q * 4 + v) * 3;
                m.transformPosition(e.xyz[k], e.xyz[k + 1], e.xyz[k + 2], TMP);
                QXYZ[v * 3] = TMP.x;
                QXYZ[v * 3 + 1] = TMP.y;
                QXYZ[v * 3 + 2] = TMP.z;
                minX = Math.min(minX, TMP.x);
                maxX = Math.max(maxX, TMP.x);
                minY = Math.min(minY, TMP.y);
                maxY = Math.max(maxY, TMP.y);
            }
            addQuad(e.tex[q], e, q, minX, minY, maxX, maxY);
        }
    }

    private static void addQuad(int tex, Entry e, int q, float minX, float minY, float maxX, float maxY) {
        // Flushing here keeps pending quads within MAX_PENDING_QUADS.
        if (pq >= MAX_PENDING_QUADS) {
            flush();
        }
        int target = -1;
        // Searching from the newest batch first makes joining the last batch the common case,
        // which needs no overlap check.
        for (int b = nb - 1; b >= 0; b--) {
            if (bTex[b] == tex) {
                target = b;
                break;
            }
        }
        if (target >= 0 && target < nb - 1) {
            // joining an earlier batch would draw this quad before quads of later batches;
            // if it overlaps any of them, a new batch is opened instead
            for (int i = 0; i < pq; i++) {
                if (pBatch[i] > target) {
                    int o = i * 4;
                    // The test is strict, so boxes that only touch do not count. For example,
                    // [0,8] and [8,16] on X do not overlap.
                    if (minX < pBox[o + 2] && pBox[o] < maxX && minY < pBox[o + 3] && pBox[o + 1] < maxY) {
                        target = -1;
                        break;
                    }
                }
            }
        }
        if (target < 0) {
            if (nb == bTex.length) {
                bTex = Arrays.copyOf(bTex, nb * 2);
            }
            bTex[nb] = tex;
            target = nb++;
        }
        if (pq == pBatch.length) {
            int n = pq * 2;
            pXyz = Arrays.copyOf(pXyz, n * 12);
            pUv = Arrays.copyOf(pUv, n * 8);
            pCol = Arrays.copyOf(pCol, n * 4);
            pBox = Arrays.copyOf(pBox, n * 4);
            pBatch = Arrays.copyOf(pBatch, n);
        }
        System.arraycopy(QXYZ, 0, pXyz, pq * 12, 12);
        System.arraycopy(e.uv, q * 8, pUv, pq * 8, 8);
        System.arraycopy(e.rgba, q * 4, pCol, pq * 4, 4);
        int o = pq * 4;
        pBox[o] = minX;
        pBox[o + 1] = minY;
        pBox[o + 2] = maxX;
        pBox[o + 3] = maxY;
        pBatch[pq] = target;
        pq++;
    }

    /**
     * Draws the pending batches. Afterwards the shader matches the last drawn quad's kind and
     * the last used texture is bound.
     */
    public static void flush() {
        if (pq == 0) {
            nb = 0;
            return;
        }
        // After the flush, shader and texture match what drawing the last quad unbatched would
        // have left.
        boolean endsColor = bTex[pBatch[pq - 1]] == NO_TEX;
        int endTex = NO_TEX;
        for (int i = pq - 1; i >= 0; i--) {
            int t = bTex[pBatch[i]];
            if (t != NO_TEX) {
                endTex = t;
                break;
            }
        }
        // drawPending empties pq and nb before drawing.
        drawPending();
        if (endTex != NO_TEX) {
            RenderSystem.setShaderTexture(0, endTex);
        }
        if (endsColor) {
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
        } else {
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        }
    }

    /**
     * Draws the pending batches plus an optional abandoned entry (at its capture pose), restoring
     * shader, texture, shader color and, when color batches were drawn, the blend state.
     */
    private static void flushPreserving(Entry extra) {
        if (pq == 0 && extra == null) {
            nb = 0;
            return;
        }
        // Called while an icon's own draw is in progress. That draw then continues with the state
        // it had set.
        savedShader = RenderSystem.getShader();
        int savedTex = RenderSystem.getShaderTexture(0);
        float[] sc = RenderSystem.getShaderColor();
        float cr = sc[0];
        float cg = sc[1];
        float cb = sc[2];
        float ca = sc[3];
        // color batches change the blend state
        boolean hadColor = extraHasColor(extra);
        for (int b = 0; !hadColor && b < nb; b++) {
            hadColor = bTex[b] == NO_TEX;
        }
        boolean blend = false;
        int srcRgb = 0;
        int dstRgb = 0;
        int srcA = 0;
        int dstA = 0;
        if (hadColor) {
            blend = GL11.glIsEnabled(GL11.GL_BLEND);
            srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
            dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
            srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
            dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        }
        try {
            if (extra != null) {
                // The extra quads are queued after those already pending and drawn last, matching
                // the original draw order.
                emit(extra, CAPTURE_POSE);
            }
            drawPending();
        } finally {
            RenderSystem.setShader(SAVED_SHADER);
            // Cleared so the static does not keep the shader referenced after the restore.
            savedShader = null;
            RenderSystem.setShaderTexture(0, savedTex);
            RenderSystem.setShaderColor(cr, cg, cb, ca);
            if (hadColor) {
                RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcA, dstA);
                if (blend) {
                    RenderSystem.enableBlend();
                } else {
                    RenderSystem.disableBlend();
                }
            }
        }
    }

    private static boolean extraHasColor(Entry extra) {
        if (extra == null) {
            return false;
        }
        for (int q = 0; q < extra.quads; q++) {
            if (extra.tex[q] == NO_TEX) {
                return true;
            }
        }
        return false;
    }

    /** Uploads and draws each pending batch in order, one mesh per batch. */
    private static void drawPending() {
        final int quads = pq;
        final int batches = nb;
        pq = 0;
        nb = 0; // cleared first so a reentrant flush sees nothing pending
        if (byteBuffer == null) {
            byteBuffer = new ByteBufferBuilder(16384);
        }
        selfDrawing = true;
        try {
            // White shader color means vertex colors are used as captured.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            for (int b = 0; b < batches; b++) {
                boolean colorBatch = bTex[b] == NO_TEX;
                BufferBuilder bb;
                if (colorBatch) {
                    RenderSystem.setShader(GameRenderer::getPositionColorShader);
                    RenderSystem.enableBlend();
                    // Standard alpha blending for RGB. The result's alpha is written from the
                    // source.
                    RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
                    bb = new BufferBuilder(byteBuffer, VertexFormat.Mode.QUADS,
                            DefaultVertexFormat.POSITION_COLOR);
                } else {
                    RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
                    RenderSystem.setShaderTexture(0, bTex[b]);
                    bb = new BufferBuilder(byteBuffer, VertexFormat.Mode.QUADS,
                            DefaultVertexFormat.POSITION_TEX_COLOR);
                }
                // Every batch rescans all pending quads: at most 256 per pass, in queue order
                // within the batch.
                for (int i = 0; i < quads; i++) {
                    if (pBatch[i] != b) {
                        continue;
                    }
                    for (int v = 0; v < 4; v++) {
                        int k = i * 4 + v;
                        int col = pCol[k];
                        VertexConsumer c = bb.addVertex(pXyz[k * 3], pXyz[k * 3 + 1], pXyz[k * 3 + 2]);
                        if (!colorBatch) {
                            c.setUv(pUv[k * 2], pUv[k * 2 + 1]);
                        }
                        // Unpacks in the same byte order captureMesh packed, so 0x11223344 yields
                        // 0x11, 0x22, 0x33, 0x44.
                        c.setColor(col >>> 24, (col >>> 16) & 0xFF, (col >>> 8) & 0xFF, col & 0xFF);
                    }
                }
                MeshData mesh = bb.build();
                if (mesh != null) {
                    // Closing the mesh after drawing releases its space in byteBuffer for the next
                    // batch.
                    try (MeshData m = mesh) {
                        BufferUploader.drawWithShader(mesh);
                    }
                }
            }
        } finally {
            selfDrawing = false;
        }
    }
}
