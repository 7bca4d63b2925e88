/*
 * Renders the saw blade as one transformed Flywheel instance that the GpuPartsVisual base drives
 * through key, pose and the hide, relight, collect and delete hooks. The key depends only on the
 * sign of the speed, so key and blade model change together. Orientation comes from block-state
 * values read once in the constructor and reused on every pose.
 */
package com.example.createtickcontroller.client.flw;

import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.saw.SawBlock;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.function.Consumer;

import net.createmod.catnip.math.AngleHelper;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Draws the saw's blade partial as a Flywheel instance, picking the active, reversed or inactive blade from the
 * sign of the speed and orienting it by the block's facing.
 */
public class GpuSawBladeVisual extends GpuPartsVisual<SawBlockEntity> {

    /**
     * Read once from the block state at construction; selects between the horizontal and vertical
     * sets of blade partials.
     */
    private final boolean horizontal;
    private final boolean rotate;
    /**
     * Supplies the Y and X rotations applied in pose.
     */
    private final Direction facing;

    /**
     * Null until the first pose and again after deleteAll; every hook checks for that.
     */
    private TransformedInstance blade;
    /**
     * The model the current instance was created with, compared by reference in pose to detect a
     * change of speed sign.
     */
    private Model bladeModel;

    public GpuSawBladeVisual(VisualizationContext ctx, SawBlockEntity blockEntity, float partialTick) {
        super(ctx, blockEntity, partialTick, GpuCpuSkipHook.SAW_BLADE);
        this.horizontal = SawBlock.isHorizontal(blockState);
        // The extra quarter turn applies only to vertical blades whose axis runs along the first
        // coordinate.
        this.rotate = !horizontal && blockState.getValue(SawBlock.AXIS_ALONG_FIRST_COORDINATE);
        this.facing = blockState.getValue(BlockStateProperties.FACING);
    }

    /**
     * Maps any speed to -1, 0 or 1; for example, -32 gives -1 and 0.5 gives 1.
     */
    private static int sign(float speed) {
        return speed > 0 ? 1 : speed < 0 ? -1 : 0;
    }

    /**
     * Example: speed -32 gives sign -1 and key 1, zero gives 2, and speed 16 gives 3; the value
     * then passes through finish.
     */
    @Override
    protected long key() {
        // The blade only depends on the sign of the speed, shifted into 1..3
        return finish((sign(blockEntity.getSpeed())) + 2L);
    }

    /** The blade partial for a speed sign. */
    private PartialModel partial(int sign) {
        // Within the chosen set, positive, negative and zero signs pick the active, reversed and
        // inactive partial.
        if (horizontal) {
            return sign > 0 ? AllPartialModels.SAW_BLADE_HORIZONTAL_ACTIVE
                    : sign < 0 ? AllPartialModels.SAW_BLADE_HORIZONTAL_REVERSED
                    : AllPartialModels.SAW_BLADE_HORIZONTAL_INACTIVE;
        }
        return sign > 0 ? AllPartialModels.SAW_BLADE_VERTICAL_ACTIVE
                : sign < 0 ? AllPartialModels.SAW_BLADE_VERTICAL_REVERSED
                : AllPartialModels.SAW_BLADE_VERTICAL_INACTIVE;
    }

    @Override
    protected boolean pose() {
        // The model decides whether the instance is rebuilt; it is compared by reference below.
        Model model = GpuModels.cutoutMipped(partial(sign(blockEntity.getSpeed())));
        // A different speed sign needs a different model, so the instance is recreated
        if (blade == null || bladeModel != model) {
            // The old instance is deleted before it is replaced, so no stale blade keeps drawing.
            if (blade != null) {
                blade.delete();
            }
            blade = instancerProvider().instancer(InstanceTypes.TRANSFORMED, model).createInstance();
            bladeModel = model;
            // A new instance is lit at once instead of waiting for the next updateLight.
            relight(blade);
        }
        // The transform is rebuilt from identity on every pose, so rotations never pile up.
        blade.setIdentityTransform().translate(getVisualPosition());
        // Only vertical blades with AXIS_ALONG_FIRST_COORDINATE get this quarter turn about the
        // vertical axis, before the facing rotations.
        if (rotate) {
            // The order of these transform calls sets the final orientation; reordering them turns
            // the blade differently.
            blade.rotateCentered(AngleHelper.rad(90), Direction.UP);
        }
        // center moves the pivot to the block centre and uncenter moves it back, so the facing
        // rotations turn the blade in place.
        blade.center()
                .rotateYDegrees(AngleHelper.horizontalAngle(facing))
                .rotateXDegrees(AngleHelper.verticalAngle(facing))
                .uncenter();
        // Flags the instance so its new transform is uploaded.
        blade.setChanged();
        // Always reports success; this visual never declines to pose.
        return true;
    }

    @Override
    protected void hideAll() {
        // hide accepts null, which covers the case where no pose has created the blade yet.
        hide(blade);
    }

    @Override
    protected void relightAll() {
        if (blade != null) {
            relight(blade);
        }
    }

    @Override
    protected void collect(Consumer<Instance> consumer) {
        if (blade != null) {
            consumer.accept(blade);
        }
    }

    @Override
    protected void deleteAll() {
        if (blade != null) {
            blade.delete();
        }
        // Null makes relightAll and collect skip the deleted instance.
        blade = null;
    }
}
