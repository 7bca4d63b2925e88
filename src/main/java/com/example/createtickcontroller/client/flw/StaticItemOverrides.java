/*
 * Reports whether an item model's overrides are accepted as static for a given stack.
 * ItemOverrides.EMPTY is accepted. A plain ItemOverrides is accepted only if every property it
 * reads resolves to no function or to a lambda defined in ItemProperties. Of the subclasses, only
 * two named storage-mod classes are accepted, compared by class name.
 */
package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.mixin.client.ItemOverridesPropertiesAccessor;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class StaticItemOverrides {
    private static final String VANILLA_LAMBDA_PREFIX =
            "net.minecraft.client.renderer.item.ItemProperties$$Lambda";
    private static final String SS_BARREL =
            "net.p3pp3rf1y.sophisticatedstorage.client.render.BarrelBakedModelBase$BarrelItemOverrides";
    private static final String SS_SIMPLE_MATERIAL =
            "net.p3pp3rf1y.sophisticatedstorage.client.render.SimpleMaterialModel$SimpleMaterialItemOverrides";

    private StaticItemOverrides() {
    }

    static boolean isStatic(ItemOverrides overrides, ItemStack stack) {
        if (overrides == ItemOverrides.EMPTY) {
            return true;
        }

        Class<?> c = overrides.getClass();
        if (c == ItemOverrides.class) {
            // Null properties are treated as not static.
            ResourceLocation[] properties = ((ItemOverridesPropertiesAccessor) (Object) overrides).createTickController$properties();
            if (properties == null) {
                return false;
            }
            for (ResourceLocation id : properties) {
                ItemPropertyFunction fn = ItemProperties.getProperty(stack, id);
                // Any property function whose class name lacks the ItemProperties lambda prefix
                // makes the overrides non-static; a property with no function is skipped.
                if (fn != null && !fn.getClass().getName().startsWith(VANILLA_LAMBDA_PREFIX)) {
                    return false;
                }
            }
            return true;
        }

        String name = c.getName();
        // Every other subclass returns false.
        return name.equals(SS_BARREL) || name.equals(SS_SIMPLE_MATERIAL);
    }
}
