// Stand-in for Create's PostboxBlockEntity: a postbox and the train station it tracks.
package com.simibubi.create.content.logistics.packagePort.postbox;

import com.simibubi.create.content.logistics.packagePort.PackagePortBlockEntity;
import com.simibubi.create.content.trains.station.GlobalStation;
import java.lang.ref.WeakReference;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PostboxBlockEntity extends PackagePortBlockEntity {
    public WeakReference<GlobalStation> trackedGlobalStation = new WeakReference<>(null);

    public PostboxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
