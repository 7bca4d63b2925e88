package com.example.createtickcontroller.client;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.contraptions.actors.harvester.HarvesterBlock;
import com.simibubi.create.content.contraptions.actors.harvester.HarvesterBlockEntity;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.Consumer;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.math.AngleHelper;
import net.minecraft.core.Direction;

/**
 * Flywheel visual for Create's harvester blade.
 * <p>
 * The blade is turned to the block's horizontal facing about UP, then swung about
 * WEST around the pivot ({@code PIVOT_Y}, {@code PIVOT_Z}) by the current angle.
 * The vanilla block-entity renderer is skipped for every harvester.
 */
public class HarvesterBladeVisual extends AbstractBlockEntityVisual<HarvesterBlockEntity> implements SimpleDynamicVisual {
    /**
     * Pivot in block units: 6/16 = 0.375 up and 9/16 = 0.5625 along Z, before the facing turn.
     */
    private static final float PIVOT_Y = 6 / 16f;
    private static final float PIVOT_Z = 9 / 16f;

    /**
     * Sable's lerped blade angle, read reflectively; used while the harvester has no
     * animated speed of its own. The value is negated when applied. Null when Sable is
     * absent or the accessor could not be resolved.
     */
    private static final MethodHandle SABLE_LERPED_ANGLE = resolveSableAngle();
    /**
     * Checked with isInstance before invoking. The handle's receiver cast would fail on a block
     * entity of any other class.
     */
    private static final Class<?> SABLE_DUCK = SABLE_LERPED_ANGLE == null ? null : sableDuck();

    private final TransformedInstance blade;
    private final float horizontalAngle;
    /** The angle the blade is currently posed at; {@link #beginFrame} re-poses only on change. */
    private float posedAngle = Float.NaN;

    public HarvesterBladeVisual(VisualizationContext ctx, HarvesterBlockEntity be, float initialPartialTick) {
        super(ctx, be, initialPartialTick);
        blade = instancerProvider().instancer(InstanceTypes.TRANSFORMED, Models.partial(AllPartialModels.HARVESTER_BLADE))
            .createInstance();
        horizontalAngle = AngleHelper.horizontalAngle(blockState.getValue(HarvesterBlock.FACING));
        pose(currentAngle(initialPartialTick));
    }

    private static Class<?> sableDuck() {
        try {
            return Class.forName("dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.create.harvester.HarvesterLerpedSpeed");
        } catch (Throwable t) {
            return null;
        }
    }

    private static MethodHandle resolveSableAngle() {
        try {
            Class<?> duck = Class.forName("dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.create.harvester.HarvesterLerpedSpeed");
            return MethodHandles.publicLookup()
                .findVirtual(duck, "sable$getLerpedFloat", MethodType.methodType(LerpedFloat.class))
                .asType(MethodType.methodType(Object.class, Object.class));
        } catch (Throwable t) {
            return null;
        }
    }

    /** Blade swing angle in degrees for the given partial tick. */
    private float currentAngle(float partialTicks) {
        float speed = blockEntity.getAnimatedSpeed();
        if (speed != 0) {
            float time = AnimationTickHolder.getRenderTime(level);
            // Ticks to degrees. For example, render time 40 at speed 90 gives 40 / 20 * 90 = 180.
            // The % keeps the result inside (-360, 360), with the sign of the speed.
            return time / 20f * speed % 360;
        }
        if (SABLE_DUCK != null && SABLE_DUCK.isInstance(blockEntity)) {
            try {
                // invokeExact needs the exact (Object)Object type set by asType, hence the cast on
                // the argument and the Object result.
                Object lerpedFloat = SABLE_LERPED_ANGLE.invokeExact((Object) blockEntity);
                if (lerpedFloat == null)
                    return 0;
                return -((LerpedFloat) lerpedFloat).getValue(partialTicks);
            } catch (Throwable ignored) {
            }
        }
        return 0;
    }

    public static void register() {
        SimpleBlockEntityVisualizer.builder(AllBlockEntityTypes.HARVESTER.get())
            .factory(HarvesterBladeVisual::new)
            .skipVanillaRender(harvester -> true)
            .apply();
    }

    @Override
    public void beginFrame(DynamicVisual.Context ctx) {
        float angle = currentAngle(ctx.partialTick());
        if (angle != posedAngle) {
            pose(angle);
        }
    }

    private void pose(float angle) {
        posedAngle = angle;
        // Order matters: turn to the facing about the block centre, then swing about WEST around
        // the pivot, shifted back to the origin.
        blade.setIdentityTransform()
            .translate(getVisualPosition())
            .center()
            .rotate(AngleHelper.rad(horizontalAngle), Direction.UP)
            .uncenter()
            .translate(0, PIVOT_Y, PIVOT_Z)
            .rotate(AngleHelper.rad(angle), Direction.WEST)
            .translate(0, -PIVOT_Y, -PIVOT_Z)
            .setChanged();
    }

    public void updateLight(float partialTick) {
        relight(new FlatLit[]{blade});
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        consumer.accept(blade);
    }

    protected void _delete() {
        blade.delete();
    }
}
