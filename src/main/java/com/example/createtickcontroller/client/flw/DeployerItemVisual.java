/*
 * Draws the item a deployer holds as a single transformed instance. gather reads the held item
 * through an accessor, picks one of three modes and the display context that goes with it, and
 * reports whether the pose must be rebuilt. pose then builds the matrix from the facing, the hand
 * offset and the mode that gather stored. handOffset and posedMode carry the previous frame's
 * values, so gather can report STATIC when nothing has changed.
 */
package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.mixin.client.WpbDeployerBlockEntityAccessor;
import com.mojang.math.Axis;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.math.AngleHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Deployer held-item visual. Three modes, each with at most one item, drawn as a single TransformedInstance.
 */
public class DeployerItemVisual extends MiscItemPartVisual<DeployerBlockEntity> {

    private final Direction facing;
    /**
     * NaN compares unequal to every float, so the first gather that sees an item always reports
     * MOVED.
     */
    private float handOffset = Float.NaN;
    /**
     * -1 matches no mode, so the first pose is always rebuilt.
     */
    private int posedMode = -1;

    // 0 = using, 1 = punching, 2 = display item on an upward-facing stopped deployer
    private int mode;
    private static final int USING = 0;
    private static final int PUNCHING = 1;
    private static final int DISPLAY = 2;

    public DeployerItemVisual(VisualizationContext context, DeployerBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick, MiscItemSkipHooks.DEPLOYER);
        // Blocks without a FACING property are posed as if they faced north.
        facing = blockState.hasProperty(DirectionalKineticBlock.FACING) ? blockState.getValue(DirectionalKineticBlock.FACING) : Direction.NORTH;
    }

    // The held item reaches out of the deployer's block, so keep a wide fixed sphere
    @Override
    protected float cullRadius() {
        return 2.75f;
    }

    @Override
    protected int gather(DynamicVisual.Context ctx) {
        ItemStack held = ((WpbDeployerBlockEntityAccessor) blockEntity).createTickController$getHeldItem();
        // With an empty hand, gather returns STATIC before asking for any item.
        if (held == null || held.isEmpty()) return STATIC;

        boolean punching = blockEntity.getHandPose() == AllPartialModels.DEPLOYER_HAND_PUNCHING;
        // The display pose needs an upward-facing deployer at zero speed; a punching pose
        // overrides it.
        boolean lie = facing == Direction.UP && blockEntity.getSpeed() == 0 && !punching;
        mode = lie ? DISPLAY : punching ? PUNCHING : USING;
        want(held, lie ? ItemDisplayContext.GROUND : punching ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.FIXED, 1);

        float newOffset = blockEntity.getHandOffset(ctx.partialTick());
        // Frame-dependent while the display item spins or the hand offset still changes within a tick
        if (mode == DISPLAY || blockEntity.getHandOffset(0f) != blockEntity.getHandOffset(1f) || blockEntity.getHandOffset(0.5f) != blockEntity.getHandOffset(0f)) {
            frameDependent();
        }
        // DISPLAY is always dirty because its spin angle changes every frame; the other modes are
        // dirty only when the offset or the mode changes.
        boolean dirty = mode == DISPLAY || newOffset != handOffset || mode != posedMode;
        handOffset = newOffset;
        posedMode = mode;
        return dirty ? MOVED : STATIC;
    }

    @Override
    protected void pose(DynamicVisual.Context ctx) {
        // With no slot there is nothing to pose.
        if (slotCount() == 0) return;
        ItemMeshCache.Entry entry = entry(0);
        boolean blockItem = entry.stack().getItem() instanceof BlockItem && entry.gui3d();
        boolean punching = mode == PUNCHING;
        boolean lie = mode == DISPLAY;
        BlockPos visualPosition = getVisualPosition();

        ms.setIdentity();
        ms.translate(visualPosition.getX(), visualPosition.getY(), visualPosition.getZ());
        // Moves from the block corner to its centre, then along the facing by handOffset. Example:
        // facing east with offset 0.5 gives (+1.0, +0.5, +0.5).
        ms.translate(facing.getStepX() * this.handOffset + 0.5, facing.getStepY() * this.handOffset + 0.5, facing.getStepZ() * this.handOffset + 0.5);
        float yRot = AngleHelper.horizontalAngle(facing) + 180;
        // Pitch is 90 degrees for up, 270 for down and 0 for horizontal facings.
        float xRot = facing == Direction.UP ? 90 : facing == Direction.DOWN ? 270 : 0;
        ms.mulPose(Axis.YP.rotationDegrees(yRot));
        // The display item keeps only the yaw, so it stays level on top of the deployer instead of
        // following the hand's pitch and reach.
        if (!lie) {
            ms.mulPose(Axis.XP.rotationDegrees(xRot));
            ms.translate(0, 0, -11 / 16f);
        }
        if (punching) {
            ms.translate(0, 2 / 16f, -1 / 16f);
        }
        if (lie) {
            // Block items on display are enlarged to 5/4 and raised 9/16; other items stay at full
            // size and are raised 11/16.
            float scale = blockItem ? 5 / 4f : 1;
            ms.translate(0.0f, blockItem ? 9 / 16f : 11 / 16f, 0.0f);
            ms.scale(scale, scale, scale);
            ms.mulPose(Axis.YP.rotationDegrees(AnimationTickHolder.getRenderTime(blockEntity.getLevel())));
        } else {
            // Scale is 0.75 while punching, 47/64 for a 3D block item and 0.5 otherwise.
            float scale = punching ? 0.75f : blockItem ? 47 / 64f : 0.5f;
            ms.scale(scale, scale, scale);
        }

        // gather asks for one item, so slot 0 has a single instance to transform.
        instances(0).get(0).setTransform(ms.last());
    }
}
