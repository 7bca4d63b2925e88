/*
 * Poses the item held by an Item Drain as Flywheel instances in two steps: gather reads the held
 * transported stack, requests instance copies and reports MOVED or STATIC, and pose rebuilds the
 * matrix stack for those copies. Pose reads the belt and side offsets that gather cached in
 * posedBelt and posedSide, so gather must run first each time. Upright items turn to face the
 * camera, so camera movement also counts as a change for them.
 */
package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.mixin.client.WpbItemDrainBlockEntityAccessor;
import com.mojang.math.Axis;
import com.simibubi.create.content.fluids.drain.ItemDrainBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.transform.PoseTransformStack;
import dev.engine_room.flywheel.lib.transform.TransformStack;

import java.util.List;
import java.util.Random;

import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Item Drain held item, re-posed from the interpolated belt and side offsets using the same pose
 * math as Create's item drain renderer.
 */
public class ItemDrainItemVisual extends MiscItemPartVisual<ItemDrainBlockEntity> {

    private final Random random = new Random();
    private TransportedItemStack posedFor;
    /**
     * NaN never equals an interpolated value, so the first gather always counts as moved.
     */
    private float posedBelt = Float.NaN;
    private float posedSide = Float.NaN;

    /**
     * NaN makes the first gather of an upright item treat the camera as moved.
     */
    private double camX = Double.NaN;
    private double camY;
    private double camZ;

    private TransportedItemStack transported;

