/*
 * Short-circuits a block-shape test inside the client's random animate tick. Near biomes without
 * ambient particles, the test reports true, so the biome particle lookup guarded by it is never
 * reached.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.MiscAmbientBiomeCheck;
import com.example.createtickcontroller.client.MiscRenderSwitches;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * {@code ClientLevel.doAnimateTick} looks up the biome's ambient particle only where the block is
 * not a full collision cube. Where {@link MiscAmbientBiomeCheck} knows no biome around the
 * position has an ambient particle, that test answers "full" so the biome lookup is skipped; no
 * particle and no random draw is lost.
 */
@Mixin(ClientLevel.class)
public abstract class AnimateTickBiomeSkipMixin {

    /**
     * The original shape test is still called, never replaced; its answer can only be widened from
     * false to true.
     */
    @WrapOperation(method = "doAnimateTick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/state/BlockState;isCollisionShapeFullBlock(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Z"),
            require = 0)
    private boolean createTickController$noAmbientBiome(BlockState state, BlockGetter getter, BlockPos pos,
            Operation<Boolean> original) {
        // Because && binds tighter than ||, a full block returns true without consulting the
        // switch. Otherwise the result is true only when the switch is on and the biome check
        // finds no ambient-particle biome at the position. The cast to Level holds because this
        // mixin is applied to ClientLevel.
        return original.call(state, getter, pos) || MiscRenderSwitches.animateTickBiomeSkip
                && MiscAmbientBiomeCheck.noAmbientParticleBiome((Level) (Object) this, pos.getX(), pos.getY(), pos.getZ());
    }
}
