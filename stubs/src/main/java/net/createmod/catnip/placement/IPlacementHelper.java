// Stand-in for Catnip's IPlacementHelper: a block placement assistant for some held items.
package net.createmod.catnip.placement;

import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;

public interface IPlacementHelper {
    Predicate<ItemStack> getItemPredicate();

    default boolean matchesItem(ItemStack item) {
        return getItemPredicate().test(item);
    }
}
