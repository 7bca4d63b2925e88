/*
 * Reaches the Bits'n'Bobs cogwheel chain through reflection. resolve() loads the block entity,
 * chain and path-node classes by name and adapts their methods to MethodHandles that take Object,
 * then records the outcome in a volatile state that never returns to UNRESOLVED. available()
 * triggers that resolution once. The package-level accessors invoke the handles and assume
 * available() has already returned true, since the handles are unset before that. jointPoints
 * prefers the renderer's own method, found with getDeclaredMethod and made accessible, and
 * otherwise uses the local copy.
 */
package com.example.createtickcontroller.client.flw;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Reflection bridge to the Bits'n'Bobs cogwheel chain. The classes and methods are
 * resolved once; if any of them is missing the bridge reports itself unavailable and
 * the chains stay on the CPU.
 */
public final class CogChainBnb {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String MOD_ID = "bits_n_bobs";
    /** The only supported bnb release: the internals the bridge reflects on are version-specific. */
    public static final String SUPPORTED_VERSION = "0.0.44";

    public static final String BE_CLASS =
            "com.kipti.bnb.content.cogwheel_chain.block.CogwheelChainBlockEntity";
    public static final String RENDERER_CLASS =
            "com.kipti.bnb.content.cogwheel_chain.block.CogwheelChainBlockEntityRenderer";

    private static final String CHAIN_CLASS =
            "com.kipti.bnb.content.cogwheel_chain.graph.CogwheelChain";
    private static final String NODE_CLASS =
            "com.kipti.bnb.content.cogwheel_chain.graph.RenderedChainPathNode";

    private static final int UNRESOLVED = 0;
    private static final int RESOLVED = 1;
    private static final int BROKEN = 2;
    private static volatile int state = UNRESOLVED;

    private static Class<?> beClass;
    private static MethodHandle isController;
    private static MethodHandle getChain;
    private static MethodHandle rotationFactor;
    private static MethodHandle nodes;
    private static MethodHandle position;
    /** bnb's static joint-point method; null when unreachable - the copy below is then used instead. */
    @Nullable
    private static Method jointPoints;

    private CogChainBnb() {
    }

    /** True if the supported bnb version is loaded. */
    public static boolean supportedVersionLoaded() {
        // The loaded version must match the string exactly; an absent mod yields false.
        return ModList.get().getModContainerById(MOD_ID)
                .map(c -> SUPPORTED_VERSION.equals(c.getModInfo().getVersion().toString()))
                .orElse(false);
    }

    /** Resolves the bridge on first call; false -> bnb chains stay on the CPU. */
    public static boolean available() {
        // The volatile state is read once. BROKEN is final, so a failed resolution is never
        // retried.
        int s = state;
        if (s == UNRESOLVED) {
            s = resolve();
        }
        return s == RESOLVED;
    }

    /** True if the bridge is available and {@code be} is a bnb cogwheel chain block entity. */
    public static boolean isChainBlockEntity(Object be) {
        // available() runs first, so beClass is already set whenever isInstance is reached.
        return available() && beClass.isInstance(be);
    }

    private static synchronized int resolve() {
        // Checked again under the lock, so threads that both saw UNRESOLVED still resolve only
        // once.
        if (state != UNRESOLVED) {
            return state;
        }
        try {
            ClassLoader cl = CogChainBnb.class.getClassLoader();
            // initialize=false loads the classes without running their static initializers.
            Class<?> be = Class.forName(BE_CLASS, false, cl);
            Class<?> chain = Class.forName(CHAIN_CLASS, false, cl);
            Class<?> node = Class.forName(NODE_CLASS, false, cl);
            // publicLookup finds only public members of public classes.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // Each asType widens the receiver, and the chain return type, to Object, so the
            // accessors below can call invokeExact with plain Object arguments. The casts at those
            // call sites must match these types exactly, or invokeExact throws
            // WrongMethodTypeException.
            isController = lookup.findVirtual(be, "isController", MethodType.methodType(boolean.class))
                    .asType(MethodType.methodType(boolean.class, Object.class));
            getChain = lookup.findVirtual(be, "getChain", MethodType.methodType(chain))
                    .asType(MethodType.methodType(Object.class, Object.class));
            rotationFactor = lookup.findVirtual(be, "getChainRotationFactor", MethodType.methodType(float.class))
                    .asType(MethodType.methodType(float.class, Object.class));
            nodes = lookup.findVirtual(chain, "getChainPathNodes", MethodType.methodType(List.class))
                    .asType(MethodType.methodType(List.class, Object.class));
            position = lookup.findVirtual(node, "getPosition", MethodType.methodType(Vec3.class))
                    .asType(MethodType.methodType(Vec3.class, Object.class));
            // Nested so that a missing joint method only disables the reflective path; the bridge
            // still resolves.
            try {
                Class<?> renderer = Class.forName(RENDERER_CLASS, false, cl);
                Method m = renderer.getDeclaredMethod("getEndPointsForChainJoint",
                        Vec3.class, Vec3.class, Vec3.class);
                m.setAccessible(true);
                jointPoints = m;
            } catch (Throwable t) {
                jointPoints = null; // the local copy is used instead
                LOGGER.info("[CTC] bnb getEndPointsForChainJoint not reachable ({}) - "
                        + "using CTC's verbatim copy", t.toString());
            }
            // beClass is assigned before the volatile state write, so a thread that reads RESOLVED
            // also sees beClass and the handles.
            beClass = be;
            state = RESOLVED;
        } catch (Throwable t) {
            LOGGER.warn("[CTC] Bits'n'Bobs cogwheel chain bridge unavailable "
                    + "- chains stay on the CPU", t);
            state = BROKEN;
        }
        return state;
    }

