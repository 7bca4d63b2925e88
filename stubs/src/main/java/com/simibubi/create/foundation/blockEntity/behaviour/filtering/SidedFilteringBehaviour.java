// Stand-in for Create's SidedFilteringBehaviour: one filter per block side.
package com.simibubi.create.foundation.blockEntity.behaviour.filtering;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

public class SidedFilteringBehaviour extends FilteringBehaviour {
    protected final Map<Direction, ItemStack> sidedFilters = new EnumMap<>(Direction.class);

    public SidedFilteringBehaviour(SmartBlockEntity be, ValueBoxTransform slot) {
        super(be, slot);
    }

    @Override
    public ItemStack getFilter(Direction side) {
        return sidedFilters.getOrDefault(side, ItemStack.EMPTY);
    }
}
