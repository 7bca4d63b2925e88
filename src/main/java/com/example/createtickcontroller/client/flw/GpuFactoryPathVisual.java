/*
 * Poses factory gauge connection paths and slot bulbs as Flywheel instances, in two halves that
 * each switch between GPU and CPU on their own and report every switch to the block entity through
 * GpuPathHolder. tick() and beginFrame() decide when to evaluate. evaluate() checks config, camera
 * range, shading readiness and the skip hooks, then hands off to evaluatePaths and evaluateBulbs,
 * which hash their inputs and rebuild only when the hash differs from the posed key. Between
 * rebuilds, beginFrame animates glow-dependent path groups and bulbs, re-posing only what changed.
 * Every entry point is synchronized on the visual. The scan lists are filled by computeKey and
 * read back by rebuildPaths within one evaluation.
 */
package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.client.FastPathSwitches;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.logging.LogUtils;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.AllSpriteShifts;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlock;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelConnection;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelPosition;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelSupportBehaviour;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.TickableVisual;
import dev.engine_room.flywheel.api.visualization.BlockEntityVisualizer;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;
import dev.engine_room.flywheel.lib.visual.SimpleTickableVisual;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.createmod.catnip.theme.Color;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Flywheel visual for the factory gauge's connection paths and the bulbs
 * under its slots. Each half falls back to the CPU renderer whenever it
 * can't be posed on the GPU.
 */
