// Stand-in for Create's FactoryPanelPosition: a gauge's block and slot.
package com.simibubi.create.content.logistics.factoryBoard;

import net.minecraft.core.BlockPos;

public record FactoryPanelPosition(BlockPos pos, FactoryPanelBlock.PanelSlot slot) {
}
