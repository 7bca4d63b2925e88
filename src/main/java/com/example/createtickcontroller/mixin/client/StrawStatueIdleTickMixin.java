package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.StatueIdleTick;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.WalkAnimationState;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class StrawStatueIdleTickMixin extends Entity {

    @Shadow protected int lerpSteps;
    @Shadow protected int lerpHeadSteps;
    @Shadow public int hurtTime;
    @Shadow public int deathTime;
    @Shadow public boolean swinging;
    @Shadow public float attackAnim;
    @Shadow public float oAttackAnim;
    @Shadow public float yBodyRot;
    @Shadow public float yBodyRotO;
    @Shadow public float yHeadRot;
    @Shadow public float yHeadRotO;
    @Shadow @Final public WalkAnimationState walkAnimation;
    @Shadow @Final private static EntityDataAccessor<List<ParticleOptions>> DATA_EFFECT_PARTICLES;

    protected StrawStatueIdleTickMixin(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * Injected into every LivingEntity, so the statue check comes first and other entities keep
     * their normal tick.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$statueIdleTick(CallbackInfo ci) {
        if (!StatueIdleTick.active() || !StatueIdleTick.isStatue(this)) {
            return;
        }

        // Only client-side statues are ever skipped; server ticks always run in full.
        Level world = this.level();
        if (world == null || !world.isClientSide) {
            return;
        }

        // A client-side statue at rest skips its tick, except every 16th tick
        // (staggered by entity id) and the first one, which run in full.
        // Anything unusual falls through to the full tick.
        if (!this.firstTick
                && (this.tickCount + this.getId() & 15) != 0
                && !this.isPassenger()
                && !this.isVehicle()
                && this.lerpSteps == 0
                && this.lerpHeadSteps == 0
                && this.hurtTime == 0
                && this.deathTime == 0
                && !((LivingEntity) (Object) this).isDeadOrDying()
                && !this.swinging
                && this.attackAnim == 0.0F
                && this.oAttackAnim == 0.0F
                && this.yBodyRot == this.yBodyRotO
                && this.yHeadRot == this.yHeadRotO
                && this.walkAnimation.speed() == 0.0F
                && this.walkAnimation.speed(0.0F) == 0.0F
                && Vec3.ZERO.equals(this.getDeltaMovement())
                && !this.isOnFire()
                && this.getRemainingFireTicks() <= 0
                && this.entityData.get(DATA_EFFECT_PARTICLES).isEmpty()
                && StatueIdleTick.statueAtRest(this)) {
            // Cancelling at HEAD skips the entire tick for this call; skipped and full count each
            // outcome.
            StatueIdleTick.skipped++;
            ci.cancel();
            return;
        }

        // Reached on the first tick, on the staggered 16th tick, or when any rest condition fails.
        // The mask applies to tickCount + id, so with id 5 full ticks fall at tickCount 11, 27,
        // 43, since 11 + 5 = 16.
        StatueIdleTick.full++;
    }
}
