// Stand-in for Create's ChainConveyorBlockEntity: a chain conveyor, its links, packages and ports.
package com.simibubi.create.content.kinetics.chainConveyor;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ChainConveyorBlockEntity extends KineticBlockEntity {
    public record ConnectionStats(float tangentAngle, float chainLength, Vec3 start, Vec3 end) {
    }

    public Set<BlockPos> connections = new HashSet<>();
    public Map<BlockPos, ConnectionStats> connectionStats = new HashMap<>();
    /**
     * Values are plain Object here; Create types both port maps with its own connected-port class.
     */
    public Map<BlockPos, Object> loopPorts = new HashMap<>();
    public Map<BlockPos, Object> travelPorts = new HashMap<>();
    public ChainConveyorRoutingTable routingTable = new ChainConveyorRoutingTable();
    protected List<ChainConveyorPackage> loopingPackages = new ArrayList<>();
    protected Map<BlockPos, List<ChainConveyorPackage>> travellingPackages = new HashMap<>();

    public ChainConveyorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public List<ChainConveyorPackage> getLoopingPackages() {
        return loopingPackages;
    }

    public Map<BlockPos, List<ChainConveyorPackage>> getTravellingPackages() {
        return travellingPackages;
    }
}
