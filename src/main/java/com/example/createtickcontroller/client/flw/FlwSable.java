package com.example.createtickcontroller.client.flw;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3dc;

/** Reflective access to Sable's global helper ({@code Sable.HELPER}): sub-level
 * lookup by chunk, sub-level-aware distance, render pose, pose scale and light
 * scaling.
 *
 * <p>Nothing is resolved until first use. Resolution gives up when the Sable
 * class is absent, when reflection fails, or when the helper field is still
 * null after {@link #MAX_RETRIES} attempts; a null helper is otherwise retried.
 * Every entry point returns a neutral result when {@code level} is null or
 * Sable is absent.
 */
public final class FlwSable {
    /**
     * ABSENT is final. Once it is set, present() never calls resolve again.
     */
    private static final int UNRESOLVED = 0, RESOLVED = 1, ABSENT = -1;
    /**
     * After 200 resolve attempts that see a null HELPER, Sable is treated as absent.
     */
    private static final int MAX_RETRIES = 200;
    /**
     * Volatile, so threads that read RESOLVED without locking also see the handles written before
     * it.
     */
    private static volatile int state = UNRESOLVED;
    // Written before state -> RESOLVED.
    // retries is touched only under the resolve() monitor.
    private static int retries;
    private static Object helper;
    private static MethodHandle getContaining;     // (Object,Level,int,int)->Object
    private static MethodHandle distHandle;
    private static MethodHandle renderPose;
    private static MethodHandle inversePosition;

    private FlwSable() {}

    private static boolean present() {
        // Read once into a local, so a single volatile read decides the fast path.
        int s = state;
        if (s == RESOLVED) return true;
        if (s == ABSENT) return false;
        return resolve();
    }