public final class GpuFactoryPathVisual extends AbstractBlockEntityVisual<FactoryPanelBlockEntity>
        implements SimpleTickableVisual, SimpleDynamicVisual {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The skip hook whose ready(pos, camera, inSubLevel) answer gates the path half in evaluate().
     * Its string is the label given to the hook.
     */
    public static final FlwCpuSkipHook HOOK = new FlwCpuSkipHook(
            "FactoryPanelRenderer.renderPath (factory gauge connections)");

    /**
     * Sentinel for "no key posed". Keys are nudged off it, so it never matches a computed key.
     */
    private static final long NONE = Long.MIN_VALUE;
    /**
     * Packed light with block and sky light both at maximum.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    //connection mode bits
    private static final int MODE_DISPLAY = 1;
    private static final int MODE_REDSTONE = 2;
    /**
     * Set when the linked support behaviour is not an output. The arrow then moves to the last
     * segment, and each step advances after posing instead of before.
     */
    private static final int MODE_REVERSED = 4;

    /**
     * Volatile, so a value written by register() is seen by isInstalled() on any thread.
     */
    private static volatile boolean installed;

    /**
     * The block entity itself, cast once. Every switch of either half between GPU and CPU is
     * reported to it.
     */
    private final GpuPathHolder holder;
    /**
     * Null when the block entity does not implement FlwGpuFiltersHolder.
     */
    private final FlwGpuFiltersHolder dataHolder;
    /**
     * Sub-level visuals measure distance through FlwSable, skip the shading checks and never use
     * CPU-shaded models.
     */
    private final boolean inSubLevel;

    // --- life-cycle state ---
    private boolean dirty = true;
    /**
     * The data version read by the last evaluate(). tick() and beginFrame() compare against it to
     * spot changed data.
     */
    private int evaluatedDataVersion;
    /**
     * Ticks since the path key was last computed, counted only while nothing else forces a key.
     */
    private int ticksSinceKey;
    /**
     * Refreshed from the block state by every evaluate() that reads it, and used both by the poses
     * and by the CPU-shaded model lookups.
     */
    private float xRot;
    private float yRot;
    /**
     * Facing + slot pose shared by the segments of the group being posed:
     * set by its first segment and copied into the rest.
     */
    private final Matrix4f posePrefix = new Matrix4f();

    // --- path half ---
    private boolean pathsOnGpu;
    /**
     * Key of the paths currently posed. evaluatePaths skips the rebuild while a fresh key equals
     * it.
     */
    private long posedKey = NONE;
    /**
     * One group per gathered connection, in scan order, so group k belongs to connection k.
     */
    private final List<Group> groups = new ArrayList<>();
    /**
     * Number of valid groups. After a rebuild the list is trimmed to exactly this size.
     */
    private int groupCount;
    /**
     * Flat list of posed segments. Each group owns the contiguous range given by its segStart and
     * segCount.
     */
    private final List<Seg> segs = new ArrayList<>();
    private int segCount;
    //connections gathered by computeKey, read back by rebuildPaths
    private final List<FactoryPanelBehaviour> sBehaviour = new ArrayList<>();
    private final List<FactoryPanelConnection> sConnection = new ArrayList<>();
    private final List<List<Direction>> sPath = new ArrayList<>();
    /**
     * Mode bits per connection, built from MODE_DISPLAY, MODE_REDSTONE and MODE_REVERSED.
     */
    private final List<Integer> sMode = new ArrayList<>();
    /**
     * Number of entries in each of the four scan lists, which always grow together.
     */
    private int sCount;

    // --- bulb half ---
    private boolean bulbsOnGpu;
    /**
     * Key of the posed bulbs, and NONE while the bulb half is on the CPU.
     */
    private long bulbKey = NONE;
    /**
     * One bulb per slot ordinal. Ordinals of 4 or more make the bulb half fall back.
     */
    private final Bulb[] bulbs = new Bulb[4];
    /**
     * Shading version recorded by the last evaluate(). It is always 0 inside a sub-level.
     */
    private int posedShading;

    public GpuFactoryPathVisual(VisualizationContext ctx, FactoryPanelBlockEntity be, float partialTick) {
        super(ctx, be, partialTick);
        // The cast holds because the visualizer builds this visual only for block entities that
        // are GpuPathHolders.
        this.holder = (GpuPathHolder) be;
        // Without a data holder the version stays 0, which makes every tick recompute the path
        // key.
        this.dataHolder = be instanceof FlwGpuFiltersHolder h ? h : null;
        // Fixed at construction, and it decides shading and distance handling for this visual's
        // lifetime.
        this.inSubLevel = FlwSable.isInSubLevel(level, pos);
        // Each slot has a Bulb from the start. Its instances stay null until rebuildBulbs shows
        // that slot.
        for (int i = 0; i < bulbs.length; i++) {
            bulbs[i] = new Bulb();
        }
    }

    /* ---------- enablement / registration ---------- */

    /** Path half enabled? */
    public static boolean enabled() {
        // Both config switches must be on for the path half.
        return TickControllerClientConfig.flywheelItems
                && TickControllerClientConfig.flywheelFactoryPaths;
    }

    /** Bulb half enabled? Follows the parts visual's switch. */
    public static boolean bulbsEnabled() {
        return GpuPartsVisual.enabled();
    }

    public static boolean isInstalled() {
        return installed;
    }

    public static boolean register() {
        // Checks what Flywheel already holds for the factory panel type before changing anything.
        BlockEntityType<FactoryPanelBlockEntity> type = AllBlockEntityTypes.FACTORY_PANEL.get();
        BlockEntityVisualizer<? super FactoryPanelBlockEntity> current = VisualizerRegistry.getVisualizer(type);
        // Already installed by an earlier call, so this counts as success.
        if (current instanceof Visualizer) {
            installed = true;
            return true;
        }
        // Another mod's visualizer is left in place, and gauge paths stay on the CPU.
        if (current != null) {
            LOGGER.info("[CTC] factory_panel already has a Flywheel visualizer ({}) - gauge paths stay on the CPU",
                    current.getClass().getName());
            return false;
        }
        // No visualizer was registered yet, so this one takes the type.
        VisualizerRegistry.setVisualizer(type, new Visualizer());
        installed = true;
        return true;
    }

    /** Attaches this visual to factory panels; the block entity renderer keeps running. */
    private static final class Visualizer implements BlockEntityVisualizer<FactoryPanelBlockEntity> {

        @Override
        public BlockEntityVisual<? super FactoryPanelBlockEntity> createVisual(VisualizationContext ctx,
                                                                               FactoryPanelBlockEntity be, float partialTick) {
            // The GpuPathHolder test also guards the cast in the constructor.
            if (GpuPartsVisual.canAttach(be) && be instanceof GpuPathHolder) {
                return new GpuFactoryPathVisual(ctx, be, partialTick);
            }
            // Panels that can't take this visual still get a visual that draws nothing.
            return new FilterAttachingVisualizer.NoopVisual();
        }

        @Override
        public boolean skipVanillaRender(FactoryPanelBlockEntity be) {
            // Returns false so the block entity renderer still runs alongside this visual.
            return false;
        }
    }

    /* ---------- tick ---------- */

    @Override
    public synchronized void tick(TickableVisual.Context ctx) {
        // A deleted visual ignores late ticks.
        if (deleted) {
            return;
        }
        // 0 when there is no data holder.
        int dataVersion = dataHolder != null ? dataHolder.createTickController$dataVersion() : 0;
        // The checks short-circuit, so ticksSinceKey only counts ticks where nothing else already
        // forced a key. Without a data version (0), every tick recomputes the key. evaluatePaths
        // resets the counter, so the key is recomputed at least every 20 such ticks.
        boolean pathKeyDue = !pathsOnGpu || dirty
                || dataVersion == 0 || dataVersion != evaluatedDataVersion
                || !inSubLevel && GpuCpuShading.version() != posedShading
                || ++ticksSinceKey >= 20;
        // Bulbs are re-keyed on every evaluate(). Only the path key is throttled by pathKeyDue.
        evaluate(pathKeyDue);
    }

    /* ---------- frame ---------- */

    @Override
    public synchronized void beginFrame(DynamicVisual.Context ctx) {
        if (deleted) {
            return;
        }
        //a disabled half goes straight back to the CPU
        if (!enabled()) {
            // Falling back deletes the path instances and tells the holder, so the CPU draws the
            // paths again.
            fallBackPaths();
        }
        if (!bulbsEnabled()) {
            fallBackBulbs();
        }
        // Staleness seen at frame time forces a key even when the tick did not. Bend mode is only
        // checked while paths are posed, because groups only hold connections then.
        boolean stale = dirty
                || dataHolder != null && dataHolder.createTickController$dataVersion() != evaluatedDataVersion
                || pathsOnGpu && bendModeChanged()
                || (pathsOnGpu || bulbsOnGpu) && !inSubLevel
                && GpuCpuShading.version() != posedShading;
        // A stale state forces a full path key, and the same evaluate() re-keys the bulbs.
        if (stale) {
            evaluate(true);
        }
        float partialTick = ctx.partialTick();
        //a failed animation hands that half back to the CPU
        if (pathsOnGpu) {
            try {
                // Only glow-dependent groups are touched. The rest keep the pose from their last
                // rebuild.
                animatePaths(partialTick);
            } catch (RuntimeException ignored) {
                // Any exception drops the whole path half to the CPU. A later evaluate() may put
                // it back.
                fallBackPaths();
            }
        }
        if (bulbsOnGpu) {
            try {
                // Re-poses only the slots whose glow value moved since their last pose.
                animateBulbs(partialTick);
            } catch (RuntimeException ignored) {
                fallBackBulbs();
            }
        }
        // Runs only with the debug switch on, while at least one half is posed, and at most once a
        // second across all visuals.
        if (TickControllerClientConfig.flywheelGpuDebug
                && (pathsOnGpu || bulbsOnGpu) && GpuFactoryPathSelfCheck.due()) {
            try {
                GpuFactoryPathSelfCheck.report(pos, selfCheck(partialTick));
            } catch (RuntimeException e) {
                // The exception's text is reported as a mismatch line, so it shows in the
                // warnings.
                GpuFactoryPathSelfCheck.report(pos, List.of("self-check failed: " + e));
            }
        }
    }

    /**
     * Re-derives this frame's paths the CPU renderer's way and diffs what is
     * posed against them. Empty = nothing to say. Also flags coplanar
     * segments of this gauge block that are drawn differently.
     */
    private List<String> selfCheck(float pt) {
        // An exception thrown anywhere in here is caught in beginFrame() and reported as a line.
        List<String> out = new ArrayList<>();
        BlockState blockState = blockEntity.getBlockState();
        if (pathsOnGpu) {
            // Index of the next group to compare. It counts every connection, posed or not.
            int k = 0;
            //coplanar footprints drawn so far: x, z, y, look
            List<float[]> drawn = new ArrayList<>();
            // Walks panels and connections in the same order as computeKey, targetedBy then
            // targetedByLinks, so the k-th connection lines up with the k-th group.
            for (FactoryPanelBehaviour behaviour : blockEntity.panels.values()) {
                // Inactive panels add no connections in computeKey either, so skipping them keeps
                // k aligned with the groups.
                if (!behaviour.isActive()) {
                    continue;
                }
                // Same order gather() saw: targetedBy first, then targetedByLinks.
                List<FactoryPanelConnection> connections = new ArrayList<>(behaviour.targetedBy.values());
                connections.addAll(behaviour.targetedByLinks.values());
                for (FactoryPanelConnection connection : connections) {
                    String where = behaviour.slot + " <- " + connection.from.pos().toShortString() + " "
                            + connection.from.slot();
                    // More connections than groups. Each extra connection is reported on its own
                    // line.
                    if (k >= groupCount) {
                        out.add(where + ": connection not posed");
                        k++;
                        continue;
                    }
                    Group group = groups.get(k++);
                    //the CPU renderer's colour / yOffset, re-derived mode by mode
                    List<Direction> path = connection.getPath(behaviour.getWorld(), blockState,
                            behaviour.getPanelPosition());
                    // Read at this frame's partial tick, the same value animatePaths posed with.
                    float glow = behaviour.bulb.getValue(pt);
                    // The mode comes from the live support behaviour rather than the gathered
                    // bits, so a link that changed since the last key shows up as a mismatch.
                    FactoryPanelSupportBehaviour sbe = FactoryPanelBehaviour.linkAt(behaviour.getWorld(), connection);
                    boolean displayLinkMode = sbe != null && sbe.blockEntity instanceof DisplayLinkBlockEntity;
                    boolean redstoneLinkMode = sbe != null && sbe.blockEntity instanceof RedstoneLinkBlockEntity;
                    boolean pathReversed = sbe != null && !sbe.isOutput();
                    float yOffset = 0;
                    boolean success = connection.success;
                    boolean dots = false;
                    int color;
                    // The colour and offset rules below copy applyPath branch by branch.
                    if (displayLinkMode) {
                        color = 0x3C9852;
                        dots = true;
                    } else if (redstoneLinkMode) {
                        color = pathReversed
                                ? behaviour.count == 0 ? 0x888898
                                : behaviour.satisfied ? 0xEF0000 : 0x580101
                                : behaviour.redstonePowered ? 0xEF0000 : 0x580101;
                        yOffset = 0.5f;
                    } else {
                        color = behaviour.getIngredientStatusColor();
                        yOffset = 1;
                        yOffset += behaviour.promisedSatisfied ? 1 : behaviour.satisfied ? 0 : 2;
                        if (!behaviour.redstonePowered && !behaviour.waitingForNetwork && glow > 0
                                && !behaviour.satisfied) {
                            float p = 1 - ((1 - glow) * (1 - glow));
                            color = Color.mixColors(color, success ? 0xEAF2EC : 0xE5654B, p);
                            if (!behaviour.satisfied && !behaviour.promisedSatisfied) {
                                yOffset += (success ? 1 : 2) * p;
                            }
                        }
                    }
                    // Same rule rebuildPaths uses for its shifted flag.
                    boolean shift = !displayLinkMode && !redstoneLinkMode
                            && !behaviour.isMissingAddress() && !behaviour.waitingForNetwork
                            && !behaviour.satisfied && !behaviour.redstonePowered;
                    // Only the RGB bits are compared.
                    if ((group.posedColor & 0xFFFFFF) != (color & 0xFFFFFF)) {
                        out.add(where + ": colour " + Integer.toHexString(group.posedColor & 0xFFFFFF)
                                + " posed, " + Integer.toHexString(color & 0xFFFFFF) + " expected");
                    }
                    // Compared as exact floats. Both sides run the same arithmetic on the same
                    // glow.
                    if (group.posedYOffset != yOffset) {
                        out.add(where + ": yOffset " + group.posedYOffset + " posed, " + yOffset + " expected");
                    }
                    // A segment-count mismatch skips the per-segment checks, because indices would
                    // not line up.
                    if (group.segCount != path.size()) {
                        out.add(where + ": " + group.segCount + " segments posed, " + path.size() + " expected");
                        continue;
                    }
                    // Positions are rebuilt exactly as rebuildPaths builds them.
                    float currentX = 0;
                    float currentZ = 0;
                    // Replays the rebuildPaths walk, so segment i is compared with the values it
                    // cached.
                    for (int i = 0; i < path.size(); i++) {
                        Direction direction = path.get(i);
                        if (!pathReversed) {
                            currentX += direction.getStepX() * 0.5;
                            currentZ += direction.getStepZ() * 0.5;
                        }
                        boolean isArrowSegment = pathReversed ? (i == path.size() - 1) : (i == 0);
                        PartialModel partial = (dots ? AllPartialModels.FACTORY_PANEL_DOTTED
                                : isArrowSegment ? AllPartialModels.FACTORY_PANEL_ARROWS
                                : AllPartialModels.FACTORY_PANEL_LINES).get(pathReversed ? direction : direction.getOpposite());
                        // Group k's segments start at segStart, and the size check above keeps
                        // segStart + i inside the group.
                        Seg seg = segs.get(group.segStart + i);
                        if (seg.partial != partial) {
                            out.add(where + ": segment " + i + " partial " + seg.partial + " posed, "
                                    + partial + " expected");
                        }
                        if (seg.shifted != shift) {
                            out.add(where + ": segment " + i + " shiftUV " + seg.shifted + " posed, "
                                    + shift + " expected");
                        }
                        // get2DDataValue is 1 for WEST and 3 for EAST, so those give 1, while
                        // SOUTH (0) and NORTH (2) give 0.
                        int dirOdd = direction.get2DDataValue() % 2;
                        if (seg.currentX != currentX || seg.currentZ != currentZ || seg.dirOdd != dirOdd) {
                            out.add(where + ": segment " + i + " position (" + seg.currentX + ", "
                                    + seg.currentZ + ", " + seg.dirOdd + ") posed, (" + currentX
                                    + ", " + currentZ + ", " + dirOdd + ") expected");
                        }
                        //the coplanar-tie check, on the absolute draw position
                        float x = (float) (behaviour.slot.xOffset * 0.5 + 0.25) + currentX;
                        float z = (float) (behaviour.slot.yOffset * 0.5 + 0.25) + currentZ;
                        // Same height formula as the pose in applyPath.
                        float y = (yOffset + dirOdd * 0.125f) / 512;
                        // Two footprints look different when their colour or their shift flag
                        // differs.
                        int look = (color & 0xFFFFFF) * 31 + (shift ? 1 : 0);
                        for (float[] other : drawn) {
                            // Only ties whose look differs are reported. Footprints with an equal
                            // look are ignored.
                            if (other[0] == x && other[1] == z && other[2] == y && (int) other[3] != look) {
                                out.add("tie: " + where + " segment " + i + " is coplanar with another"
                                        + " connection of this gauge block drawn differently"
                                        + " (the later draw wins, CPU included)");
                                break;
                            }
                        }
                        // Every footprint is recorded, so later segments and connections of this
                        // block are checked against it.
                        drawn.add(new float[]{x, z, y, look});
                        if (pathReversed) {
                            currentX += direction.getStepX() * 0.5;
                            currentZ += direction.getStepZ() * 0.5;
                        }
                    }
                }
            }
            // More groups posed than connections found.
            if (k != groupCount) {
                out.add(groupCount + " connections posed, " + k + " expected");
            }
        }
        if (bulbsOnGpu) {
            // Marks the slots the CPU would draw, for the reverse check after the loop.
            boolean[] seen = new boolean[bulbs.length];
            for (FactoryPanelBehaviour behaviour : blockEntity.panels.values()) {
                // Same test as bulbShown, so only bulbs the CPU draws are compared.
                if (!behaviour.isActive() || behaviour.getAmount() <= 0) {
                    continue;
                }
                int index = behaviour.slot.ordinal();
                seen[index] = true;
                Bulb bulb = bulbs[index];
                String where = "bulb " + behaviour.slot;
                // Drawn by the CPU but not posed, so the remaining checks for this slot are
                // skipped.
                if (!bulb.shown) {
                    out.add(where + ": not posed");
                    continue;
                }
                // Uses this frame's partial tick, as animateBulbs does.
                float glow = behaviour.bulb.getValue(pt);
                PartialModel partial = behaviour.redstonePowered || behaviour.isMissingAddress()
                        ? AllPartialModels.FACTORY_PANEL_RED_LIGHT
                        : AllPartialModels.FACTORY_PANEL_LIGHT;
                if (bulb.partial != partial) {
                    out.add(where + ": partial " + bulb.partial + " posed, " + partial + " expected");
                }
                // The thresholds mirror applyBulb: world light up to 0.125, glow hidden below it.
                if (bulb.worldLit != !(glow > 0.125f)) {
                    out.add(where + ": world light " + bulb.worldLit + " posed, glow " + glow);
                }
                if (bulb.glowHidden != (glow < 0.125f)) {
                    out.add(where + ": glow pass hidden " + bulb.glowHidden + " posed, glow " + glow);
                }
                if (glow < 0.125f) {
                    continue;
                }
                float g = Mth.clamp((float) (1 - (2 * Math.pow(glow - 0.75f, 2))), -1, 1);
                // Same glow colour formula as applyBulb.
                int color = (int) (200 * g);
                if (bulb.glowColor != color) {
                    out.add(where + ": glow colour " + bulb.glowColor + " posed, " + color + " expected");
                }
            }
            //a posed bulb the CPU would not draw
            for (int i = 0; i < bulbs.length; i++) {
                // Catches slots whose bulb stayed posed after the CPU stopped drawing it.
                if (!seen[i] && bulbs[i].shown) {
                    out.add("bulb #" + i + ": posed but not drawn by the CPU");
                }
            }
        }
        // An empty list means every compared value matched.
        return out;
    }

    @Override
    public synchronized void update(float partialTick) {
        // Only flags staleness. The next tick or frame re-evaluates.
        dirty = true;
    }

    /**
     * Relights everything that takes world light: every posed segment, and each bulb whose main
     * pass is world-lit.
     */
    public synchronized void updateLight(float partialTick) {
        if (deleted) {
            return;
        }
        // Path segments always use world light.
        for (int i = 0; i < segCount; i++) {
            // After a path fallback segCount is 0, so no segment is relit.
            TransformedInstance instance = segs.get(i).instance;
            if (instance != null) {
                relight(instance);
            }
        }
        for (Bulb bulb : bulbs) {
            // Full-bright bulbs keep FULL_BRIGHT, and the glow pass is never relit.
            if (bulb.main != null && bulb.worldLit) {
                relight(bulb.main);
            }
        }
    }

    @Override
    public synchronized void collectCrumblingInstances(Consumer<Instance> consumer) {
        // Only segment and main bulb instances are offered. Glow instances never are.
        if (pathsOnGpu) {
            for (int i = 0; i < segCount; i++) {
                TransformedInstance instance = segs.get(i).instance;
                if (instance != null) {
                    consumer.accept(instance);
                }
            }
        }
        if (bulbsOnGpu) {
            for (Bulb bulb : bulbs) {
                if (bulb.main != null && bulb.shown) {
                    consumer.accept(bulb.main);
                }
            }
        }
    }

    @Override
    protected synchronized void _delete() {
        // Flags are cleared first so the holder is told both halves are back on the CPU before the
        // instances go away.
        pathsOnGpu = false;
        bulbsOnGpu = false;
        // Both halves are reported back to the CPU unconditionally, even one that was already
        // there.
        holder.createTickController$setGpuPaths(false);
        holder.createTickController$setGpuBulbs(false);
        // Deletes every segment instance and clears both lists.
        deletePathInstances();
        for (Bulb bulb : bulbs) {
            bulb.delete();
        }
    }

    /* ---------- evaluation ---------- */

    private void evaluate(boolean pathKeyDue) {
        // Cleared up front, so an evaluation that falls back still counts as done.
        dirty = false;
        // Recorded before any early return, so the same version does not force another key.
        if (dataHolder != null) {
            evaluatedDataVersion = dataHolder.createTickController$dataVersion();
        }
        // Config is read once per evaluation, so both halves decide on the same values.
        boolean wantPaths = enabled();
        boolean wantBulbs = bulbsEnabled();
        // Both halves disabled: release everything, and skip the camera and state work.
        if (!wantPaths && !wantBulbs) {
            fallBackPaths();
            fallBackBulbs();
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        // A null position counts as in range, switches the detail check off, and is passed to the
        // path hook.
        Vec3 cameraPos = camera.isInitialized() ? camera.getPosition() : null;
        // An uninitialised camera counts as in range, and the hook then gets a null camera
        // position.
        boolean inRange = cameraPos == null || FlwItemVisuals.inRenderRange(level, pos, cameraPos,
                inSubLevel, 64, blockEntity.getClass());
        // Outside a sub-level, posing waits until CPU shading exists. Inside one, shading is never
        // used and counts as version 0.
        boolean shadingReady = inSubLevel || GpuCpuShading.current() != null;
        BlockState state;
        // If the block state can't be read, both halves go back to the CPU.
        try {
            state = blockEntity.getBlockState();
        } catch (RuntimeException e) {
            fallBackPaths();
            fallBackBulbs();
            return;
        }
        // The quarter turn is added to the block's x rotation. The same xRot and yRot feed both
        // the pose and the CPU-shaded models.
        xRot = FactoryPanelBlock.getXRot(state) + Mth.HALF_PI;
        yRot = FactoryPanelBlock.getYRot(state);
        // Sub-levels always record 0, matching the !inSubLevel guards in tick() and beginFrame().
        int shading = inSubLevel ? 0 : GpuCpuShading.version();
        // Every condition must hold for the paths to go on or stay on the GPU. Any failure drops
        // them to the CPU.
        if (wantPaths && inRange && shadingReady
                && HOOK.ready(pos, cameraPos, inSubLevel)) {
            // In range but not due: the posed paths stay as they are until the key is recomputed.
            if (pathKeyDue) {
                // The bulbs are evaluated below whatever happens here.
                evaluatePaths(state, shading);
            }
        } else {
            fallBackPaths();
        }
        // Bulbs also need the detail-distance check and their own skip hook to pass.
        if (wantBulbs && inRange && shadingReady && !detailHidden(cameraPos)
                && GpuCpuSkipHook.FACTORY_BULB.ready(pos, inSubLevel)) {
            // Runs on every evaluate(), because the bulb hash has no throttle.
            evaluateBulbs(state, shading);
        } else {
            fallBackBulbs();
        }
        // Recorded even when a half fell back, so the shading check in tick and beginFrame
        // compares against the last evaluation.
        posedShading = shading;
    }

    /** Beyond the configured detail distance, unless scoping in first person. */
    private boolean detailHidden(Vec3 camera) {
        // A distance of 0 or less switches the check off, and so does a missing camera.
        int distance = TickControllerClientConfig.createDetailDistance;
        if (distance <= 0 || camera == null) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // Scoping in first person never hides detail, whatever the distance.
        if (mc.player != null && mc.player.isScoping() && mc.options.getCameraType().isFirstPerson()) {
            return false;
        }
        // Distance is measured from the block centre.
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        // Squared distances are compared, so no square root is taken. With a distance of 32, a
        // centre 40 blocks away gives 1600 > 1024 and hides detail.
        double distSq = inSubLevel
                ? FlwSable.distSq(level, camera.x, camera.y, camera.z, x, y, z)
                : (camera.x - x) * (camera.x - x) + (camera.y - y) * (camera.y - y)
                + (camera.z - z) * (camera.z - z);
        // A negative distance counts as within range, so the detail stays shown.
        return distSq >= 0 && distSq > (double) distance * distance;
    }

    /**
     * Computes the path key, then keeps and re-points the posed paths or rebuilds them, falling
     * back when anything throws.
     */
    private void evaluatePaths(BlockState state, int shading) {
        // Reset even if computeKey throws, so a failing key retries on the normal schedule.
        ticksSinceKey = 0;
        long key;
        try {
            // computeKey also fills the scan lists that the branches below read.
            key = computeKey(state, shading);
        } catch (RuntimeException e) {
            fallBackPaths();
            return;
        }
        // The key matched, so no rebuild happens. Groups are re-pointed at this scan's behaviour
        // and connection records, and bendMode is re-baselined so bendModeChanged compares against
        // the current record. This requires the same connection count, because group k maps to
        // record k.
        if (pathsOnGpu && key == posedKey && sCount == groupCount) {
            //same key: re-point the retained groups at this scan's records
            for (int i = 0; i < groupCount; i++) {
                // Re-pointed so the animation and bendModeChanged() read this scan's objects
                // rather than ones from an older scan.
                Group group = groups.get(i);
                group.behaviour = sBehaviour.get(i);
                group.connection = sConnection.get(i);
                group.bendMode = group.connection.arrowBendMode;
            }
            return;
        }
        boolean built;
        try {
            // An exception from building is treated like a refused build.
            built = rebuildPaths(state);
        } catch (RuntimeException e) {
            built = false;
        }
        if (!built) {
            fallBackPaths();
            return;
        }
        // The key is recorded only after a successful build.
        posedKey = key;
        if (!pathsOnGpu) {
            pathsOnGpu = true;
            holder.createTickController$setGpuPaths(true);
        }
    }

    /**
     * Returns the path half to the CPU. It forgets the key, tells the holder once, and frees the
     * instances.
     */
    private void fallBackPaths() {
        posedKey = NONE;
        if (pathsOnGpu) {
            pathsOnGpu = false;
            holder.createTickController$setGpuPaths(false);
        }
        // Only touches the lists when something is posed.
        if (!segs.isEmpty() || !groups.isEmpty()) {
            deletePathInstances();
        }
    }

    /**
     * Used by both fallback and deletion. Afterwards groupCount and segCount are 0 and no Seg
     * holds an instance.
     */
    private void deletePathInstances() {
        for (Seg seg : segs) {
            if (seg.instance != null) {
                seg.instance.delete();
            }
            seg.instance = null;
            seg.model = null;
        }
        segs.clear();
        segCount = 0;
        groups.clear();
        groupCount = 0;
    }

    /**
     * Hash of this frame's draw list; the rebuild walk runs only when it
     * changes. Also collects the connections {@link #rebuildPaths} walks.
     */
    private long computeKey(BlockState state, int shading) {
        // The scan lists are rebuilt from empty on every key, and rebuildPaths reads them
        // afterwards.
        sBehaviour.clear();
        sConnection.clear();
        sPath.clear();
        sMode.clear();
        sCount = 0;
        // Seed for the path key. The bulb key uses a different one.
        long h = 20973L;
        // Identity of the state object, so any other block state instance, such as a new facing,
        // gives a new key.
        h = mix(h, System.identityHashCode(state));
        // A new shading version gives a new key, so the models are picked again.
        h = mix(h, shading);
        // Panels are folded in map iteration order, which rebuildPaths and selfCheck follow too.
        for (FactoryPanelBehaviour behaviour : blockEntity.panels.values()) {
            // Null slots are skipped without touching the key.
            if (behaviour == null) {
                continue;
            }
            if (!behaviour.isActive()) {
                // An inactive slot still contributes ordinal + 1, so switching a slot on or off
                // changes the key even when it has no connections.
                h = mix(h, behaviour.slot.ordinal() + 1);
                continue;
            }
            // One bit per condition. For example, redstonePowered with a count of 0 gives 1 | 32 =
            // 33.
            int flags = (behaviour.redstonePowered ? 1 : 0)
                    | (behaviour.waitingForNetwork ? 2 : 0)
                    | (behaviour.satisfied ? 4 : 0)
                    | (behaviour.promisedSatisfied ? 8 : 0)
                    | (behaviour.isMissingAddress() ? 16 : 0)
                    | (behaviour.count == 0 ? 32 : 0);
            // Flags use 6 bits (below 64), so slot and flags never overlap. For example, slot
            // ordinal 2 with satisfied and promisedSatisfied gives 3 * 64 + 12 = 204.
            h = mix(h, (long) (behaviour.slot.ordinal() + 1) * 64 + flags);
            FactoryPanelPosition panelPosition = behaviour.getPanelPosition();
            // gather folds each connection into the hash and appends it to the scan lists.
            h = gather(h, behaviour, panelPosition, behaviour.targetedBy.values(), state);
            // Separator between the two connection lists, so a connection moving from targetedBy
            // to targetedByLinks changes the key.
            h = mix(h, 0x7F4A7C15L);
            h = gather(h, behaviour, panelPosition, behaviour.targetedByLinks.values(), state);
        }
        // The total number of gathered connections is folded in last.
        h = mix(h, sCount);
        // NONE marks "nothing posed", so a real key is nudged off it. Otherwise a posed key could
        // never match and would rebuild every time.
        return h == NONE ? h + 1 : h;
    }

    /**
     * Folds one connection collection into the hash and appends each connection, its path and its
     * mode to the scan lists in order.
     */
    private long gather(long h, FactoryPanelBehaviour behaviour, FactoryPanelPosition panelPosition,
                        Collection<FactoryPanelConnection> connections, BlockState state) {
        Level world = behaviour.getWorld();
        for (FactoryPanelConnection connection : connections) {
            // The path is computed once here, and rebuildPaths reuses it through sPath.
            List<Direction> path = connection.getPath(world, state, panelPosition);
            FactoryPanelSupportBehaviour sbe = FactoryPanelBehaviour.linkAt(world, connection);
            // Stays 0 when no support behaviour is linked, which selects the ingredient-status
            // colour rules later.
            int mode = 0;
            if (sbe != null) {
                if (sbe.blockEntity instanceof DisplayLinkBlockEntity) {
                    mode |= MODE_DISPLAY;
                }
                if (sbe.blockEntity instanceof RedstoneLinkBlockEntity) {
                    mode |= MODE_REDSTONE;
                }
                if (!sbe.isOutput()) {
                    mode |= MODE_REVERSED;
                }
            }
            // Mode (at most 7) sits above the path length, so the two stay apart while a path is
            // shorter than 1024. For example, reversed redstone mode 6 with 3 steps gives 6147.
            // Mixing the length here also tells apart paths whose packed digits only differ by
            // leading DOWN (ordinal 0) entries.
            h = mix(h, mode * 1024L + path.size());
            //pack directions in base 6, flushing every 20
            long p = 0;
            // Direction ordinals run 0 to 5, so each step is one base-6 digit. For example, EAST
            // (5) then NORTH (2) packs to 5 * 6 + 2 = 32. Flushing after 20 digits keeps p below
            // 6^20 = 3656158440062976, well inside a long.
            int n = 0;
            for (Direction d : path) {
                p = p * 6 + d.ordinal();
                if (++n == 20) {
                    h = mix(h, p);
                    p = 0;
                    n = 0;
                }
            }
            // The last partial chunk is always mixed, even when it is 0.
            h = mix(h, p);
            // The four lists are appended together, so index k names the same connection in each.
            sBehaviour.add(behaviour);
            sConnection.add(connection);
            sPath.add(path);
            sMode.add(mode);
            sCount++;
        }
        return h;
    }

    /**
     * Path segment model: the CPU-shaded baked model when available,
     * otherwise the plain or UV-shifted partial.
     */
    private Model pathModel(PartialModel partial, boolean shifted, BlockState state) {
        // Sub-level visuals never use the CPU-shaded models, and always use the plain or shifted
        // partial.
        if (!inSubLevel) {
            // A null result means no CPU-shaded model is available, and the partial models are
            // used instead.
            Model baked = GpuCpuShading.model(partial, state,
                    shifted ? AllSpriteShifts.FACTORY_PANEL_CONNECTIONS : null,
                    yRot, xRot, GpuCpuShading.CUTOUT_MIPPED_UNSHADED);
            if (baked != null) {
                return baked;
            }
        }
        return shifted ? GpuFactoryPathModels.shifted(partial) : GpuFactoryPathModels.plain(partial);
    }

    /**
     * Rebuilds the posed segments from the connections computeKey gathered;
     * returns false to hand the paths back to the CPU.
     */
    private boolean rebuildPaths(BlockState state) {
        // Next free index in segs. The segments of consecutive groups are laid out back to back.
        int segIndex = 0;
        // Groups and segments are reused by index. Whatever is left past the new counts is trimmed
        // at the end.
        groupCount = 0;
        for (int k = 0; k < sCount; k++) {
            FactoryPanelBehaviour behaviour = sBehaviour.get(k);
            FactoryPanelConnection connection = sConnection.get(k);
            List<Direction> path = sPath.get(k);
            int mode = sMode.get(k);
            boolean displayLinkMode = (mode & MODE_DISPLAY) != 0;
            boolean redstoneLinkMode = (mode & MODE_REDSTONE) != 0;
            boolean pathReversed = (mode & MODE_REVERSED) != 0;
            // Display links draw dotted segments throughout, with no arrow partial.
            boolean dots = displayLinkMode;
            // Shifted quads are used only on ingredient-mode paths of a panel that is not missing
            // its address, waiting, satisfied or powered.
            boolean shifted = !displayLinkMode && !redstoneLinkMode
                    && !behaviour.isMissingAddress() && !behaviour.waitingForNetwork
                    && !behaviour.satisfied && !behaviour.redstonePowered;

            // groupCount grows by one per connection, so group k matches scan entry k.
            Group group = groupAt(groupCount++);
            group.behaviour = behaviour;
            group.connection = connection;
            // Baseline for bendModeChanged().
            group.bendMode = connection.arrowBendMode;
            group.displayLinkMode = displayLinkMode;
            group.redstoneLinkMode = redstoneLinkMode;
            group.pathReversed = pathReversed;
            // The same conditions as applyPath's glow branch. Groups without it are posed only on
            // rebuild and never in animatePaths.
            group.glowDependent = !displayLinkMode && !redstoneLinkMode
                    && !behaviour.redstonePowered && !behaviour.waitingForNetwork && !behaviour.satisfied;
            group.segStart = segIndex;
            // Slot offsets are scaled to half a block and centred. For example, an xOffset of 1
            // gives 0.75. Bulbs use the same offset without the 0.25.
            group.slotX = behaviour.slot.xOffset * 0.5 + 0.25;
            group.slotZ = behaviour.slot.yOffset * 0.5 + 0.25;

            float currentX = 0;
            float currentZ = 0;
            // An empty path gives a group with no segments, and applyPath then poses nothing for
            // it.
            int size = path.size();
            for (int i = 0; i < size; i++) {
                Direction direction = path.get(i);
                // Forward paths advance before posing, so a segment sits at its far end. Reversed
                // paths advance after posing. Each step is half a block.
                if (!pathReversed) {
                    currentX += direction.getStepX() * 0.5;
                    currentZ += direction.getStepZ() * 0.5;
                }

                // The arrow is on the first segment going forward and on the last one when
                // reversed. The partial is picked by the opposite direction going forward.
                boolean isArrowSegment = pathReversed ? (i == size - 1) : (i == 0);
                // Each partial family is keyed by direction. A forward path looks up the opposite
                // of its step, and a reversed path looks up the step itself.
                PartialModel partial = (dots ? AllPartialModels.FACTORY_PANEL_DOTTED
                        : isArrowSegment ? AllPartialModels.FACTORY_PANEL_ARROWS
                        : AllPartialModels.FACTORY_PANEL_LINES)
                        .get(pathReversed ? direction : direction.getOpposite());
                // A missing partial for a direction hands the whole path half back to the CPU.
                if (partial == null) {
                    return false;
                }
                // Picked per segment, so a change of shading or of the shift flag swaps the model.
                Model model = pathModel(partial, shifted, state);

                // Segment indices carry on from the previous group.
                Seg seg = segAt(segIndex++);
                // The instance is replaced only when its model changed. Reused instances keep
                // their light, which updateLight maintains.
                if (seg.instance == null || seg.model != model) {
                    if (seg.instance != null) {
                        seg.instance.delete();
                    }
                    seg.model = model;
                    // A new instance gets world light straight away, since applyPath sets only
                    // transform and colour.
                    seg.instance = instancerProvider().instancer(InstanceTypes.TRANSFORMED, model).createInstance();
                    relight(seg.instance);
                }
                //pose inputs, cached per segment
                seg.currentX = currentX;
                seg.currentZ = currentZ;
                // Odd 2D directions get an extra 0.125 lift before the / 512 scaling in applyPath.
                seg.dirOdd = direction.get2DDataValue() % 2;
                seg.partial = partial;
                seg.shifted = shifted;

                if (pathReversed) {
                    currentX += direction.getStepX() * 0.5;
                    currentZ += direction.getStepZ() * 0.5;
                }
            }
            // The segments this group claimed during this walk.
            group.segCount = segIndex - group.segStart;
            // Posed once at partial tick 1. Glow-dependent groups then get NaN so the next
            // animatePaths re-poses them at the real partial tick, since NaN never equals a glow.
            applyPath(group, behaviour.bulb.getValue(1), connection.success);
            if (group.glowDependent) {
                group.posedGlow = Float.NaN;
            }
        }
        //shrink to this frame's exact draw list
        for (int i = segs.size() - 1; i >= segIndex; i--) {
            Seg seg = segs.remove(i);
            if (seg.instance != null) {
                seg.instance.delete();
            }
        }
        // segs now holds exactly segIndex entries.
        segCount = segIndex;
        // Extra groups are dropped. Their segments were already deleted above.
        while (groups.size() > groupCount) {
            groups.remove(groups.size() - 1);
        }
        return true;
    }

    /**
     * Bend mode is not hashed directly, so this catches a change between keys, and beginFrame()
     * then forces a key.
     */
    private boolean bendModeChanged() {
        for (int i = 0; i < groupCount; i++) {
            Group group = groups.get(i);
            if (group.connection.arrowBendMode != group.bendMode) {
                return true;
            }
        }
        return false;
    }

    /** Animation pass: glow-dependent paths only, once per frame. */
    private void animatePaths(float partialTick) {
        // Each glow-dependent group is checked and re-posed on its own.
        for (int i = 0; i < groupCount; i++) {
            Group group = groups.get(i);
            if (!group.glowDependent) {
                continue;
            }
            float glow = group.behaviour.bulb.getValue(partialTick);
            boolean success = group.connection.success;
            // An exact float compare, so any change of glow or success re-poses the group.
            if (glow != group.posedGlow || success != group.posedSuccess) {
                applyPath(group, glow, success);
            }
        }
    }

    //same colour / offset rules as the CPU path renderer
    private void applyPath(Group group, float glow, boolean success) {
        // Derives colour and height from the group's mode and the panel's state, stores them as
        // the memo, then poses every segment of the group.
        FactoryPanelBehaviour behaviour = group.behaviour;
        float yOffset = 0;
        int color;
        if (group.displayLinkMode) {
            color = 0x3C9852;
        } else if (group.redstoneLinkMode) {
            //on the input, we have no information about the receiving power
            color = group.pathReversed
                    ? behaviour.count == 0 ? 0x888898
                    : behaviour.satisfied ? 0xEF0000 : 0x580101
                    : behaviour.redstonePowered ? 0xEF0000 : 0x580101;
            yOffset = 0.5f;
        } else {
            color = behaviour.getIngredientStatusColor();
            // Height code before the glow: promisedSatisfied gives 2, satisfied alone gives 1, and
            // neither gives 3.
            yOffset = 1;
            yOffset += behaviour.promisedSatisfied ? 1 : behaviour.satisfied ? 0 : 2;
            if (!behaviour.redstonePowered && !behaviour.waitingForNetwork && glow > 0 && !behaviour.satisfied) {
                // p eases the glow in. A glow of 0.5 gives 1 - 0.25 = 0.75, so a successful
                // connection with neither satisfied flag mixes with p = 0.75 and lifts from 3 to
                // 3.75.
                float p = 1 - ((1 - glow) * (1 - glow));
                color = Color.mixColors(color, success ? 0xEAF2EC : 0xE5654B, p);
                if (!behaviour.satisfied && !behaviour.promisedSatisfied) {
                    yOffset += (success ? 1 : 2) * p;
                }
            }
        }
        // The memo lets animatePaths skip groups whose glow and success are unchanged.
        group.posedGlow = glow;
        group.posedSuccess = success;
        group.posedColor = color;
        group.posedYOffset = yOffset;
        // Unpacks the 0xRRGGBB colour into its channels.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Read once for the whole group.
        BlockPos visualPos = getVisualPosition();
        // With the switch off, every segment poses the full chain itself.
        boolean sharePrefix = FastPathSwitches.factoryPathPosePrefix;
        //facing + slot are the same for every segment of the group: the first
        //segment poses them, the rest copy the prefix and add their offset
        boolean prefixReady = false;
        for (int i = group.segStart, end = group.segStart + group.segCount; i < end; i++) {
            Seg seg = segs.get(i);
            // Later segments of a group start from the snapshot, so only their own offset is
            // added.
            if (prefixReady) {
                // The lift is tiny. A yOffset of 3 with dirOdd 1 gives 3.125 / 512 =
                // 0.006103515625 blocks.
                seg.instance.setTransform(posePrefix)
                        .translate(seg.currentX, (yOffset + seg.dirOdd * 0.125f) / 512, seg.currentZ);
                seg.instance.color(r, g, b, 255);
                seg.instance.setChanged();
            } else if (sharePrefix) {
                seg.instance.setIdentityTransform()
                        .translate(visualPos)
                        .rotateCentered(yRot, Direction.UP)
                        .rotateCentered(xRot, Direction.EAST)
                        .rotateCentered(Mth.PI, Direction.UP)
                        .translate(group.slotX, 0, group.slotZ);
                // Snapshot of facing plus slot, taken before this segment's own offset is added.
                // The later segments of this group start from it. prefixReady is local, so each
                // group takes a fresh snapshot.
                posePrefix.set(seg.instance.pose);
                prefixReady = true;
                seg.instance.translate(seg.currentX, (yOffset + seg.dirOdd * 0.125f) / 512, seg.currentZ);
                seg.instance.color(r, g, b, 255);
                seg.instance.setChanged();
            } else {
                // Same chain and result as the shared-prefix branch, posed in full for each
                // segment.
                seg.instance.setIdentityTransform()
                        .translate(visualPos)
                        .rotateCentered(yRot, Direction.UP)
                        .rotateCentered(xRot, Direction.EAST)
                        .rotateCentered(Mth.PI, Direction.UP)
                        .translate(group.slotX, 0, group.slotZ)
                        .translate(seg.currentX, (yOffset + seg.dirOdd * 0.125f) / 512, seg.currentZ);
                seg.instance.color(r, g, b, 255);
                seg.instance.setChanged();
            }
        }
    }

    /* ---------- bulbs ---------- */

    private static boolean bulbShown(FactoryPanelBehaviour behaviour) {
        // A null panel counts as hidden.
        return behaviour != null && behaviour.isActive() && behaviour.getAmount() > 0;
    }

    private static boolean bulbRed(FactoryPanelBehaviour behaviour) {
        // A red bulb uses the red light partial.
        return behaviour.redstonePowered || behaviour.isMissingAddress();
    }

    /**
     * Hashes the bulbs' shown and red state and rebuilds only on change. Glow is left to
     * animateBulbs.
     */
    private void evaluateBulbs(BlockState state, int shading) {
        // Same scheme as the path key, with its own seed.
        long h = 35611L;
        // Any exception while hashing hands the bulbs back to the CPU.
        try {
            h = mix(h, System.identityHashCode(state));
            h = mix(h, shading);
            for (FactoryPanelBehaviour behaviour : blockEntity.panels.values()) {
                if (behaviour == null) {
                    continue;
                }
                int ordinal = behaviour.slot.ordinal();
                // Bulbs are indexed by slot ordinal, so an ordinal past the array hands bulbs back
                // to the CPU before rebuildBulbs indexes with it.
                if (ordinal >= bulbs.length) {
                    fallBackBulbs(); //a slot count this renderer wasn't built for
                    return;
                }
                // Shown slots map to 5 through 18 and hidden ones to 100 and up, so the two never
                // collide for the four slots. For example, red ordinal 3 gives 18 and hidden
                // ordinal 3 gives 103. Glow is left out because animateBulbs handles it.
                h = mix(h, bulbShown(behaviour) ? (ordinal + 1) * 4L + (bulbRed(behaviour) ? 2 : 1) : ordinal + 100);
            }
        } catch (RuntimeException e) {
            fallBackBulbs();
            return;
        }
        // Same nudge as the path key, so NONE stays free to mean nothing posed.
        if (h == NONE) {
            h += 1;
        }
        // The same shown, red and state set means the posed bulbs stand. Glow changes are animated
        // separately.
        if (bulbsOnGpu && h == bulbKey) {
            return;
        }
        boolean built;
        try {
            // An exception is treated as a refused build.
            built = rebuildBulbs(state);
        } catch (RuntimeException e) {
            built = false;
        }
        if (!built) {
            fallBackBulbs();
            return;
        }
        // Stored only after a successful build.
        bulbKey = h;
        if (!bulbsOnGpu) {
            bulbsOnGpu = true;
            holder.createTickController$setGpuBulbs(true);
        }
    }

    /**
     * Creates or reuses each shown slot's instance pair, poses it, and frees the slots not shown.
     */
    private boolean rebuildBulbs(BlockState state) {
        // Slots not shown this time have their instances deleted below.
        boolean[] used = new boolean[bulbs.length];
        for (FactoryPanelBehaviour behaviour : blockEntity.panels.values()) {
            if (!bulbShown(behaviour)) {
                continue;
            }
            // evaluateBulbs has just checked every ordinal against the array, in the same call.
            int index = behaviour.slot.ordinal();
            used[index] = true;
            Bulb bulb = bulbs[index];
            PartialModel partial = bulbRed(behaviour)
                    ? AllPartialModels.FACTORY_PANEL_RED_LIGHT
                    : AllPartialModels.FACTORY_PANEL_LIGHT;
            Model mainModel = null;
            Model glowModel = null;
            // Sub-levels skip the CPU-shaded lookup and go straight to the plain pair.
            if (!inSubLevel) {
                mainModel = GpuCpuShading.model(partial, state, null, yRot, xRot,
                        GpuCpuShading.TRANSLUCENT_UNSHADED);
                glowModel = GpuCpuShading.model(partial, state, null, yRot, xRot,
                        GpuCpuShading.ADDITIVE_UNSHADED);
            }
            //either baked model missing: use the plain pair for both
            if (mainModel == null || glowModel == null) {
                mainModel = GpuModels.translucent(partial);
                glowModel = GpuModels.additive(partial);
            }
            // An instance is replaced only when its model changed or it has none.
            if (bulb.mainModel != mainModel || bulb.main == null) {
                if (bulb.main != null) {
                    bulb.main.delete();
                }
                bulb.mainModel = mainModel;
                bulb.main = instancerProvider().instancer(InstanceTypes.TRANSFORMED, mainModel).createInstance();
            }
            if (bulb.glowModel != glowModel || bulb.glow == null) {
                if (bulb.glow != null) {
                    bulb.glow.delete();
                }
                bulb.glowModel = glowModel;
                bulb.glow = instancerProvider().instancer(InstanceTypes.TRANSFORMED, glowModel).createInstance();
                // A fresh glow instance has not been zero-scaled.
                bulb.glowHidden = false;
            }
            // Kept so animateBulbs can read this panel's glow on every frame.
            bulb.behaviour = behaviour;
            bulb.partial = partial;
            bulb.shown = true;
            bulbTransform(bulb.main, behaviour);
            bulb.main.setChanged();
            // NaN before applyBulb makes a world-lit bulb relight its fresh instance. NaN after
            // makes the next animateBulbs re-pose at the real partial tick.
            bulb.posedGlow = Float.NaN;
            // Posed once at partial tick 1.
            applyBulb(bulb, behaviour.bulb.getValue(1));
            bulb.posedGlow = Float.NaN;
        }
        // Hidden slots lose their instances and reset, so their shown flag turns false.
        for (int i = 0; i < bulbs.length; i++) {
            if (!used[i]) {
                bulbs[i].delete();
            }
        }
        return true;
    }

    private void animateBulbs(float partialTick) {
        for (Bulb bulb : bulbs) {
            // Skips slots without a posed bulb.
            if (!bulb.shown || bulb.behaviour == null) {
                continue;
            }
            // An exact float compare. Any change re-poses, and the NaN left by a rebuild always
            // does.
            float glow = bulb.behaviour.bulb.getValue(partialTick);
            if (glow != bulb.posedGlow) {
                applyBulb(bulb, glow);
            }
        }
    }

    /**
     * Sets the main pass's light and the glow pass's visibility, colour and transform from one
     * glow value, then memos the value.
     */
    private void applyBulb(Bulb bulb, float glow) {
        // Exactly 0.125 is neither branch's extreme: the main pass goes full bright and the glow
        // pass is shown. Below 0.125 the main pass uses world light and the glow is hidden. A NaN
        // glow counts as world-lit.
        boolean worldLit = !(glow > 0.125f);
        if (worldLit) {
            // Relight only on the switch back from full bright, or on a fresh bulb. Otherwise the
            // world light already set is kept.
            if (!bulb.worldLit || Float.isNaN(bulb.posedGlow)) {
                relight(bulb.main);
            }
        } else {
            //glowing: full bright instead of world light
            bulb.main.light(FULL_BRIGHT);
        }
        // Recorded for updateLight(), which relights only world-lit bulbs.
        bulb.worldLit = worldLit;
        bulb.main.setChanged();
        // The glow is zero-scaled once, and glowHidden keeps later frames from repeating it.
        if (glow < 0.125f) {
            if (!bulb.glowHidden) {
                //hide the glow pass by zero-scaling it
                bulb.glow.setZeroTransform().setChanged();
                bulb.glowHidden = true;
            }
        } else {
            // Glow peaks at 0.75. For example, 0.75 gives 200, 1.0 gives 1 - 2 * 0.0625 = 0.875,
            // so 175, and 0.125 gives 0.21875, so 43.
            float g = (float) (1 - (2 * Math.pow(glow - 0.75f, 2)));
            g = Mth.clamp(g, -1, 1);
            int color = (int) (200 * g);
            // The transform is rewritten every time, because hiding replaced it with a zero
            // transform.
            bulbTransform(bulb.glow, bulb.behaviour);
            bulb.glow.color(color, color, color, 255);
            bulb.glowColor = color;
            // The glow is always full bright.
            bulb.glow.light(FULL_BRIGHT);
            bulb.glow.setChanged();
            bulb.glowHidden = false;
        }
        // Memo for animateBulbs. The next frame re-poses only if the glow value differs.
        bulb.posedGlow = glow;
    }

    /**
     * Same chain as the path pose, but the slot offset has no 0.25 added, so an xOffset of 1 gives
     * 0.5.
     */
    private void bulbTransform(TransformedInstance instance, FactoryPanelBehaviour behaviour) {
        instance.setIdentityTransform()
                .translate(getVisualPosition())
                .rotateCentered(yRot, Direction.UP)
                .rotateCentered(xRot, Direction.EAST)
                .rotateCentered(Mth.PI, Direction.UP)
                .translate(behaviour.slot.xOffset * 0.5, 0, behaviour.slot.yOffset * 0.5);
    }

    /**
     * Forgets the key, tells the holder once, and clears only the bulbs that hold instances.
     */
    private void fallBackBulbs() {
        bulbKey = NONE;
        if (bulbsOnGpu) {
            bulbsOnGpu = false;
            holder.createTickController$setGpuBulbs(false);
        }
        for (Bulb bulb : bulbs) {
            // Only bulbs holding instances are reset.
            if (bulb.main != null || bulb.glow != null) {
                bulb.delete();
            }
        }
    }

    /* ---------- helpers ---------- */

    private Group groupAt(int index) {
        // Grows on demand. Entries are reused across rebuilds, and their fields are overwritten by
        // the caller.
        while (groups.size() <= index) {
            groups.add(new Group());
        }
        return groups.get(index);
    }

    /**
     * Grows segs on demand, the same way groupAt grows groups.
     */
    private Seg segAt(int index) {
        while (segs.size() <= index) {
            segs.add(new Seg());
        }
        return segs.get(index);
    }

    /**
     * Folds one value into the running hash. Both keys use it.
     */
    private static long mix(long h, long v) {
        // The result depends on the order of the mixed values, so the same connections gathered in
        // another order give another key.
        h ^= v + 0x9E3779B97F4A7C15L + (h << 6) + (h >>> 2);
        return h;
    }

    /**
     * Per-connection record holding the panel and connection it was built from, its mode, its
     * slice of segs, and the memo of its last pose.
     */
    private static final class Group {
        FactoryPanelBehaviour behaviour;
        FactoryPanelConnection connection;
        boolean displayLinkMode;
        boolean redstoneLinkMode;
        boolean pathReversed;
        //true when the bulb glow can change this group's colour / offset
        boolean glowDependent;
        /**
         * Slot centre in blocks, computed once per rebuild.
         */
        double slotX;
        double slotZ;
        /**
         * The range in segs owned by this group: segStart up to segStart + segCount.
         */
        int segStart;
        int segCount;

        //the arrowBendMode the posed path was built for
        int bendMode;
        //animation memo - beginFrame re-poses only what this frame changed
        float posedGlow = Float.NaN;
        /**
         * Connection success at the last pose, compared by animatePaths.
         */
        boolean posedSuccess;
        /**
         * Colour and height at the last pose, read by the self-check.
         */
        int posedColor;
        float posedYOffset;
    }

    /**
     * One posed path segment: its instance, the model the instance was created from, and the pose
     * inputs applyPath reads.
     */
    private static final class Seg {
        PartialModel partial;
        boolean shifted;
        Model model;
        TransformedInstance instance;
        /**
         * Offset along the path from the slot centre, in blocks.
         */
        float currentX;
        float currentZ;
        /**
         * The 2D data value of the segment's direction, mod 2. It adds the extra 0.125 lift.
         */
        int dirOdd;
    }

    /**
     * Per-slot bulb holding the main and glow instances with their models, plus the last posed
     * state.
     */
    private static final class Bulb {
        FactoryPanelBehaviour behaviour;
        PartialModel partial;
        /**
         * Glow colour at the last pose, read by the self-check.
         */
        int glowColor;
        Model mainModel;
        Model glowModel;

        TransformedInstance main;
        TransformedInstance glow;
        boolean shown;
        /**
         * False while the main pass is full bright.
         */
        boolean worldLit; //main pass uses the world light
        boolean glowHidden; //glow pass zero-scaled
        /**
         * NaN until posed, so the first compare in animateBulbs always fails.
         */
        float posedGlow = Float.NaN;

        /**
         * Frees both instances and resets every field to its starting value.
         */
        void delete() {
            if (main != null) {
                main.delete();
            }
            if (glow != null) {
                glow.delete();
            }
            main = null;
            glow = null;
            mainModel = null;
            glowModel = null;
            behaviour = null;
            partial = null;
            shown = false;
            worldLit = false;
            glowHidden = false;
            posedGlow = Float.NaN;
        }
    }
}
