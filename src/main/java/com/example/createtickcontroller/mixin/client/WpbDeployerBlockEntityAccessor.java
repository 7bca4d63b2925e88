/*
 * Mixin accessor that lets client code read the deployer block entity's private heldItem field by
 * casting a DeployerBlockEntity to this interface; the field name is not remapped.
 */
package com.example.createtickcontroller.mixin.client;

import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Acessor do item segurado pelo deployer.
 */
@Mixin(value = DeployerBlockEntity.class, remap = false)
public interface WpbDeployerBlockEntityAccessor {
    @Accessor(value = "heldItem", remap = false)
    ItemStack createTickController$getHeldItem();
}