    static boolean isController(Object be) throws Throwable {
        // The boolean cast gives the call site the type (Object)boolean, which matches the adapted
        // handle.
        return (boolean) isController.invokeExact(be);
    }

    @Nullable
    static Object chain(Object be) throws Throwable {
        // Returns the chain typed as Object; the result may be null.
        return getChain.invokeExact(be);
    }

    static float rotationFactor(Object be) throws Throwable {
        return (float) rotationFactor.invokeExact(be);
    }

    static List<?> nodes(Object chain) throws Throwable {
        return (List<?>) nodes.invokeExact(chain);
    }

    static Vec3 position(Object node) throws Throwable {
        return (Vec3) position.invokeExact(node);
    }

    /** The four joint endpoints around {@code point}; uses bnb's method when reachable, otherwise the copy. */
    static Vec3[] jointPoints(Vec3 before, Vec3 point, Vec3 after) throws Throwable {
        // Read once into a local; a non-null value means the reflective path is used.
        Method m = jointPoints;
        if (m != null) {
            @SuppressWarnings("unchecked")
            List<Vec3> list = (List<Vec3>) m.invoke(null, before, point, after);
            return new Vec3[]{list.get(0), list.get(1), list.get(2), list.get(3)};
        }
        return jointPointsCopy(before, point, after);
    }

    /**
     * Copy of bnb's {@code CogwheelChainBlockEntityRenderer.getEndPointsForChainJoint}:
     * four points at distance 0.09375 around {@code point}, in the plane normal to the
     * averaged chain direction.
     */
    static Vec3[] jointPointsCopy(Vec3 before, Vec3 point, Vec3 after) {
        // Example: before (0,0,0), point (1,0,0) and after (2,0,0) give joinNormal (1,0,0). The
        // rotation taking +y to +x maps normal0 to (0,-1,0) and normal1 to (0,0,1). The offsets
        // a0..a3 then point along (0,-1,1), (0,-1,-1), (0,1,-1) and (0,1,1), each normalized and
        // scaled to about ±0.0663 per axis, giving four diagonal points in the plane x = 1.
        Vec3 cogwheelPointOffset = point;
        Vec3 vecToPrevious = cogwheelPointOffset.subtract(before).normalize();
        Vec3 vecToNext = after.subtract(cogwheelPointOffset).normalize();
        Vec3 joinNormal = vecToPrevious.add(vecToNext).normalize();
        Quaternionf quaternionf = new Quaternionf().rotationTo(0.0F, 1.0F, 0.0F,
                (float) joinNormal.x, (float) joinNormal.y, (float) joinNormal.z);
        Vector3d checkNorm0 = quaternionf.transform(1.0F, 0.0F, 0.0F, new Vector3d());
        Vec3 normal0 = new Vec3(checkNorm0.x, checkNorm0.y, checkNorm0.z).normalize();
        Vector3d checkNorm1 = quaternionf.transform(0.0F, 0.0F, 1.0F, new Vector3d());
        Vec3 normal1 = new Vec3(checkNorm1.x, checkNorm1.y, checkNorm1.z).normalize();
        Vec3 worker = normal0.add(normal1).normalize();
        Vec3 a0 = worker.scale(0.09375);
        worker = normal0.subtract(normal1).normalize();
        Vec3 a1 = worker.scale(0.09375);
        // -normal1 - normal0 is the negation of a0's direction, so a0 and a2 lie on opposite sides
        // of point, as do a1 and a3.
        worker = normal1.scale(-1.0).subtract(normal0).normalize();
        Vec3 a2 = worker.scale(0.09375);
        worker = normal1.subtract(normal0).normalize();
        Vec3 a3 = worker.scale(0.09375);
        return new Vec3[]{cogwheelPointOffset.add(a0), cogwheelPointOffset.add(a1),
                cogwheelPointOffset.add(a2), cogwheelPointOffset.add(a3)};
    }
}
