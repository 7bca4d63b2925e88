// Stand-in for Minecraft's ItemModelShaper: item to model lookup.
package net.minecraft.client.renderer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

/**
 * Has no members beyond this lookup.
 */
public class ItemModelShaper {
    public BakedModel getItemModel(ItemStack stack) {
        // Always null here, unlike Minecraft's missing-model fallback.
        return null;
    }
}
