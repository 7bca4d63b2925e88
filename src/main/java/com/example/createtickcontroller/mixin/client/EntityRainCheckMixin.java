/*
 * Wraps the water, rain or bubble test inside the living-entity base tick so EntityRainCheck can
 * answer it for some entities. When canSkip is true the answer comes from EntityRainCheck.skipped.
 * Otherwise the vanilla test runs unchanged.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.lows.EntityRainCheck;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * {@code LivingEntity.baseTick}: the {@code isInWaterRainOrBubble()} check that decides whether
 * to put out the entity's fire is skipped where {@link EntityRainCheck#canSkip} allows it.
 */
@Mixin(LivingEntity.class)
public abstract class EntityRainCheckMixin {

    /**
     * require = 0 means a missing call site does not stop loading; the wrap then never applies.
     */
    @WrapOperation(method = "baseTick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;isInWaterRainOrBubble()Z"), require = 0)
    private boolean createTickController$rainCheck(LivingEntity entity, Operation<Boolean> original) {
        // skipped is handed the original operation too, so it still has the real test at hand.
        return EntityRainCheck.canSkip(entity) ? EntityRainCheck.skipped(entity, original) : original.call(entity);
    }
}