    private static synchronized boolean resolve() {
        // Rechecked under the lock, because another thread may have resolved or given up
        // meanwhile.
        if (state != UNRESOLVED) return state == RESOLVED;
        try {
            Class<?> sable = Class.forName("dev.ryanhcode.sable.Sable");
            Object h = sable.getField("HELPER").get(null);
            if (h == null) {
                // Not set yet: retry later while the bound allows.
                if (++retries >= MAX_RETRIES) state = ABSENT;
                return false;
            }
            Class<?> companion = Class.forName("dev.ryanhcode.sable.ActiveSableCompanion");
            // A public lookup, so only public Sable members are reachable.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle contain = lookup.unreflect(companion.getMethod(
                    "getContaining", Level.class, int.class, int.class));
            MethodHandle dist = lookup.unreflect(companion.getMethod(
                    "distanceSquaredWithSubLevels", Level.class,
                    double.class, double.class, double.class,
                    double.class, double.class, double.class));
            // asType widens the receiver to Object, so invokeExact can pass the helper typed as
            // Object.
            getContaining = contain.asType(MethodType.methodType(
                    Object.class, Object.class, Level.class, int.class, int.class));
            distHandle = dist.asType(MethodType.methodType(
                    double.class, Object.class, Level.class,
                    double.class, double.class, double.class,
                    double.class, double.class, double.class));
            // Runs before state turns RESOLVED, so readers see these handles either set or null.
            resolveClientHandles(lookup);
            // Published through the volatile write of state on the next line.
            helper = h;
            state = RESOLVED;
            return true;
        } catch (ClassNotFoundException e) {
            // Sable isn't loaded in this process.
            state = ABSENT;
            return false;
        } catch (Throwable t) {
            state = ABSENT;
            return false;
        }
    }

    /** Optional client-side handles; each stays null if it cannot be resolved. */
    private static MethodHandle poseScale;
    private static MethodHandle scaleLight;
    private static Class<?> clientSubLevelAccess;
    private static Class<?> clientSubLevel;

    private static void resolveClientHandles(MethodHandles.Lookup lookup) {
        try {
            Class<?> access = Class.forName("dev.ryanhcode.sable.companion.ClientSubLevelAccess");
            Class<?> pose = Class.forName("dev.ryanhcode.sable.companion.math.Pose3dc");
            MethodHandle rp = lookup.unreflect(access.getMethod("renderPose"))
                    .asType(MethodType.methodType(Object.class, Object.class));
            MethodHandle inv = lookup.unreflect(pose.getMethod("transformPositionInverse", Vec3.class))
                    .asType(MethodType.methodType(Vec3.class, Object.class, Vec3.class));
            // These three are assigned only after both handles resolve. On failure
            // clientSubLevelAccess stays null along with them.
            clientSubLevelAccess = access;
            renderPose = rp;
            inversePosition = inv;
        } catch (Throwable ignored) { renderPose = null; inversePosition = null; }
        try {
            // Resolved separately, so pose scaling works even if the block above failed.
            Class<?> pose = Class.forName("dev.ryanhcode.sable.companion.math.Pose3dc");
            poseScale = lookup.unreflect(pose.getMethod("scale"))
                    .asType(MethodType.methodType(Object.class, Object.class));
        } catch (Throwable ignored) { poseScale = null; }
        try {
            Class<?> csl = Class.forName("dev.ryanhcode.sable.sublevel.ClientSubLevel");
            scaleLight = lookup.unreflect(csl.getMethod("scaleLightColor", int.class))
                    .asType(MethodType.methodType(int.class, Object.class, int.class));
            clientSubLevel = csl;
        } catch (Throwable ignored) { scaleLight = null; }
    }

    private static Object subLevelAt(Level level, BlockPos pos) {
        if (level == null || !present()) return null;
        try {
            // The shift turns block coordinates into chunk coordinates. For example, x = -1 gives
            // chunk -1 and x = 33 gives chunk 2.
            return getContaining.invokeExact(helper, level, pos.getX() >> 4, pos.getZ() >> 4);
        } catch (Throwable t) {
            // Any failure counts as not being in a sub-level.
            return null;
        }
    }

    /** Whether the chunk of {@code pos} belongs to a Sable sub-level. */
    public static boolean isInSubLevel(Level level, BlockPos pos) {
        return subLevelAt(level, pos) != null;
    }

    /** Sub-level-aware squared distance; plain squared distance without Sable
     * or on failure. */
    public static double distSq(Level level, double ax, double ay, double az,
                                double bx, double by, double bz) {
        if (present()) {
            try {
                // The double cast is required, because invokeExact needs the call-site type to
                // match the handle exactly.
                return (double) distHandle.invokeExact(helper, level, ax, ay, az, bx, by, bz);
            } catch (Throwable ignored) { /* fall back below */ }
        }
        // For example, (0,0,0) to (3,4,0) gives 25.
        double dx = ax - bx, dy = ay - by, dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** {@code camera} transformed by the inverse render pose of the sub-level
     * containing {@code pos}; the raw camera when there is none or it cannot
     * be read. */
    public static Vec3 shipLocalCamera(Level level, BlockPos pos, Vec3 camera) {
        Object subLevel = subLevelAt(level, pos);
        // Copied into locals, so the null checks and the calls use the same handles.
        MethodHandle rp = renderPose;
        MethodHandle inv = inversePosition;
        // rp and inv are checked before clientSubLevelAccess, which is null whenever they are.
        if (subLevel == null || rp == null || inv == null || !clientSubLevelAccess.isInstance(subLevel)) return camera;
        try {
            // Read the pose and invert it under the sub-level's monitor.
            synchronized (subLevel) {
                Object pose = rp.invokeExact(subLevel);
                if (pose == null) return camera;
                Vec3 local = (Vec3) inv.invokeExact(pose, camera);
                return local != null ? local : camera;
            }
        } catch (Throwable t) {
            return camera;
        }
    }

    /** The largest absolute axis scale of the containing sub-level's render
     * pose; NaN when unknown, non-positive or not finite. */
    public static double maxScale(Level level, BlockPos pos) {
        Object subLevel = subLevelAt(level, pos);
        MethodHandle rp = renderPose;
        MethodHandle sc = poseScale;
        if (subLevel == null || rp == null || sc == null || !clientSubLevelAccess.isInstance(subLevel)) return Double.NaN;
        try {
            synchronized (subLevel) {
                Object pose = rp.invokeExact(subLevel);
                if (pose == null) return Double.NaN;
                Object scale = sc.invokeExact(pose);
                if (scale instanceof Vector3dc s) {
                    // For example, a scale of (-2, 0.5, 1) gives 2.
                    double max = Math.max(Math.abs(s.x()), Math.max(Math.abs(s.y()), Math.abs(s.z())));
                    // Zero, NaN and infinite maxima all return NaN. A NaN component makes max NaN,
                    // which fails the > 0 test.
                    return (max > 0 && Double.isFinite(max)) ? max : Double.NaN;
                }
            }
        } catch (Throwable ignored) { /* NaN below */ }
        return Double.NaN;
    }

    /** Vanilla's packed light for {@code pos}, scaled by the containing
     * sub-level's {@code scaleLightColor} when {@code inSubLevel}; unscaled
     * when that is unavailable or fails. */
    public static int packedLight(Level level, BlockPos pos, boolean inSubLevel) {
        // Computed first, so every fallback returns the unscaled value.
        int light = LevelRenderer.getLightColor(level, pos);
        if (!inSubLevel) return light;
        Object subLevel = subLevelAt(level, pos);
        MethodHandle scale = scaleLight;
        // scale is checked before clientSubLevel, which is null whenever scaleLight is.
        if (subLevel == null || scale == null || !clientSubLevel.isInstance(subLevel)) return light;
        try {
            return (int) scale.invokeExact(subLevel, light);
        } catch (Throwable t) {
            return light;
        }
    }
}
