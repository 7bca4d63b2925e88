package com.example.createtickcontroller.client;

import com.example.createtickcontroller.client.flw.FlwSable;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ContraptionRenderFixes {
    private ContraptionRenderFixes() {}

    public static boolean enabled() {
        return TickControllerClientConfig.contraptionRenderFixes;
    }

    // =====================================================================
    // MovementBehaviour instance cache
    // =====================================================================

    /** Sentinel returned by {@link #cachedBehaviour} when nothing is cached. */
    public static final Object MISS = new Object();
    /**
     * Stored in place of a null behaviour so that a cached "no behaviour" differs from an unfilled
     * null slot. cachedBehaviour maps it back to null.
     */
    private static final Object NULL_BEHAVIOUR = new Object();

    /** Per-slot-position cache of the behaviour instance derived from each {@code BlockState}. */
    private static final class ActorCache {
        /**
         * Slots are matched by visit order: the i-th actor read after beginActors uses index i. A
         * hit also needs the identical state object in that slot. storeBehaviour grows both arrays
         * together.
         */
        Object[] states = new Object[16];
        Object[] values = new Object[16];
        int cursor;
        int epoch;
    }

    /** One cache per contraption, weakly keyed so collected contraptions release their cache. */
    private static final Map<Contraption, ActorCache> ACTOR_CACHES = new WeakHashMap<>();

    /** The cache being filled/read for the contraption currently inside {@link #beginActors}/{@link #endActors}. */
    private static ActorCache currentActors;
    /**
     * Bumped on every {@link TagsUpdatedEvent}, invalidating all cached behaviour instances.
     */
    private static volatile int registryEpoch;
    /**
     * Set before registering, so a failed registration is never retried.
     */
    private static boolean listenerRegistered;

    /** Whether {@code type} overrides {@link MovementBehaviour#renderInContraption} (cached per class). */
    private static final ClassValue<Boolean> RENDERS_IN_CONTRAPTION = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                // getMethod returns the most-derived public declaration. Its declaring class
                // differs from MovementBehaviour only when some class in the hierarchy overrides
                // the method.
                Method m = type.getMethod("renderInContraption", MovementContext.class, VirtualRenderWorld.class,
                        ContraptionMatrices.class, MultiBufferSource.class);
                return m.getDeclaringClass() != MovementBehaviour.class;
            } catch (Throwable t) {
                // If the lookup fails, the behaviour is kept as if it renders rather than dropped.
                return Boolean.TRUE;
            }
        }
    };

    private static void ensureListener() {
        if (listenerRegistered) return;
        listenerRegistered = true;
        try {
            // Only ever incremented. Caches compare epochs for inequality, so int wraparound still
            // invalidates them.
            NeoForge.EVENT_BUS.addListener(TagsUpdatedEvent.class, e -> registryEpoch++);
        } catch (Throwable ignored) {}
    }

    /**
     * Opens (or reuses) the actor-behaviour cache for {@code contraption}. The per-slot read
     * cursor restarts at 0. Pair with {@link #endActors}.
     */
    public static void beginActors(Contraption contraption) {
        if (!enabled() || contraption == null) { currentActors = null; return; }
        ensureListener();
        ActorCache cache = ACTOR_CACHES.get(contraption);
        // Read once so the comparison and the stored epoch use the same value even if the listener
        // bumps it in between.
        int epoch = registryEpoch;
        if (cache == null) {
            cache = new ActorCache();
            cache.epoch = epoch;
            ACTOR_CACHES.put(contraption, cache);
        } else if (cache.epoch != epoch) {
            // The registry changed since this cache was filled: its cached (possibly null)
            // behaviours may now be wrong. Discard everything and re-derive.
            Arrays.fill(cache.states, null);
            Arrays.fill(cache.values, null);
            cache.epoch = epoch;
        }
        // Reset on every begin so reads walk the actors from slot 0 in the same order as when the
        // cache was filled.
        cache.cursor = 0;
        currentActors = cache;
    }

    /**
     * Also closes the distance frame, so one contraption's snapshot is never used for the next.
     */
    public static void endActors() { currentActors = null; frameContraption = null; frameLight = null; frameActive = false; }

    /** {@code true} while an actor cache is open. */
    public static boolean actorsActive() { return currentActors != null; }

    /**
     * Cached behaviour for the actor at the current slot, or {@link #MISS} when uncached. A hit
     * yields either a {@code MovementBehaviour} instance or {@code null} (no behaviour) without
     * re-running the registry lookup.
     */
    public static Object cachedBehaviour(Object state) {
        ActorCache cache = currentActors;
        if (cache == null) return MISS;
        int i = cache.cursor;
        // Identity compare. A different state at this slot is a miss, and the cursor does not
        // advance until storeBehaviour overwrites the slot.
        if (i < cache.states.length && cache.states[i] == state) {
            cache.cursor = i + 1;
            Object v = cache.values[i];
            return v == NULL_BEHAVIOUR ? null : v;
        }
        return MISS;
    }

    /** Stores the behaviour derived for the actor at the current slot and advances the cursor. */
    public static void storeBehaviour(Object state, Object behaviour) {
        ActorCache cache = currentActors;
        if (cache == null) return;
        int i = cache.cursor;
        if (i >= cache.states.length) {
            // Doubles on overflow. For example, writing index 16 into length-16 arrays grows them
            // to 32.
            int n = Math.max(i + 1, cache.states.length * 2);
            cache.states = Arrays.copyOf(cache.states, n);
            cache.values = Arrays.copyOf(cache.values, n);
        }
        cache.states[i] = state;
        cache.values[i] = behaviour == null ? NULL_BEHAVIOUR : behaviour;
        cache.cursor = i + 1;
    }

    /**
     * Applies the retention rule to a resolved {@code MovementBehaviour}: a behaviour that does
     * NOT override {@code renderInContraption} is dropped ({@code null}); one that does is
     * returned unchanged.
     */
    public static Object filterActor(Object behaviour) {
        if (behaviour == null) return null;
        // Keeps only behaviours whose class overrides renderInContraption. The answer is computed
        // once per class.
        return RENDERS_IN_CONTRAPTION.get(behaviour.getClass()) ? behaviour : null;
    }

    // =====================================================================
    // Saw blade replacement
    // =====================================================================

    /** Contexts whose blade is currently owned by a {@link ContraptionSawActorVisual}. */
    private static final Set<MovementContext> CLAIMED_SAW_BLADES = ConcurrentHashMap.newKeySet();

    /**
     * Set once {@link #markSawSkipLive} has been called; never cleared. Gates the owned blades
     * in {@link ContraptionSawActorVisual}.
     */
    private static volatile boolean sawSkipLive;

    /** First call flips {@link #sawSkipLive} true; later calls skip the volatile write. */
    public static void markSawSkipLive() {
        if (!sawSkipLive) sawSkipLive = true;
    }

    public static boolean sawSkipLive() { return sawSkipLive; }

    public static void claimSawBlade(MovementContext context) { CLAIMED_SAW_BLADES.add(context); }

    public static void unclaimSawBlade(MovementContext context) { CLAIMED_SAW_BLADES.remove(context); }

    /** Whether our visual owns the blade for this context; always {@code false} while disabled. */
    public static boolean isSawBladeClaimed(MovementContext context) {
        // While disabled this is false even if claims remain. The isEmpty check skips the hash
        // lookup when nothing is claimed.
        return context != null && enabled() && !CLAIMED_SAW_BLADES.isEmpty()
                && CLAIMED_SAW_BLADES.contains(context);
    }

    // =====================================================================
    // Per-frame distance-culling context. Snapshot the render camera + contraption
    // once per frame so the per-block and controls-actor decisions are cheap.
    // =====================================================================
    private static final double SABLE_MARGIN = 4.0;
    private static Contraption frameContraption;
    private static Matrix4f frameLight;       // contraption-local → world transform
    private static boolean frameActive;
    // Set when the contraption sits in a Sable sub-level: distances are then measured via the
    // projected anchor distance rather than directly against the camera.
    private static boolean frameSable;
    private static double camX, camY, camZ;
    private static double sableAnchorDist;
    private static double frameScale = 1.0;
    private static double anchorX, anchorY, anchorZ;
    private static final Vector3f SCRATCH_POS = new Vector3f();
    private static final BitSet SCRATCH_BITS = new BitSet();

    /**
     * Snapshots the render camera + contraption pose for this frame. No-op when the feature is
     * disabled, no culling is active, the contraption isn't in the current level or the camera
     * isn't initialized — the frame stays inactive and everything renders as before.
     */
    public static void beginDistanceFrame(AbstractContraptionEntity entity, Matrix4f light) {
        frameActive = false;
        frameSable = false;
        // Contraption and transform are stored even when the frame stays inactive. They are only
        // consulted once frameActive is set.
        frameContraption = entity == null ? null : entity.getContraption();
        frameLight = light;
        if (!enabled() || entity == null || light == null) return;
        if (!TickControllerClientConfig.beRenderCullingActive
                && !TickControllerClientConfig.otherBeRenderCullingActive
                && !TickControllerClientConfig.sableRenderCullingActive) return;
        Minecraft mc = Minecraft.getInstance();
        if (entity.level() != mc.level) return;
        Camera camera = mc.gameRenderer.getMainCamera();
        if (camera == null || !camera.isInitialized()) return;
        Vec3 cam = camera.getPosition();
        camX = cam.x; camY = cam.y; camZ = cam.z;
        if (SableClientCompat.present()) {
            Level level = mc.level;
            BlockPos anchor = entity.blockPosition();
            if (level != null && SableClientCompat.isInSubLevel(level, anchor, level.getGameTime())) {
                double dSq = SableClientCompat.projectedDistSq(level, anchor, camX, camY, camZ);
                // A negative squared distance leaves the frame inactive, so nothing is culled.
                if (dSq < 0) return;
                double scale = FlwSable.maxScale(level, anchor);
                // Written as !(scale > 0) so that NaN is rejected too.
                if (!(scale > 0)) return;
                frameScale = scale;
                frameSable = true;
                sableAnchorDist = Math.sqrt(dSq);
                // Anchor block centre, matching the +0.5 block centres produced in distSq.
                anchorX = anchor.getX() + 0.5; anchorY = anchor.getY() + 0.5; anchorZ = anchor.getZ() + 0.5;
            }
        }
        frameActive = true;
    }

    /** Squared camera distance of a contraption-local block; for Sable contraptions a lower bound
     *  derived from the anchor distance minus the scaled offset from the anchor and a margin. */
    private static double distSq(BlockPos local) {
        // Writes into the shared SCRATCH_POS, so the result is only valid until the next call.
        Vector3f p = frameLight.transformPosition(local.getX() + 0.5f, local.getY() + 0.5f, local.getZ() + 0.5f, SCRATCH_POS);
        if (frameSable) {
            double dx0 = p.x - anchorX, dy0 = p.y - anchorY, dz0 = p.z - anchorZ;
            // Lower bound, so culling errs toward rendering. Example: anchor distance 100, scale
            // 2, block 3 from the anchor gives 100 - 6 - 4*2 = 86, returned as 7396.
            double lower = sableAnchorDist - frameScale * Math.sqrt(dx0 * dx0 + dy0 * dy0 + dz0 * dz0)
                    - SABLE_MARGIN * Math.max(1.0, frameScale);
            // A negative bound clamps to 0, so blocks that may be near the camera are always
            // within the limit.
            return lower <= 0 ? 0 : lower * lower;
        }
        double dx = p.x - camX, dy = p.y - camY, dz = p.z - camZ;
        return dx * dx + dy * dy + dz * dz;
    }

    private static boolean exempt(Class<?> beClass) {
        if (frameSable) {
            return CullingExclusions.isExemptAboard(beClass);
        }
        // Create's own contraption block entities are never exempt.
        if (beClass.getName().startsWith("com.simibubi.create.content.contraptions")) {
            return false;
        }
        return CullingExclusions.isExcluded(beClass);
    }

    /**
     * Clears the render bits of block entities beyond their configured distance. Returns
     * {@code should} itself when nothing is culled, otherwise a shared scratch copy.
     */
    public static BitSet filterBlockEntities(List<BlockEntity> blockEntities, BitSet should) {
        if (!frameActive || should == null || blockEntities == null) return should;
        BitSet out = null;
        int size = blockEntities.size();
        // Stops at the list size. Set bits past the end of the list are left as they are.
        for (int i = should.nextSetBit(0); i >= 0 && i < size; i = should.nextSetBit(i + 1)) {
            BlockEntity be = blockEntities.get(i);
            if (be == null) continue;
            boolean active;
            double limitSq;
            if (be instanceof SmartBlockEntity) {
                active = frameSable ? TickControllerClientConfig.sableRenderCullingActive
                        : TickControllerClientConfig.beRenderCullingActive;
                limitSq = frameSable ? TickControllerClientConfig.sableRenderDistanceSq
                        : TickControllerClientConfig.beRenderDistanceSq;
            } else {
                active = TickControllerClientConfig.otherBeRenderCullingActive;
                limitSq = TickControllerClientConfig.otherBeRenderDistanceSq;
            }
            // Written as !(<=) so that a NaN distance counts as beyond the limit. The exemption
            // lookup runs only for out-of-range entries.
            if (active && !(distSq(be.getBlockPos()) <= limitSq) && !exempt(be.getClass())) {
                if (out == null) {
                    // Copied on the first cull, so should is never modified. The scratch set is
                    // overwritten by the next call that culls, so callers must finish with it
                    // before then.
                    out = SCRATCH_BITS;
                    out.clear();
                    out.or(should);
                }
                out.clear(i);
            }
        }
        return out == null ? should : out;
    }

    /** Whether the actor at {@code context} lies beyond the culling distance for this frame. */
    public static boolean cullControlsActor(MovementContext context) {
        // Only actors of the contraption snapshotted for this frame are culled.
        if (!frameActive || context == null || context.localPos == null || context.contraption != frameContraption) {
            return false;
        }
        if (frameSable ? !TickControllerClientConfig.sableRenderCullingActive
                : !TickControllerClientConfig.beRenderCullingActive) {
            return false;
        }
        double limitSq = frameSable ? TickControllerClientConfig.sableRenderDistanceSq
                : TickControllerClientConfig.beRenderDistanceSq;
        // Here a NaN distance is not culled, unlike in filterBlockEntities.
        return distSq(context.localPos) > limitSq;
    }
}
