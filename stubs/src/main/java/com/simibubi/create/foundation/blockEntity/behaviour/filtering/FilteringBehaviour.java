// Stand-in for Create's FilteringBehaviour: a block entity's filter slot.
package com.simibubi.create.foundation.blockEntity.behaviour.filtering;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

public class FilteringBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<FilteringBehaviour> TYPE = new BehaviourType<>();

    protected ItemStack filter = ItemStack.EMPTY;
    protected ValueBoxTransform slotPositioning;

    public FilteringBehaviour(SmartBlockEntity be, ValueBoxTransform slot) {
        super(be);
        this.slotPositioning = slot;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public ItemStack getFilter() {
        return filter;
    }

    public ItemStack getFilter(Direction side) {
        return getFilter();
    }

    /**
     * Stores the stack as given, with no copy, callback or client sync, unlike Create's class.
     */
    public void setFilter(ItemStack stack) {
        this.filter = stack;
    }

    public boolean isActive() {
        return true;
    }

    public float getRenderDistance() {
        return 16;
    }

    public ValueBoxTransform getSlotPositioning() {
        return slotPositioning;
    }
}
