/*
 * Adds a GPU path for the bulk fermenter's gauges only when register succeeds. register checks the
 * mod version and the registry entry, fills the static partial, class and method handles, and
 * installs a factory that builds this visual only for instances of the reflected class. Every
 * later call reads those shared statics, so register must finish before any visual exists. On each
 * tick the base class calls key, which hashes the footprint width and the dial progress, and it
 * calls pose only when that key changes. pose places one gauge and dial pair on each horizontal
 * side and tilts each dial by the progress.
 */
package com.example.createtickcontroller.client.flw;

import com.mojang.logging.LogUtils;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.processing.recipe.ProcessingRecipe;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.Consumer;

import net.createmod.catnip.data.Iterate;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Draws the four gauges and their dials of a Create Diesel Generators bulk
 * fermenter controller on the GPU.
 *
 * <p>The block entity class, its members and the gauge partial model are
 * resolved by reflection. Registration only happens for a mod version
 * containing {@code 1.3.}; any other version logs an info line and stays on
 * the CPU.
 */
public class GpuFermenterVisual extends GpuPartsVisual<SmartBlockEntity> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String CDG = "createdieselgenerators";
    private static final ResourceLocation TYPE =
        ResourceLocation.fromNamespaceAndPath(CDG, "bulk_fermenter");
    private static final String BE_CLASS =
        "com.jesz.createdieselgenerators.content.bulk_fermenter.BulkFermenterBlockEntity";
    private static final String PARTIALS = "com.jesz.createdieselgenerators.CDGPartialModels";

    /**
     * Written only by register, then read by every fermenter visual without further checks.
     */
    private static PartialModel gaugePartial;
    private static Class<?> beClass;
    /**
     * Every handle is adapted to take Object, so invokeExact works without the block entity class
     * at compile time.
     */
    private static MethodHandle isController;
    private static MethodHandle getWidth;
    private static MethodHandle getHeight;
    private static MethodHandle processingTime;
    private static MethodHandle getRecipe;

    /**
     * Index i pairs one gauge and one dial with the i-th side in Iterate.horizontalDirections;
     * both arrays hold nulls until the first controller pose.
     */
    private final TransformedInstance[] gauges = new TransformedInstance[4];
    private final TransformedInstance[] dials = new TransformedInstance[4];
    /**
     * Guards relightAll, collect and deleteAll, which would otherwise reach null entries before
     * the first controller pose.
     */
    private boolean created;

    public GpuFermenterVisual(VisualizationContext ctx, SmartBlockEntity be, float partialTick) {
        super(ctx, be, partialTick, GpuCpuSkipHook.FERMENTER);
    }

    /**
     * Returns false when the mod is absent, its version string lacks "1.3.", the block entity type
     * is unregistered, or any reflective lookup fails. Only the lookup failure logs a warning.
     */
    public static boolean register() {
        // A missing mod gives an empty Optional and so null, which takes the silent return below.
        String version = ModList.get().getModContainerById(CDG)
            .map(c -> c.getModInfo().getVersion().toString())
            .orElse(null);
        if (version == null) {
            return false;
        }
        // This is a substring test. A version such as 1.3.4 passes, while 1.2.0 takes the
        // info-and-return path.
        if (!version.contains("1.3.")) {
            LOGGER.info("[CTC] Create Diesel Generators {} is not 1.3.x - fermenter gauges stay on the CPU", version);
            return false;
        }
        // The bulk_fermenter id is looked up in the block entity type registry; null ends
        // registration without a message.
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(TYPE);
        if (type == null) {
            return false;
        }
        try {
            // Static field, hence get(null).
            gaugePartial = (PartialModel) Class.forName(PARTIALS).getField("BULK_FERMENTER_GAUGE").get(null);
            beClass = Class.forName(BE_CLASS);
            // getMethod and getField see only public members, and publicLookup unreflects only
            // public ones, so a renamed, removed or non-public member throws into the catch below.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            isController = lookup.unreflect(beClass.getMethod("isController"))
                .asType(MethodType.methodType(boolean.class, Object.class));
            getWidth = lookup.unreflect(beClass.getMethod("getWidth"))
                .asType(MethodType.methodType(int.class, Object.class));
            getHeight = lookup.unreflect(beClass.getMethod("getHeight"))
                .asType(MethodType.methodType(int.class, Object.class));
            // The public instance field is read through a getter handle, adapted like the method
            // handles to (Object)int.
            processingTime = lookup.unreflectGetter(beClass.getField("processingTime"))
                .asType(MethodType.methodType(int.class, Object.class));
            getRecipe = lookup.unreflect(beClass.getMethod("getRecipe"))
                .asType(MethodType.methodType(Object.class, Object.class));
            // Checked after the handles are built. This path returns false without logging.
            if (gaugePartial == null || !SmartBlockEntity.class.isAssignableFrom(beClass)) {
                return false;
            }
        } catch (Throwable t) {
            LOGGER.warn("[CTC] Create Diesel Generators fermenter layout not recognized - gauges stay on the CPU", t);
            return false;
        }
        // The factory returns null for block entities that are not of the reflected class.
        return GpuPartsVisualizer.install(type, false, SmartBlockEntity.class,
            (ctx, be, pt) -> beClass.isInstance(be) ? new GpuFermenterVisual(ctx, be, pt) : null);
    }

    /**
     * Declares Throwable because invokeExact does; the callers separate RuntimeException from
     * other throwables.
     */
    private boolean controller() throws Throwable {
        // invokeExact needs the call site type (Object)boolean exactly, hence the Object cast and
        // the boolean cast.
        return (boolean) isController.invokeExact((Object) blockEntity);
    }

    @Override
    protected long key() {
        // RuntimeException is rethrown so that tick turns it into a fallback, while any other
        // throwable from the handles sends the part to the CPU.
        try {
            // All non-controller parts share the constant key 1, since they draw nothing.
            if (!controller()) {
                return 1;
            }
            int width = (int) getWidth.invokeExact((Object) blockEntity);
            // A dial that still moves within the tick has no stable key.
            float progress = progress(width, 0);
            // Both ends of the partial-tick range are compared. With width 2, height 3, time 50
            // and duration 100 they give 0.524 and 0.5, so the key is CPU. With time 200 both
            // clamp to 1, and with no recipe both are 0, so the key stays stable.
            if (progress != progress(width, 1)) {
                return CPU;
            }
            // Seeded with 17, with width mixed first and progress second; finish keeps the result
            // off the reserved values.
            long h = mix(17, width);
            // The float is mixed as its bit pattern, so equal progress values always give equal
            // keys.
            h = mix(h, Float.floatToIntBits(progress));
            return finish(h);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            return CPU;
        }
    }

    /**
     * Dial fraction in [0, 1]. pt 0 reads sqrt(width * height) ticks ahead of processingTime, and
     * pt 1 reads processingTime itself. For example, width 2, height 3, time 50 and duration 100
     * give 52.45 / 100 = 0.524 at pt 0 and 0.5 at pt 1. A recipe that is not a ProcessingRecipe,
     * including null, gives 0.
     */
    private float progress(int width, float pt) throws Throwable {
        // The (Object) cast on the result makes the call site (Object)Object, which matches the
        // adapted handle for invokeExact.
        Object recipe = (Object) getRecipe.invokeExact((Object) blockEntity);
        if (recipe instanceof ProcessingRecipe<?, ?> processing) {
            int duration = processing.getProcessingDuration();
            // A zero duration yields 0 rather than dividing by zero.
            if (duration == 0) {
                return 0;
            }
            int time = (int) processingTime.invokeExact((Object) blockEntity);
            int height = (int) getHeight.invokeExact((Object) blockEntity);
            // Mth.lerp(pt, a, b) is a + pt * (b - a), so pt 0 returns the first argument and pt 1
            // the second.
            double lerped = Mth.lerp(pt, time + Math.sqrt(width * height), time);
            // Clamping keeps overrun or negative times inside [0, 1]; time 150 with duration 100
            // gives 1.
            return (float) Mth.clamp(lerped / duration, 0, 1);
        }
        return 0;
    }

    @Override
    protected boolean pose() {
        // Declared outside the try, so the reflective reads can fail into return false while the
        // instance work below runs unguarded.
        int width;
        float progress;
        try {
            // Non-controller parts hide everything and still count as posed.
            if (!controller()) {
                hideAll();
                return true;
            }
            width = (int) getWidth.invokeExact((Object) blockEntity);
            // Only pt 0 is needed: within this tick, key has already returned CPU whenever pt 0
            // and pt 1 differ.
            progress = progress(width, 0);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            // Returning false reports that the pose could not be computed this time.
            return false;
        }
        // Instances are created lazily on the first controller pose and lit once right after
        // creation.
        if (!created) {
            // GpuModels.cutout returns the cached model for each partial, so all four gauges use
            // one model and all four dials another.
            for (int i = 0; i < 4; i++) {
                gauges[i] = instancerProvider()
                    .instancer(InstanceTypes.TRANSFORMED, GpuModels.cutout(gaugePartial))
                    .createInstance();
                dials[i] = instancerProvider()
                    .instancer(InstanceTypes.TRANSFORMED, GpuModels.cutout(AllPartialModels.BOILER_GAUGE_DIAL))
                    .createInstance();
            }
            relight(gauges);
            relight(dials);
            created = true;
        }
        // Centre of the square footprint. For width 3 this is 1.5.
        float half = width / 2f;
        int i = 0;
        // The loop ties gauges[i] and dials[i] to the i-th horizontal direction, so the array
        // order follows this iteration order.
        for (Direction d : Iterate.horizontalDirections) {
            // Rotates around the footprint centre by each horizontal direction, then pushes the
            // gauge half - 0.375 outward. For width 1 that is 0.125.
            gauges[i].setIdentityTransform()
                .translate(getVisualPosition())
                .translate(half, 0.5f, half)
                .rotateYDegrees(d.toYRot())
                .uncenter()
                .translate(half - 0.375f, 0, 0)
                .setChanged();
            // The dial gets the gauge's placement, then pivots about (0, 0.375, 0.5) in the
            // gauge's frame. The X angle -(progress * 180 - 90) is 90 at progress 0, 0 at 0.5 and
            // -90 at 1, a half turn over the recipe.
            dials[i].setIdentityTransform()
                .translate(getVisualPosition())
                .translate(half, 0.5f, half)
                .rotateYDegrees(d.toYRot())
                .uncenter()
                .translate(half - 0.375f, 0, 0)
                .translate(0, 0.375f, 0.5f)
                .rotateXDegrees(-(progress * 180 - 90))
                .translate(0, -0.375f, -0.5f)
                .setChanged();
            i++;
        }
        return true;
    }

    @Override
    protected void hideAll() {
        // hide skips null entries, so this also works before creation, as when a non-controller
        // pose or a fallback hides parts that were never created.
        for (int i = 0; i < 4; i++) {
            hide(gauges[i]);
            hide(dials[i]);
        }
    }

    @Override
    protected void relightAll() {
        // Before the first controller pose the arrays hold nulls, so there is nothing to light.
        if (created) {
            relight(gauges);
            relight(dials);
        }
    }

    @Override
    protected void collect(Consumer<Instance> consumer) {
        if (!created) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            consumer.accept(gauges[i]);
            consumer.accept(dials[i]);
        }
    }

    @Override
    protected void deleteAll() {
        // Without created the arrays may hold nulls, so deletion is skipped.
        if (!created) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            gauges[i].delete();
            dials[i].delete();
        }
        // Clearing the flag makes the next controller pose recreate all eight instances.
        created = false;
    }
}
