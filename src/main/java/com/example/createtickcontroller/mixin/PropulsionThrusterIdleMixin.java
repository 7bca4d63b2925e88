package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.config.TickControllerConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips work on idle propulsion thrusters: a thruster that is not operational,
 * fully faded out and has no startup ticks left emits no plume particles, and
 * idle non-controller members skip their startup-state update.
 */
@Pseudo
@Mixin(targets = "dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity", remap = false)
public abstract class PropulsionThrusterIdleMixin {
    @Shadow
    private boolean wasOperational;

    @Shadow
    private float fadePower;

    @Shadow
    private int startupTicks;

    @Shadow
    private Vec3 previousParticleNozzleWorld;

    @Shadow
    private Vec3 previousParticleExhaustWorld;

    @Shadow
    private Vec3 previousParticleNozzleVelocity;

    // require = 0 on every injector in this file: a missing target only
    // disables the fix.
    @Inject(method = "emitResolvedParticles(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$skipIdlePlume(Level level, BlockPos pos, BlockState state, CallbackInfo ci) {
        if (!TickControllerConfig.propulsionThrusterFixes) return;
        // Idle needs all three: not operational, fadePower exactly 0.0F and zero startup ticks.
        // Any one failing keeps the full emission path.
        if (!this.wasOperational && this.fadePower == 0.0F && this.startupTicks == 0) {
            // The original body is cancelled below and will not update these. They are reset here,
            // with velocity set to Vec3.ZERO rather than null.
            this.previousParticleNozzleWorld = null;
            this.previousParticleExhaustWorld = null;
            this.previousParticleNozzleVelocity = Vec3.ZERO;
            ci.cancel();
        }
    }

    /**
     * Implemented by the target class; used to let controllers bypass the idle shortcut.
     */
    @Shadow
    public abstract boolean isController();

    /**
     * For an idle thruster that is not the controller, returns false from
     * {@code updateStartupState()} without running it. Controllers keep the
     * original path.
     */
    @Inject(method = "updateStartupState()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$idleMember(CallbackInfoReturnable<Boolean> cir) {
        if (!TickControllerConfig.propulsionThrusterFixes) return;
        // Uses the same idle test as the plume skip above.
        if (this.startupTicks == 0 && this.fadePower == 0.0F && !this.wasOperational) {
            // An idle controller still runs the original update.
            if (this.isController()) return;
            cir.setReturnValue(false);
        }
    }
}
