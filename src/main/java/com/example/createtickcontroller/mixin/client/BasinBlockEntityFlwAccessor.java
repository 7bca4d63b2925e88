/*
 * Mixin accessor interface that gives read access to two private fields of Create's basin block
 * entity: its modifiable item handler and its lerped ingredient rotation.
 */
package com.example.createtickcontroller.mixin.client;

import com.simibubi.create.content.processing.basin.BasinBlockEntity;

import net.createmod.catnip.animation.LerpedFloat;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for {@code BasinBlockEntity}'s item capability and ingredient
 * rotation.
 */
@Mixin(value = BasinBlockEntity.class, remap = false)
public interface BasinBlockEntityFlwAccessor {
    /**
     * remap = false keeps the field name as written, because Minecraft's mappings do not cover
     * these Create fields.
     */
    @Accessor(value = "itemCapability", remap = false)
    IItemHandlerModifiable createTickController$getItemCapability();

    @Accessor(value = "ingredientRotation", remap = false)
    LerpedFloat createTickController$getIngredientRotation();
}
