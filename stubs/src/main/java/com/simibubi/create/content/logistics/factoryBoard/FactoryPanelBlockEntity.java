// Stand-in for Create's FactoryPanelBlockEntity: a block holding up to four factory gauges.
package com.simibubi.create.content.logistics.factoryBoard;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FactoryPanelBlockEntity extends SmartBlockEntity {
    /**
     * Empty here, so activePanels gives 0; Create puts a behaviour in for every slot.
     */
    public Map<FactoryPanelBlock.PanelSlot, FactoryPanelBehaviour> panels = new EnumMap<>(FactoryPanelBlock.PanelSlot.class);
    public boolean restocker;

    public FactoryPanelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public int activePanels() {
        int n = 0;
        for (FactoryPanelBehaviour b : panels.values()) if (b.isActive()) n++;
        return n;
    }
}
