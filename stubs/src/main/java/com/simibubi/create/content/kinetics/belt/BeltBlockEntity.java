// Stand-in for Create's BeltBlockEntity: one belt segment; the controller holds the items.
package com.simibubi.create.content.kinetics.belt;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BeltBlockEntity extends KineticBlockEntity {
    public Map<Entity, Object> passengers = new HashMap<>();
    public int beltLength;
    protected BlockPos controller;
    public BeltInventory inventory;

    public BeltBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public BlockPos getController() {
        return controller == null ? worldPosition : controller;
    }

    public void setController(BlockPos controller) {
        this.controller = controller;
    }

    public boolean isController() {
        return controller != null && controller.equals(worldPosition);
    }

    public BlockEntity getControllerBE() {
        if (controller == null || level == null) return null;
        return level.getBlockEntity(controller);
    }

    /**
     * Always NORTH here; Create derives it from the belt's facing and slope.
     */
    public Direction getMovementFacing() {
        return Direction.NORTH;
    }

    /**
     * No facing-based sign here; Create flips the sign by belt facing.
     */
    public float getDirectionAwareBeltMovementSpeed() {
        return getSpeed() / 480f;
    }
}
