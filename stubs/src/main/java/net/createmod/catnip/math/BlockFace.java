// Stand-in for Catnip's BlockFace: a block position and one of its faces.
package net.createmod.catnip.math;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockFace extends Pair<BlockPos, Direction> {
    public BlockFace(BlockPos pos, Direction face) {
        super(pos, face);
    }

    public BlockPos getPos() {
        return first;
    }

    public Direction getFace() {
        return second;
    }

    public BlockPos getConnectedPos() {
        return first.relative(second);
    }

    public BlockFace getOpposite() {
        return new BlockFace(getConnectedPos(), second.getOpposite());
    }
}
