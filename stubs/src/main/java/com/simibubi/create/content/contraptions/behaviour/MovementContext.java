// Stand-in for Create's MovementContext: one actor block on a moving contraption.
package com.simibubi.create.content.contraptions.behaviour;

import com.simibubi.create.content.contraptions.Contraption;
import java.util.function.UnaryOperator;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class MovementContext {
    public BlockState state;
    public BlockPos localPos;
    public Vec3 motion = Vec3.ZERO;
    public Vec3 relativeMotion = Vec3.ZERO;
    public UnaryOperator<Vec3> rotation = v -> v;
    public Contraption contraption;

    public MovementContext(BlockState state, BlockPos localPos, Contraption contraption) {
        this.state = state;
        this.localPos = localPos;
        this.contraption = contraption;
    }

    public float getAnimationSpeed() {
        // This is just the motion length times 20, so a length of 0.05 gives 1, unlike Create,
        // which checks for stalls and rounds the speed in steps.
        return (float) (motion.length() * 20);
    }
}