    public ItemDrainItemVisual(VisualizationContext context, ItemDrainBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick, MiscItemSkipHooks.ITEM_DRAIN);
    }

    @Override
    protected float cullRadius() {
        return 1.25f;
    }

    @Override
    protected int gather(DynamicVisual.Context ctx) {
        transported = ((WpbItemDrainBlockEntityAccessor) blockEntity).createTickController$getHeldItem();
        var t = transported;
        // Pose math assumes horizontal insertion, so a missing stack or a vertical insertedFrom
        // leaves nothing to pose.
        if (t == null || t.stack == null || t.stack.isEmpty() || t.insertedFrom == null
                || !t.insertedFrom.getAxis()
                .isHorizontal()) {
            return STATIC;
        }
        ItemStack stack = t.stack;

        // The copy count grows slowly with stack size: 1 item gives log2 0, so 1 copy; 16 gives
        // 4/2+1 = 3; 64 gives 6/2+1 = 4.
        want(stack, ItemDisplayContext.FIXED, Mth.log2(stack.getCount()) / 2 + 1);

        float pt = ctx.partialTick();
        float belt = Mth.lerp(pt, t.prevBeltPosition, t.beltPosition);
        float side = Mth.lerp(pt, t.prevSideOffset, t.sideOffset);
        // The previous and current tick values still differ, so interpolation changes the pose on
        // every frame until they match.
        if (t.prevBeltPosition != t.beltPosition || t.prevSideOffset != t.sideOffset) {
            frameDependent();
        }
        // A different stack object or a changed interpolated offset means the instances need
        // posing again.
        boolean moved = t != posedFor || belt != posedBelt || side != posedSide;
        posedFor = t;
        posedBelt = belt;
        posedSide = side;

        var e = entry(0);
        // A missing, dead or mismatched entry also marks the visual frame dependent.
        if (e == null || e.isDead() || !e.matches(stack)) {
            frameDependent();
        }
        if (e != null && e.upright()) {
            followsCamera();
            Vec3 cam = ctx.camera()
                .getPosition();
            // Upright items face the camera, so any camera motion, or being in a sub-level, forces
            // a re-pose.
            moved |= inSubLevel || cam.x != camX || cam.y != camY || cam.z != camZ;
            camX = cam.x;
            camY = cam.y;
            camZ = cam.z;
        }
        return moved ? MOVED : STATIC;
    }

    @Override
    protected void pose(DynamicVisual.Context ctx) {
        if (slotCount() == 0) {
            return;
        }
        var t = transported;
        var e = entry(0);
        boolean renderUpright = e.upright();
        boolean blockItem = e.gui3d();
        Direction insertedFrom = t.insertedFrom;
        float offset = posedBelt;
        float sideOffset = posedSide;

        ms.setIdentity();
        PoseTransformStack tstack = TransformStack.of(ms);

        var visualPos = getVisualPosition();
        ms.translate(visualPos.getX(), visualPos.getY(), visualPos.getZ());

        Vec3 itemPosition = VecHelper.getCenterOf(pos);
        // Starts from the top centre of the block, 15/16 of a block up.
        ms.translate(0.5f, 0.9375f, 0.5f);
        tstack.nudge(0);

        // At belt 0 the item sits half a block along the side opposite insertedFrom, at 0.5 it is
        // centred, and at 1 it is half a block the other way.
        Vec3 offsetVec = Vec3.atLowerCornerOf(insertedFrom.getOpposite()
            .getNormal())
            .scale(0.5f - offset);
        ms.translate(offsetVec.x, offsetVec.y, offsetVec.z);
        boolean alongX = insertedFrom.getClockWise()
            .getAxis() == Direction.Axis.X;
        // Flips the sign on the Z axis so the side offset keeps the same handedness relative to
        // the insertion direction.
        if (!alongX)
            sideOffset *= -1;
        ms.translate(alongX ? sideOffset : 0, 0, alongX ? 0 : sideOffset);
        // Seed 0 makes the per-copy jitter the same on every frame, so copies don't flicker.
        random.setSeed(0);

        if (renderUpright)
            ms.translate(0, 1 / 16f * 1.5f, 0);

        int positive = insertedFrom.getAxisDirection()
            .getStep();
        // Rolls the item as it travels: an offset of 0.25 on a positive axis gives 90 degrees.
        float verticalAngle = positive * offset * 360;
        if (insertedFrom.getAxis() != Direction.Axis.X)
            tstack.rotateXDegrees(verticalAngle);
        if (insertedFrom.getAxis() != Direction.Axis.Z)
            tstack.rotateZDegrees(-verticalAngle);

        if (renderUpright) {
            Vec3 cameraPosition = ctx.camera()
                .getPosition();
            // The camera vector gets the same roll as the item, so the yaw below is measured in
            // the item's rotated frame.
            Vec3 diff = itemPosition.add(offsetVec)
                .subtract(cameraPosition);
            if (insertedFrom.getAxis() != Direction.Axis.X)
                diff = VecHelper.rotate(diff, verticalAngle, Direction.Axis.X);
            if (insertedFrom.getAxis() != Direction.Axis.Z)
                diff = VecHelper.rotate(diff, -verticalAngle, Direction.Axis.Z);
            float yRot = (float) Mth.atan2(diff.z, -diff.x);
            ms.mulPose(Axis.YP.rotation((float) (yRot - Math.PI / 2)));
            ms.translate(0, 0, -1 / 16f);
        }

        var copies = instances(0);
        for (int i = 0; i < copies.size(); i++) {
            ms.pushPose();
            // Block items get a jitter that grows with the copy index, so copy 0 is never shifted.
            if (blockItem) {
                ms.translate(random.nextFloat() * .0625f * i, 0, random.nextFloat() * .0625f * i);
            }
            ms.scale(.5f, .5f, .5f);
            if (!blockItem && !renderUpright)
                tstack.rotateXDegrees(90);
            copies.get(i)
                .setTransform(ms.last());
            ms.popPose();

            // Flat copies stack upward, non-block copies with a 10 degree twist each, while
            // upright copies step back along z.
            if (!renderUpright) {
                if (!blockItem)
                    tstack.rotateYDegrees(10);
                ms.translate(0, blockItem ? 1 / 16f / 4f : 1 / 16f, 0);
            } else
                ms.translate(0, 0, -1 / 16f);
        }
    }

}
