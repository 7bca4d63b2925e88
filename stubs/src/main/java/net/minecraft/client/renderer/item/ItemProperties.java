// Stand-in for Minecraft's ItemProperties: the item property registry.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemProperties {
    private static final Map<ResourceLocation, ItemPropertyFunction> GENERIC_PROPERTIES = new HashMap<>();
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    /**
     * Both maps stay empty here, so this always returns null. Minecraft's registry starts out
     * holding built-in properties, such as the compass angle.
     */
    public static ItemPropertyFunction getProperty(ItemStack stack, ResourceLocation name) {
        ItemPropertyFunction f = GENERIC_PROPERTIES.get(name);
        if (f != null) return f;
        Map<ResourceLocation, ItemPropertyFunction> m = PROPERTIES.get(stack.getItem());
        return m == null ? null : m.get(name);
    }
}
