// Stand-in for Registrate's ItemProviderEntry: a registered object that has an item form.
package com.tterrag.registrate.util.entry;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class ItemProviderEntry<R extends ItemLike, T extends R> extends RegistryEntry<R, T> implements ItemLike {
    public ItemProviderEntry(T value) {
        super(value);
    }

    @Override
    public Item asItem() {
        return get().asItem();
    }

    public boolean is(Item item) {
        return asItem() == item;
    }
}
