// Stand-in for Minecraft's Item: an item type.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    public Item() {}

    public Item(Properties properties) {}

    @Override
    public Item asItem() { return this; }

    /**
     * Keeps the id's colon; Minecraft replaces it with a dot.
     */
    public String getDescriptionId() { return "item." + BuiltInRegistries.ITEM.getKey(this); }

    public boolean hasCustomEntity(ItemStack stack) { return false; }

    public static class Properties {
    }
}
