package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.mixin.client.WpbArmBlockEntityAccessor;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlock;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmRenderer;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.transform.PoseTransformStack;
import dev.engine_room.flywheel.lib.transform.TransformStack;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Mechanical Arm held item as a GPU TRANSFORMED instance, tied to
 * {@link MiscItemSkipHooks#ARM}.
 *
 * <p>The arm angles are computed per frame, either from the dance animation
 * or from the arm's interpolated angles. The pose is only pushed again when an
 * angle changes; while dancing or while an angle is still interpolating, the
 * visual is marked {@code frameDependent()}.</p>
 */
public class ArmItemVisual extends MiscItemPartVisual<ArmBlockEntity> {

    private final boolean ceiling;

    /**
     * Starts as NaN, which never equals a float, so the first gather always reports a change and
     * the first pose is always pushed.
     */
    private float baseAngle = Float.NaN;
    private float lowerArmAngle;
    private float upperArmAngle;
    private float headAngle;

    public ArmItemVisual(VisualizationContext context, ArmBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick, MiscItemSkipHooks.ARM);
        this.ceiling = blockState.hasProperty(ArmBlock.CEILING)
                && blockState.getValue(ArmBlock.CEILING);
    }

    @Override
    protected boolean frustumCull() {
        return false;
    }

    @Override
    protected int gather(DynamicVisual.Context ctx) {
        WpbArmBlockEntityAccessor arm = (WpbArmBlockEntityAccessor) blockEntity;
        ItemStack held = arm.createTickController$getHeldItem();
        if (held == null || held.isEmpty()) {
            // Nothing held: nothing to draw.
            return STATIC;
        }
        want(held, ItemDisplayContext.FIXED, 1);

        // Compute this frame's arm angles.
        float pt = ctx.partialTick();
        // A dancing arm whose speed is zero uses its interpolated angles instead, so a stopped arm
        // stays still.
        boolean rave = arm.createTickController$getPhase() == ArmBlockEntity.Phase.DANCING
                && blockEntity.getSpeed() != 0;
        float base;
        float lower;
        float upper;
        float head;
        if (rave) {
            // The hashCode term shifts the dance phase per arm; a negative hashCode gives an
            // offset from -63 up to 63.
            float renderTick = AnimationTickHolder.getTicks(blockEntity.getLevel())
                    + pt + blockEntity.hashCode() % 64;
            // For example, renderTick 40 gives 400 % 360 = 40 degrees.
            base = renderTick * 10 % 360;
            lower = Mth.lerp((Mth.sin(renderTick / 4) + 1) / 2, -45, 15);
            // (sin + 1) / 4 only spans 0 to 0.5, so the upper arm swings from -45 to 25, not up to
            // 95.
            upper = Mth.lerp((Mth.sin(renderTick / 8) + 1) / 4, -45, 95);
            head = -lower;

            // The dance animates every frame.
            frameDependent();
        } else {
            LerpedFloat b = arm.createTickController$getBaseAngle();
            LerpedFloat l = arm.createTickController$getLowerArmAngle();
            LerpedFloat u = arm.createTickController$getUpperArmAngle();
            LerpedFloat h = arm.createTickController$getHeadAngle();
            base = b.getValue(pt);
            lower = l.getValue(pt) - 135;
            upper = u.getValue(pt) - 90;
            head = h.getValue(pt);

            // An angle still interpolating between ticks changes the pose every frame.
            if (b.getValue(0) != b.getValue(1)
                    || l.getValue(0) != l.getValue(1)
                    || u.getValue(0) != u.getValue(1)
                    || h.getValue(0) != h.getValue(1)) {
                frameDependent();
            }
        }

        // Exact float comparison. An unchanged pose reports STATIC, so the transform is not pushed
        // again.
        if (base == baseAngle && lower == lowerArmAngle
                && upper == upperArmAngle && head == headAngle) {
            return STATIC;
        }
        baseAngle = base;
        lowerArmAngle = lower;
        upperArmAngle = upper;
        headAngle = head;
        return MOVED;
    }

    @Override
    protected void pose(DynamicVisual.Context ctx) {
        // Nothing is wanted when no item is held, so there is no instance to pose.
        if (slotCount() == 0) {
            return;
        }
        ItemMeshCache.Entry entry = entry(0);
        // Block items get a smaller scale and sit a bit lower.
        boolean blockItem = entry.stack().getItem() instanceof BlockItem && entry.gui3d();
        // For example, a 3D block item is scaled to 0.5, other items to 0.625.
        float itemScale = blockItem ? .5f : .625f;

        ms.setIdentity();
        PoseTransformStack msr = TransformStack.of(ms);
        BlockPos visualPos = getVisualPosition();
        ms.translate(visualPos.getX(), visualPos.getY(), visualPos.getZ());

        // Center, optional ceiling flip, then the base / lower arm / upper arm /
        // head chain, then the item offset and scale.
        msr.center();
        if (ceiling) {
            msr.rotateXDegrees(180);
        }
        ArmRenderer.transformBase(msr, baseAngle);
        ArmRenderer.transformLowerArm(msr, lowerArmAngle);
        ArmRenderer.transformUpperArm(msr, upperArmAngle);
        ArmRenderer.transformHead(msr, headAngle);
        msr.rotateXDegrees(90);
        // Block items drop 0.5625 (1/2 + 1/16) and other items drop 0.625, both before scaling.
        ms.translate(0, blockItem ? -1 / 2f - 1 / 16f : -.625f, 0);
        ms.scale(itemScale, itemScale, itemScale);

        instances(0).get(0).setTransform(ms.last());
    }
}
