package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.compat.PlotLinkDuck;
import com.example.createtickcontroller.compat.PlotVersions;
import com.simibubi.create.foundation.utility.BlockHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Bumps the linked plot's version after Create's
 * {@code BlockHelper.placeRailWithoutUpdate}, so cached per-plot scans are
 * invalidated by a rail placement. Only chunks linked to a plot
 * ({@link PlotLinkDuck}) are affected. */
@Mixin(value = BlockHelper.class, remap = false)
public abstract class CreateRailPlotVersionMixin {
    /**
     * This fires only on a normal return. If the placement throws, the version is not bumped.
     */
    @Inject(method = "placeRailWithoutUpdate", at = @At("RETURN"), require = 0)
    private static void createTickController$pvRailPlaced(Level level, BlockState state, BlockPos pos, CallbackInfo ci) {
        if (level == null || pos == null) return;
        // Declared as Object so the check against the PlotLinkDuck interface compiles. Chunks that
        // are not linked to a plot bump nothing.
        Object chunk = level.getChunkAt(pos);
        if (chunk instanceof PlotLinkDuck duck) {
            PlotVersions.bumpLinked(duck.createTickController$linkedPlot());
        }
    }
}
