// Stand-in for Create's PackagePortTarget: where a frogport sends its packages.
package com.simibubi.create.content.logistics.packagePort;

import net.minecraft.core.BlockPos;

public abstract class PackagePortTarget {
    public BlockPos relativePos;

    public PackagePortTarget(BlockPos relativePos) {
        this.relativePos = relativePos;
    }

    public static class ChainConveyorFrogportTarget extends PackagePortTarget {
        public float chainPos;
        public BlockPos connection;

        public ChainConveyorFrogportTarget(BlockPos relativePos, float chainPos, BlockPos connection) {
            super(relativePos);
            this.chainPos = chainPos;
            this.connection = connection;
        }
    }

    public static class TrainStationFrogportTarget extends PackagePortTarget {
        public TrainStationFrogportTarget(BlockPos relativePos) {
            super(relativePos);
        }
    }
}
