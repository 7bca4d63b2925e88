/*
 * Exposes the private properties array of ItemOverrides through a generated getter.
 */
package com.example.createtickcontroller.mixin.client;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to {@link ItemOverrides}' private {@code properties} array.
 */
@Mixin(ItemOverrides.class)
public interface ItemOverridesPropertiesAccessor {
    /**
     * Returns the field's array itself, so any writes to it affect the overrides.
     */
    @Accessor("properties")
    ResourceLocation[] createTickController$properties();
}
