/*
 * Places the items inside an upward-facing saw as instanced item meshes. `gather` reads the
 * processing inventory, computes the items' slide offset along the blade, counts the outputs,
 * records the occupied slots in slotIndex and registers each stack with want. It returns STATIC,
 * MOVED, or CPU when there are too many slots. The posed* fields hold the last offset, output
 * count and slot layout, so a frame with none of these changed returns STATIC. `pose` builds one
 * transform per registered item from offset, outputs and slotIndex.
 */
package com.example.createtickcontroller.client.flw;

import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.saw.SawBlock;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.processing.recipe.ProcessingInventory;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.transform.TransformStack;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class SawItemVisual extends MiscItemPartVisual<SawBlockEntity> {
    /**
     * Read once from the block state; for any other facing, gather always returns STATIC.
     */
    private final boolean facingUp;
    /**
     * True when AXIS_ALONG_FIRST_COORDINATE is false; this rotates the frame 90° and flips the
     * offset direction.
     */
    private final boolean alongZ;

    /**
     * NaN never equals any offset, and -1 never equals a count, so the first gather always reports
     * MOVED.
     */
    private float posedOffset = Float.NaN;
    private int posedOutputs = -1;
    private int posedLayout;
    /**
     * Maps the k-th registered item to its inventory slot, with room for 16 slots.
     */
    private final int[] slotIndex = new int[16];
    private int outputs;
    private float offset;

    public SawItemVisual(VisualizationContext context, SawBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick, MiscItemSkipHooks.SAW);
        this.facingUp = blockState.hasProperty(SawBlock.FACING) && blockState.getValue(SawBlock.FACING) == Direction.UP;
        this.alongZ = blockState.hasProperty(SawBlock.AXIS_ALONG_FIRST_COORDINATE) && !blockState.getValue(SawBlock.AXIS_ALONG_FIRST_COORDINATE);
    }

    @Override
    protected float cullRadius() {
        return 1.25f;
    }

    @Override
    protected int gather(DynamicVisual.Context ctx) {
        if (!facingUp)
            return STATIC;
        ProcessingInventory inventory = blockEntity.inventory;
        if (inventory == null || inventory.isEmpty())
            return STATIC;

        int slots = inventory.getSlots();
        // Returns CPU rather than writing past slotIndex when the inventory has more slots than it
        // holds.
        if (slots > slotIndex.length)
            return CPU;

        float speed = blockEntity.getSpeed();
        float processingOffset = 0;
        float duration = inventory.recipeDuration;
        boolean active = duration != 0;
        // Example: remainingTime 40 with duration 80 gives 0.5.
        if (active)
            processingOffset = inventory.remainingTime / duration;
        // Speed divided by 32, clamped to 1–128. Speed 16 gives 1 and speed 64 gives 2.
        float processingSpeed = Mth.clamp(Math.abs(speed) / 32, 1, 128);
        if (active) {
            // With partialTick 0.5 the added term is 0, so 0.5 stays 0.5. If the recipe is not yet
            // applied, 1 is added, then the value is halved to 0.75. Applied items therefore sit
            // in 0.0625–0.5 and unapplied items in 0.5625–1.
            processingOffset = Mth.clamp(processingOffset + ((-ctx.partialTick()) + .5f) * processingSpeed / duration, .125f, 1f);
            if (!inventory.appliedRecipe)
                processingOffset += 1;
            processingOffset /= 2;
        }
        // A stopped saw centres the items at 0.5. frameDependent is called only when the saw is
        // moving and processing, because the offset then varies with partialTick.
        if (speed == 0)
            processingOffset = .5f;
        else if (active)
            frameDependent();
        // The offset is mirrored when exactly one of "negative speed" and alongZ holds.
        if ((speed < 0) ^ alongZ)
            processingOffset = 1 - processingOffset;

        int outs = 0;
        // Counts the non-empty slots from index 1, leaving slot 0 out of the output count.
        for (int i = 1; i < slots; i++)
            if (!inventory.getStackInSlot(i).isEmpty())
                outs++;

        // Encodes which slots are occupied as a running hash. For example, slots 0 and 2 give
        // (1*31+0)*31+2 = 963.
        int layout = 1;
        for (int i = 0; i < slots; i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.isEmpty()) {
                // The index is stored at the current slotCount() before want registers the stack,
                // so slotIndex[k] lines up with entry(k) in pose.
                slotIndex[slotCount()] = i;
                layout = layout * 31 + i;
                want(stack, ItemDisplayContext.FIXED, 1);
            }
        }

        this.offset = processingOffset;
        this.outputs = outs;
        // Any change in offset, output count or occupied slots reports MOVED; otherwise the
        // instances keep their previous pose.
        boolean changed = processingOffset != posedOffset || outs != posedOutputs || layout != posedLayout;
        posedOffset = processingOffset;
        posedOutputs = outs;
        posedLayout = layout;
        return changed ? MOVED : STATIC;
    }

    @Override
    protected void pose(DynamicVisual.Context ctx) {
        int n = slotCount();
        if (n == 0)
            return;
        BlockPos visualPosition = getVisualPosition();

        ms.setIdentity();
        ms.translate(visualPosition.getX(), visualPosition.getY(), visualPosition.getZ());
        if (alongZ)
            ms.mulPose(Axis.YP.rotationDegrees(90));
        // A single output sits at x 0.5. Several outputs start at 0.25 and are spread out below.
        ms.translate(outputs <= 1 ? 0.5 : 0.25, 0, offset);
        // After the 90° rotation, this shift moves the rotated frame back over the block.
        ms.translate(alongZ ? -1.0f : 0.0f, 0, 0);

        int renderedI = 0;
        for (int k = 0; k < n; k++) {
            int ix = slotIndex[k];
            ItemMeshCache.Entry entry = entry(k);
            boolean blockItem = entry.gui3d();
            ms.pushPose();
            // Block-like items (gui3d) sit higher, at 0.925 against 0.8125.
            ms.translate(0, blockItem ? 0.925f : 0.8125f, 0);
            if (ix > 0 && outputs > 1) {
                // Steps by 0.5/(outputs-1) per renderedI. renderedI counts every item posed so
                // far, including slot 0 when it is occupied.
                ms.translate(0.5 / (outputs - 1) * renderedI, 0, 0);
                TransformStack.of(ms)
                        .nudge(ix * 133);
            }
            boolean box = entry.isPackage();
            // Package items are raised by 0.25 and enlarged 1.5×. Other items are halved and laid
            // flat by a 90° X rotation.
            if (box) {
                ms.translate(0, .25f, 0);
                ms.scale(1.5f, 1.5f, 1.5f);
            } else {
                ms.scale(0.5f, 0.5f, 0.5f);
                ms.mulPose(Axis.XP.rotationDegrees(90));
            }
            // Only the first instance of each item's list receives the transform.
            instances(k).get(0)
                    .setTransform(ms.last());
            renderedI++;
            ms.popPose();
        }
    }
}
