/*
 * Exposes private fields of the Create mechanical arm block entity as getters that Mixin
 * generates. A caller casts an ArmBlockEntity to this interface to read the held item, the current
 * phase and four LerpedFloat angles, and field names are not remapped.
 */
package com.example.createtickcontroller.mixin.client;

import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Acessores dos campos do braço mecânico: item segurado, fase e ângulos.
 */
@Mixin(value = ArmBlockEntity.class, remap = false)
public interface WpbArmBlockEntityAccessor {
    @Accessor(value = "heldItem", remap = false)
    ItemStack createTickController$getHeldItem();

    @Accessor(value = "phase", remap = false)
    ArmBlockEntity.Phase createTickController$getPhase();

    /**
     * The four angle getters return the LerpedFloat objects held by the arm, not copies, so any
     * state change made through them acts on the arm itself.
     */
    @Accessor(value = "baseAngle", remap = false)
    LerpedFloat createTickController$getBaseAngle();

    @Accessor(value = "lowerArmAngle", remap = false)
    LerpedFloat createTickController$getLowerArmAngle();

    @Accessor(value = "upperArmAngle", remap = false)
    LerpedFloat createTickController$getUpperArmAngle();

    @Accessor(value = "headAngle", remap = false)
    LerpedFloat createTickController$getHeadAngle();
}
