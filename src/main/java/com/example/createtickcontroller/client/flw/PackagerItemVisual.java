package com.example.createtickcontroller.client.flw;

import com.simibubi.create.content.logistics.packager.PackagerBlock;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.transform.TransformStack;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Flywheel visual for the packager: the box being assembled, at 1.49 scale, on a tray sliding in its facing direction by {@code getTrayOffset(pt)}.
 *
 * <p>
 * Re-posed only when the tray offset changes.
 */
public class PackagerItemVisual extends MiscItemPartVisual<PackagerBlockEntity> {
    private final Direction facing;
    /**
     * NaN never equals any float, so the first gather always reports a change and poses once.
     */
    private float trayOffset = Float.NaN;

    public PackagerItemVisual(VisualizationContext context, PackagerBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick, MiscItemSkipHooks.PACKAGER);
        // The tray slides opposite to the block's FACING. A state without it falls back to NORTH.
        this.facing = blockState.hasProperty(PackagerBlock.FACING) ? blockState.getValue(PackagerBlock.FACING).getOpposite() : Direction.NORTH;
    }

    @Override
    protected float cullRadius() {
        return 1.75f;
    }

    @Override
    protected int gather(DynamicVisual.Context ctx) {
        ItemStack box = blockEntity.getRenderedBox();
        if (box == null || box.isEmpty())
            return STATIC;
        want(box, ItemDisplayContext.FIXED, 1);

        // While the assembly animation runs, the box depends on frame time.
        if (blockEntity.animationTicks > 0)
            frameDependent();

        float offset = blockEntity.getTrayOffset(ctx.partialTick());
        // Exact float compare: MOVED is returned only when the offset moved since the last pose.
        if (offset == trayOffset)
            return STATIC;
        trayOffset = offset;
        return MOVED;
    }

    @Override
    protected void pose(DynamicVisual.Context ctx) {
        // With nothing gathered there is no instance 0 to set.
        if (slotCount() == 0)
            return;
        BlockPos visualPos = getVisualPosition();

        ms.setIdentity();
        ms.translate(visualPos.getX(), visualPos.getY(), visualPos.getZ());
        // Example: facing east (step x = 1) with offset 0.25 moves the box +0.25 in x.
        ms.translate(facing.getStepX() * trayOffset, facing.getStepY() * trayOffset, facing.getStepZ() * trayOffset);
        // Centre first so the yaw below turns the box about the block's middle. Lift and scale
        // come after the rotation.
        ms.translate(0.5f, 0.5f, 0.5f);
        TransformStack.of(ms).rotateYDegrees(facing.toYRot());
        ms.translate(0f, 3 / 24f, 0f);
        float scale = 1.49f;
        ms.scale(scale, scale, scale);
        instances(0).get(0).setTransform(ms.last());
    }
}
