// Stand-in for Create's GlobalStation: a train station on the rail graph.
package com.simibubi.create.content.trains.station;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class GlobalStation {
    public UUID id;
    public String name;
    public BlockPos blockEntityPos;
    public ResourceKey<Level> blockEntityDimension;

    public GlobalStation(UUID id, String name) {
        this.id = id;
        this.name = name;
    }
}
