/*
 * Draws the spout's three fixed bits as transformed Flywheel instances, created once in the
 * constructor and hidden until posed. key returns CPU while the tank behaviour is missing or
 * processingTicks is positive, and a constant 1 while idle. pose only translates each bit to the
 * visual position, so the bits never move relative to one another.
 */
package com.example.createtickcontroller.client.flw;

import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.fluids.spout.SpoutBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.fluid.SmartFluidTankBehaviour;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.function.Consumer;

/**
 * Draws the spout bits as Flywheel instances at the block's visual position. While the spout is processing, or has
 * no fluid tank behaviour, the CPU render keeps drawing them.
 */
public class GpuSpoutVisual extends GpuPartsVisual<SpoutBlockEntity> {

    /**
     * Top, middle and bottom partials, in the same index order as the bits array.
     */
    private static final PartialModel[] BITS = {
            AllPartialModels.SPOUT_TOP, AllPartialModels.SPOUT_MIDDLE, AllPartialModels.SPOUT_BOTTOM};

    /**
     * Index i always holds the instance built from BITS[i].
     */
    private final TransformedInstance[] bits = new TransformedInstance[BITS.length];

    public GpuSpoutVisual(VisualizationContext ctx, SpoutBlockEntity blockEntity, float partialTick) {
        super(ctx, blockEntity, partialTick, GpuCpuSkipHook.SPOUT_BITS);
        for (int i = 0; i < BITS.length; i++) {
            // All bits are created in the constructor and parked at once, so nothing shows before
            // the first pose. The array is never left with nulls.
            bits[i] = instancerProvider().instancer(InstanceTypes.TRANSFORMED, GpuModels.solid(BITS[i])).createInstance();
            hide(bits[i]);
        }
    }

    /** A fixed key while idle; {@link #CPU} while processing or without a fluid tank behaviour. */
    @Override
    protected long key() {
        // Checked first, so a missing tank behaviour gives CPU whatever processingTicks holds;
        // otherwise processingTicks 0 gives key 1 and processingTicks 5 gives CPU.
        if (blockEntity.getBehaviour(SmartFluidTankBehaviour.TYPE) == null) {
            return CPU;
        }
        // Idle gives the constant key 1, which is not reserved. After that, pose runs again only
        // once a fallback has reset the posed key.
        return blockEntity.processingTicks <= 0 ? 1L : CPU;
    }

    @Override
    protected boolean pose() {
        // Every bit shares the block's visual position, without rotation
        for (TransformedInstance bit : bits) {
            // Position only: the bits get no per-frame animation here.
            bit.setIdentityTransform().translate(getVisualPosition()).setChanged();
        }
        // Always succeeds; there is no case in which the bits decline to pose.
        return true;
    }

    @Override
    protected void hideAll() {
        for (TransformedInstance bit : bits) {
            hide(bit);
        }
    }

    @Override
    protected void relightAll() {
        // relight takes the whole array here, one call covering all three bits.
        relight(bits);
    }

    @Override
    protected void collect(Consumer<Instance> consumer) {
        // No null check is needed: the constructor fills every slot and deleteAll does not clear
        // them.
        for (TransformedInstance bit : bits) {
            consumer.accept(bit);
        }
    }

    @Override
    protected void deleteAll() {
        // The array still holds the deleted instances afterwards; nothing in this class recreates
        // them.
        for (TransformedInstance bit : bits) {
            bit.delete();
        }
    }
}
