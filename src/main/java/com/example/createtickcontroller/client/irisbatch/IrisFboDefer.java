/*
 * Postpones a render target's bindWrite inside nested batches, so that a following bind of the
 * framebuffer already bound can be skipped, and performs the postponed bind as soon as something
 * needs the real binding. State is shared by every call: depth counts open batches, bound holds
 * the framebuffer id believed bound (-1 when unknown), pending holds the postponed target, and
 * unsafeDepth blocks deferral inside render types that fail typeSafe. deferMainBind records a
 * deferral and tells the Iris pipeline whether the main target is now bound. onBind then drops or
 * replaces the deferral, and the barrier, shard and type hooks flush it. A timed GL self-check
 * turns the feature off for the session on a mismatch.
 */
package com.example.createtickcontroller.client.irisbatch;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IrisFboDefer {
    private static final Logger LOGGER = LoggerFactory.getLogger("CTC");

    private IrisFboDefer() {}

    public static volatile boolean enabled = true;
    /**
     * Only an explicit "false" for ctc.irisFboDefer disables the feature, and it is read once when
     * the class loads.
     */
    private static final boolean KILL =
            "false".equalsIgnoreCase(System.getProperty("ctc.irisFboDefer", "true"));

    /**
     * The self-check interval in milliseconds, floored at 1 and converted to nanoseconds; the
     * default of 250 gives 250,000,000.
     */
    private static final long VERIFY_NANOS =
            Math.max(1L, Long.getLong("ctc.irisFboDefer.verifyMs", 250L)) * 1_000_000L;

    private static volatile boolean broken;

    private static int depth;
    /**
     * -1 means the binding is unknown; deferMainBind refuses to defer until onBind has recorded a
     * real framebuffer id.
     */
    private static int bound = -1;
    public static RenderTarget pending;
    private static boolean flushing;
    private static long lastVerify;

    public static long deferred, skippedRebinds, superseded;
    public static long flushedByOp, flushedByShard, flushedByApply, flushedAtEnd, verified, mismatches;

    private static int unsafeDepth;
    private static Object lastType;
    private static boolean lastTypeSafe;
    public static long flushedByType;

    // pipeline für main target probe
    private static final MethodHandle UNWRAP, PIPELINE_MANAGER, PIPELINE_NULLABLE, SET_MAIN_BOUND;

    static {
        // Each handle stays null when the Iris class or method is absent; the handles are adapted
        // to Object signatures so the invokeExact calls below can pass plain Objects.
        MethodHandle u = null, pm = null, pn = null, smb = null;
        ClassLoader cl = IrisFboDefer.class.getClassLoader();
        try {
            Class<?> w = Class.forName("net.irisshaders.batchedentityrendering.impl.WrappableRenderType",
                    false, cl);
            u = MethodHandles.publicLookup()
                    .findVirtual(w, "unwrap", MethodType.methodType(RenderType.class))
                    .asType(MethodType.methodType(Object.class, Object.class));
        } catch (Throwable ignored) {
        }
        try {
            MethodHandles.Lookup lk = MethodHandles.publicLookup();
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris", false, cl);
            Class<?> mgr = Class.forName("net.irisshaders.iris.pipeline.PipelineManager", false, cl);
            Class<?> wrp = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPipeline",
                    false, cl);
            pm = lk.findStatic(iris, "getPipelineManager", MethodType.methodType(mgr))
                    .asType(MethodType.methodType(Object.class));
            pn = lk.findVirtual(mgr, "getPipelineNullable", MethodType.methodType(wrp))
                    .asType(MethodType.methodType(Object.class, Object.class));
            smb = lk.findVirtual(wrp, "setIsMainBound",
                            MethodType.methodType(void.class, boolean.class))
                    .asType(MethodType.methodType(void.class, Object.class, boolean.class));
        } catch (Throwable t) {
            // The three pipeline handles are cleared together, so the null check on SET_MAIN_BOUND
            // in deferMainBind covers all of them.
            pm = pn = smb = null;
        }
        UNWRAP = u;
        PIPELINE_MANAGER = pm;
        PIPELINE_NULLABLE = pn;
        SET_MAIN_BOUND = smb;
    }

    public static boolean active() {
        return enabled && !KILL && !broken;
    }

    // batch wird eröffnet, ab hier können binds deferred werden
    public static void beginBatch() {
        // Only the outermost batch flushes a leftover deferral and forgets the binding; nested
        // calls just raise depth.
        if (depth++ == 0) {
            flush(0);
            bound = -1;
        }
    }

    public static void newFrame() {
        unsafeDepth = 0;
        // Recovers from a batch left open across frames by forcing depth to 0 and performing any
        // bind still pending.
        if (depth != 0 || pending != null) {
            depth = 0;
            flush(0);
            bound = -1;
        }
    }

    public static void endBatch() {
        if (depth > 0 && --depth == 0) {
            if (pending != null) flushedAtEnd++;
            flush(0);
            bound = -1;
            unsafeDepth = 0;
        }
    }

    private static final ClassValue<Boolean> WRAPPABLE = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> c) {
            // Walks the superclasses and compares, by name, only the interfaces each class
            // declares directly; ClassValue caches the answer per class.
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                for (Class<?> i : k.getInterfaces()) {
                    if (i.getName().equals(
                            "net.irisshaders.batchedentityrendering.impl.WrappableRenderType")) {
                        return true;
                    }
                }
            }
            return false;
        }
    };

    private static final ClassValue<Boolean> SAFE_TYPE = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> c) {
            // Matches exact class names only, so a subclass of a listed type is not accepted.
            String n = c.getName();
            return n.equals("net.minecraft.client.renderer.RenderType$CompositeRenderType")
                    || n.equals("net.irisshaders.iris.layer.OuterWrappedRenderType")
                    || n.equals("net.irisshaders.iris.layer.InnerWrappedRenderType")
                    || n.equals("net.irisshaders.batchedentityrendering.impl.wrappers."
                    + "TaggingRenderTypeWrapper");
        }
    };

    private static boolean typeSafe(Object type) {
        if (type == lastType) return lastTypeSafe;
        boolean safe = true;
        Object t = type;
        // Follows the unwrap chain for at most 8 links. Each link must be a listed class, and the
        // walk stops when a link is not wrappable, when unwrap yields null or the same object, or
        // when UNWRAP is missing. E.g. an outer Iris wrapper around a CompositeRenderType passes,
        // while an unlisted class anywhere in the chain fails the type.
        for (int i = 0; i < 8 && t != null; i++) {
            if (!SAFE_TYPE.get(t.getClass()).booleanValue()) {
                safe = false;
                break;
            }
            Object inner = null;
            if (UNWRAP != null && WRAPPABLE.get(t.getClass()).booleanValue()) {
                try {
                    inner = (Object) UNWRAP.invokeExact(t);
                } catch (Throwable unwrapFailed) {
                    safe = false;
                    break;
                }
            }
            if (inner == null || inner == t) break;
            t = inner;
        }
        lastType = type;
        lastTypeSafe = safe;
        return safe;
    }

    // unsicherer render type: pending bind flushen, kein defer bis exitType
    public static boolean enterType(Object type) {
        // Outside a batch, or for a null or listed type, nothing changes and false is returned. A
        // true result means unsafeDepth was raised, and only exitType lowers it, so each true
        // needs one exitType.
        if (depth > 0 && type != null && !typeSafe(type)) {
            // The pending bind is performed before the render type runs, so the type starts with
            // the real framebuffer bound.
            if (pending != null && !flushing) {
                noteClass(type.getClass());
                flushedByType++;
                flush(0);
            }
            unsafeDepth++;
            return true;
        }
        return false;
    }

    public static void exitType() {
        if (unsafeDepth > 0) unsafeDepth--;
    }

    /**
     * Per-class flush counts, each kept in a one-element array so it can be bumped in place; they
     * are read only by describe.
     */
    private static final Map<Class<?>, long[]> SHARD_FLUSHERS = new HashMap<>();

    // query auf framebuffer binding muss den echten bind sehen
    public static void queryBarrier(int pname) {
        // Only queries of the draw or read framebuffer binding force the pending bind; other glGet
        // names pass untouched.
        if (pending != null && !flushing
                && (pname == GL30.GL_DRAW_FRAMEBUFFER_BINDING
                || pname == GL30.GL_READ_FRAMEBUFFER_BINDING)) {
            flush(1);
        }
    }

    // bindWrite des targets wird aufgeschoben, iris erfährt nur ob main gebunden ist
    public static boolean deferMainBind(RenderTarget target) {
        // Deferral needs an open batch, no unlisted type in progress, an active feature, a known
        // binding and a target; during a flush, or without the Iris handles, the caller binds for
        // real.
        if (depth <= 0 || unsafeDepth > 0 || !active() || bound < 0 || target == null) return false;
        if (flushing || SET_MAIN_BOUND == null) return false;

        try {
            // A null pipeline still defers and only skips the notification; any exception returns
            // false, so the caller performs the real bind.
            Object pipeline =
                    (Object) PIPELINE_NULLABLE.invokeExact(
                            (Object) PIPELINE_MANAGER.invokeExact());
            if (pipeline != null) {
                SET_MAIN_BOUND.invokeExact(pipeline,
                        (boolean) (target == Minecraft.getInstance().getMainRenderTarget()));
            }
        } catch (Throwable t) {
            return false;
        }
        // True tells the caller to skip its own bindWrite, because the bind now waits in pending.
        pending = target;
        deferred++;
        return true;
    }

    // fbo bind auf den gleichen framebuffer: pending bind fällt weg und der bind wird übersprungen
    // anderer fbo bind ersetzt pending (superseded), andere binds flushen
    public static boolean onBind(int target, int framebuffer) {
        // Binds made during flush's own bindWrite pass straight through; flush records bound
        // afterwards.
        if (flushing) return false;
        // Outside a batch, any pending bind is performed first and the caller's bind is not
        // tracked.
        if (depth <= 0) {
            if (pending != null) flush(1);
            return false;
        }
        if (!active()) {
            flush(1);
            bound = -1;
            return false;
        }
        // E.g. with bound 5 and a deferred target, a bind of 5 drops the deferral and returns
        // true, so the caller skips it; a bind of 7 drops it as superseded, sets bound to 7 and
        // lets the real bind run.
        if (target == GL30.GL_FRAMEBUFFER) {
            if (pending != null) {
                pending = null;
                if (framebuffer == bound) {
                    skippedRebinds++;
                    verifyBinding();
                    return true;
                }
                superseded++;
            }
            bound = framebuffer;
            return false;
        }
        // Binding only a draw or only a read target can make the two bindings differ, so the
        // pending bind is performed and bound becomes unknown.
        flush(1);
        bound = -1;
        return false;
    }

    // clear / blit etc. brauchen den echten bind
    public static void barrier() {
        if (pending != null && !flushing) flush(1);
    }

    // safe render types und shards die den framebuffer nicht berühren gehen ohne flush durch
    public static void checkShard(Object shard) {
        // A shard passes without a flush when it is a RenderType of a listed class, a shard that
        // ShardClasses classifies as non-zero, a class from the Iris layer package, or a VeilInert
        // shard whose two checks both hold; any other shard performs the pending bind.
        if (pending == null || flushing) return;
        if (shard instanceof RenderType) {
            if (SAFE_TYPE.get(shard.getClass()).booleanValue()) return;
        } else if (shard instanceof RenderStateShard s) {
            if (ShardClasses.classify(s) != 0) return;
            if (s.getClass().getName().startsWith("net.irisshaders.iris.layer.")) return;
            if (s.getClass() == VeilInert.SHARD_CLASS
                    && VeilInert.staticOk() && VeilInert.inertNow()) {
                return;
            }
        }
        noteClass(shard.getClass());
        flush(2);
    }

    private static void noteClass(Class<?> c) {
        long[] n = SHARD_FLUSHERS.get(c);
        if (n == null) {
            // At most 64 distinct classes are tracked; further new classes are not counted.
            if (SHARD_FLUSHERS.size() >= 64) return;
            SHARD_FLUSHERS.put(c, n = new long[1]);
        }
        n[0]++;
    }

    public static void applyBarrier() {
        if (pending != null && !flushing) flush(3);
    }

    private static void flush(int why) {
        final RenderTarget t = pending;
        if (t == null) return;
        // pending is cleared before binding so that barrier calls reached during bindWrite find
        // nothing to flush, and the flushing flag makes onBind let that bind through.
        pending = null;

        // Reason 0, used at batch and frame boundaries and by enterType, adds to none of these
        // counters; endBatch and enterType keep their own.
        switch (why) {
            case 1 -> flushedByOp++;
            case 2 -> flushedByShard++;
            case 3 -> flushedByApply++;
            default -> {
            }
        }
        flushing = true;
        try {
            t.bindWrite(false);
        } finally {
            flushing = false;
        }
        // Recorded only after bindWrite returns; if it throws, flushing is still reset but bound
        // keeps its old value.
        bound = t.frameBufferId;
    }

    private static void verifyBinding() {
        long now = System.nanoTime();
        // Runs at most once per VERIFY_NANOS, so with the default of 250 ms, frequent skipped
        // rebinds cost one pair of GL queries per quarter second.
        if (now - lastVerify < VERIFY_NANOS) return;
        lastVerify = now;
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        verified++;
        // The draw and read bindings must both equal bound; on a mismatch the feature is marked
        // broken for the session and GL is bound to the believed framebuffer.
        if (draw != bound || read != bound) {
            mismatches++;
            broken = true;
            LOGGER.warn("[CTC] irisFramebufferRebindSkip: self-check mismatch "
                            + "(believed {}, GL draw {} read {}): feature turned off for this session",
                    bound, draw, read);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, bound);
        }
    }

    public static String describe() {
        return "irisFramebufferRebindSkip active=" + active()
                + " (cfg=" + enabled + " kill=" + KILL + " broken=" + broken + ")"
                + " deferred=" + deferred
                + " skippedRebinds=" + skippedRebinds
                + " superseded=" + superseded
                + " flushedByOp=" + flushedByOp
                + " flushedByShard=" + flushedByShard
                + " flushedByApply=" + flushedByApply
                + " flushedByType=" + flushedByType
                + " flushedAtEnd=" + flushedAtEnd
                + " verified=" + verified
                + " mismatches=" + mismatches
                + " shardFlushers=" + topFlushers();
    }

    private static String topFlushers() {
        StringBuilder b = new StringBuilder("[");
        // Lists the 8 classes with the highest counts, highest first, as name=count entries.
        SHARD_FLUSHERS.entrySet().stream()
                .sorted((x, y) -> Long.compare(y.getValue()[0], x.getValue()[0]))
                .limit(8)
                .forEach(e -> b.append(e.getKey().getName())
                        .append('=').append(e.getValue()[0]).append("; "));
        return b.append(']').toString();
    }

    public static void resetStats() {
        // Clears only the counters; the broken flag, the self-check timer and the binding state
        // are kept.
        deferred = skippedRebinds = superseded = 0;
        flushedByOp = flushedByShard = flushedByApply = flushedByType = flushedAtEnd = 0;
        verified = mismatches = 0;
        SHARD_FLUSHERS.clear();
    }
}
