package com.example.createtickcontroller.client;

import com.mojang.blaze3d.systems.RenderSystem;

/**
 * Render-thread fast paths for FancyMenu's positioning ThreadLocals. On the
 * render thread the translation and rotation states are read from the
 * ThreadLocal once and then served from a static field; other threads go
 * straight to the ThreadLocal. The scale value is mirrored in a static field
 * only when the {@link #SCALE_PROPERTY} system property is {@code "ok"}, and
 * is written back to the ThreadLocal once that fast path is off.
 */
public final class FancyMenuThreadLocalFastPath {
    /**
     * Unsynchronized statics. The cached states below are written only on the render thread.
     */
    private static Thread renderThread;
    private static Object translationState;
    private static Object rotationState;

    private static Object scaleValue;
    private static boolean scaleMirrored;

    public static final String SCALE_PROPERTY = "createtickcontroller.fancymenu.scaleFastPath";
    /** 0 = undecided, 1 = allowed, -1 = not allowed. */
    private static int scaleAllowed;

    private static boolean scaleFastPath() {
        int allowed = scaleAllowed;
        if (allowed == 0) {
            scaleAllowed = allowed = "ok".equals(System.getProperty(SCALE_PROPERTY)) ? 1 : -1;
        }
        // The switch is still checked on every call, so turning it off takes effect at once.
        return allowed > 0 && FpsMiscSwitches.fancyMenuThreadLocalFastPath;
    }

    private FancyMenuThreadLocalFastPath() {
    }

    /**
     * The first thread that RenderSystem reports as the render thread is latched. Later checks are
     * a reference comparison.
     */
    private static boolean onRenderThread() {
        Thread current = Thread.currentThread();
        Thread rt = renderThread;
        if (current == rt) return true;
        if (rt == null && RenderSystem.isOnRenderThread()) {
            renderThread = current;
            return true;
        }
        return false;
    }

    public static Object getTranslation(ThreadLocal<?> threadLocal) {
        if (FpsMiscSwitches.fancyMenuThreadLocalFastPath && onRenderThread()) {
            Object state = translationState;
            // A null value is not cached and is read again next time. Once non-null, the same
            // object is returned without consulting the ThreadLocal.
            if (state == null) translationState = state = threadLocal.get();
            return state;
        }
        return threadLocal.get();
    }

    public static Object getRotation(ThreadLocal<?> threadLocal) {
        if (FpsMiscSwitches.fancyMenuThreadLocalFastPath && onRenderThread()) {
            Object state = rotationState;
            if (state == null) rotationState = state = threadLocal.get();
            return state;
        }
        return threadLocal.get();
    }

    /**
     * On the render thread with the scale fast path on, primes the mirror
     * from one real read and then serves the mirrored value.
     */
    public static Object getScale(ThreadLocal<?> threadLocal) {
        // Other threads always use their own ThreadLocal.
        if (!onRenderThread()) return threadLocal.get();
        if (scaleFastPath()) {
            if (!scaleMirrored) {
                scaleValue = threadLocal.get();
                scaleMirrored = true;
            }
            return scaleValue;
        }
        // Fast path off: write any mirrored value back before reading.
        flushScale(threadLocal);
        return threadLocal.get();
    }

    public static void setScale(ThreadLocal threadLocal, Object value) {
        if (!onRenderThread()) {
            threadLocal.set(value);
            return;
        }
        if (scaleFastPath()) {
            scaleValue = value;
            scaleMirrored = true;
            return;
        }
        // The mirror is dropped before writing through, so a stale mirror can never be flushed
        // over this value.
        scaleMirrored = false;
        scaleValue = null;
        threadLocal.set(value);
    }

    private static void flushScale(ThreadLocal threadLocal) {
        if (scaleMirrored) {
            threadLocal.set(scaleValue);
            scaleMirrored = false;
            scaleValue = null;
        }
    }
}
