/*
 * Exposes the game's private static item property registry, which maps each item to its property
 * functions keyed by resource location, through a static accessor that Mixin implements on load.
 */
package com.example.createtickcontroller.mixin.client;

import java.util.Map;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemProperties.class)
public interface DecoItemPropertiesAccessor {

    @Accessor("PROPERTIES")
    static Map<Item, Map<ResourceLocation, ItemPropertyFunction>>
            createTickController$decoProperties() {
        // Never runs once the accessor is applied, because Mixin replaces this body.
        throw new AssertionError();
    }
}
