/*
 * Shows the block a generator produces as four half-scale items, one on each face around its
 * shaft, using a Flywheel visual. resolve() must succeed first: it checks the block entity type
 * and, through reflection, binds the static handles to the generator's type field and its getBlock
 * method. Each frame, gather reads the current type through those handles, rebuilds the cached
 * ItemStack only when the type object changes, and requests one item per side. pose then places
 * each item from a per-axis offset table chosen in the constructor, and lighting reads the
 * matching neighbour positions.
 */
package com.example.createtickcontroller.client.flw;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.slf4j.Logger;

/**
 * Flywheel visual for the createcobblestone mechanical generator: the generated block shown as an item on each of the four sides around the shaft axis, scaled 0.5.
 */
public class MechanicalGeneratorItemVisual extends MiscItemPartVisual<SmartBlockEntity> {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final ResourceLocation TYPE_ID = ResourceLocation.fromNamespaceAndPath("createcobblestone", "mechanical_generator");

    /**
     * These classes are loaded by name in resolve(), so they need to exist only at runtime.
     */
    private static final String BLOCK_ENTITY = "net.createcobblestone.neoforge.blocks.MechanicalGeneratorBlockEntity";
    private static final String GENERATOR_TYPE = "net.createcobblestone.neoforge.data.GeneratorType";

    /**
     * Set by resolve() and shared by every instance; both are adapted to take Object so gather can
     * call invokeExact with Object-typed arguments.
     */
    private static MethodHandle typeGetter;
    private static MethodHandle getBlock;

    // [x, y, z] offsets of the four side items per shaft axis, in the order of sidePositions.
    private static final double[][] SIDES_X_SHAFT = {{0.5, 1, 0.5}, {0.5, 0, 0.5}, {0.5, 0.5, 0}, {0.5, 0.5, 1}};
    private static final double[][] SIDES_Z_SHAFT = {{0.5, 1, 0.5}, {0.5, 0, 0.5}, {0, 0.5, 0.5}, {1, 0.5, 0.5}};

    /**
     * Null when the state has no horizontal facing; gather then returns STATIC without requesting
     * any items.
     */
    private final double[][] sides;
    private final BlockPos[] sidePositions;

    /**
     * Holds the type object the cached stack was built from; it is compared by identity, so the
     * stack is rebuilt only when the type object changes.
     */
    private Object posedType;
    private ItemStack stack = ItemStack.EMPTY;

    public MechanicalGeneratorItemVisual(VisualizationContext context, SmartBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick, MiscItemSkipHooks.COBBLE_GENERATOR);
        Direction shaft = blockState.hasProperty(HorizontalKineticBlock.HORIZONTAL_FACING) ? blockState.getValue(HorizontalKineticBlock.HORIZONTAL_FACING) : null;
        if (shaft != null && shaft.getAxis() == Direction.Axis.X) {
            this.sides = SIDES_X_SHAFT;
            // This order must match the rows of SIDES_X_SHAFT: above is y=1, below is y=0, north
            // is z=0 and south is z=1.
            this.sidePositions = new BlockPos[] {pos.above(), pos.below(), pos.north(), pos.south()};
        } else if (shaft != null && shaft.getAxis() == Direction.Axis.Z) {
            this.sides = SIDES_Z_SHAFT;
            this.sidePositions = new BlockPos[] {pos.above(), pos.below(), pos.west(), pos.east()};
        } else {
            this.sides = null;
            // An empty array makes lightPos fall back to pos and makes addLightSections add
            // nothing.
            this.sidePositions = new BlockPos[0];
        }
    }

    /**
     * The generator's block entity type, or {@code null} when it or its fields can't be resolved — the side items then stay on the CPU.
     */
    public static BlockEntityType<?> resolve() {
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(TYPE_ID);
        if (type == null)
            return null;
        try {
            Class<?> be = Class.forName(BLOCK_ENTITY);
            Class<?> generatorType = Class.forName(GENERATOR_TYPE);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // A missing or non-public field throws here, and the catch below makes resolve return
            // null.
            typeGetter = lookup.unreflectGetter(be.getField("type")).asType(MethodType.methodType(Object.class, Object.class));
            getBlock = lookup.unreflect(generatorType.getMethod("getBlock")).asType(MethodType.methodType(Block.class, Object.class));
            return type;
        } catch (Throwable t) {
            LOGGER.warn("[CTC] createcobblestone generator layout not recognized - its side items stay on the CPU", t);
            return null;
        }
    }

    @Override
    protected boolean tickDriven() {
        return false;
    }

    @Override
    protected BlockPos lightPos(int slot) {
        // Slots past the side positions, including every slot when the array is empty, are lit
        // from the generator's own position.
        return slot < sidePositions.length ? sidePositions[slot] : pos;
    }

    @Override
    protected void addLightSections(LongSet sections) {
        for (BlockPos side : sidePositions)
            sections.add(SectionPos.asLong(side));
    }

    @Override
    protected int gather(DynamicVisual.Context ctx) {
        if (sides == null)
            return STATIC;
        Object type;
        try {
            // If resolve never bound the handle, it is null and this call throws
            // NullPointerException, which returns CPU.
            type = (Object) typeGetter.invokeExact((Object) blockEntity);
        } catch (Throwable t) {
            return CPU;
        }
        if (type == null)
            return STATIC;
        if (type != posedType) {
            Block block;
            try {
                block = (Block) getBlock.invokeExact(type);
            } catch (Throwable t) {
                return CPU;
            }
            // A null block gives an empty stack, so the check below returns STATIC with no items
            // requested.
            stack = block == null ? ItemStack.EMPTY : new ItemStack(block);
            posedType = type;
        }
        if (stack.isEmpty())
            return STATIC;
        // Requests the same stack, count 1, once per side; slot i is posed from sides[i].
        for (int i = 0; i < sides.length; i++)
            want(stack, ItemDisplayContext.FIXED, 1);
        return STATIC;
    }

    @Override
    protected void pose(DynamicVisual.Context ctx) {
        BlockPos visualPos = getVisualPosition();
        for (int i = 0; i < slotCount(); i++) {
            double[] t = sides[i];
            ms.setIdentity();
            // For example, with an X-axis shaft, slot 0 lands at (x+0.5, y+1, z+0.5), the centre
            // of the top face.
            ms.translate(visualPos.getX() + t[0], visualPos.getY() + t[1], visualPos.getZ() + t[2]);
            ms.scale(0.5f, 0.5f, 0.5f);
            instances(i).get(0).setTransform(ms.last());
        }
    }
}
