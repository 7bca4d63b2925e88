// Stand-in for Create's FrogportBlockEntity: a frogport, read by the logistics view and diagnostics.
package com.simibubi.create.content.logistics.packagePort.frogport;

import com.simibubi.create.content.logistics.packagePort.PackagePortBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FrogportBlockEntity extends PackagePortBlockEntity {
    public boolean animationInProgress;
    private boolean failedLastExport;

    public FrogportBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isAnimationInProgress() {
        return animationInProgress;
    }
}
