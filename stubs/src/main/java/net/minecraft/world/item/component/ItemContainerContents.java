// Stand-in for Minecraft's ItemContainerContents: a container item's contents component.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    private final List<ItemStack> items;

    /**
     * Only EMPTY can exist here; Minecraft builds others with fromItems.
     */
    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    public Iterable<ItemStack> nonEmptyItems() { return items.stream().filter(s -> !s.isEmpty()).toList(); }

    @Override
    public boolean equals(Object o) { return o instanceof ItemContainerContents c && c.items.equals(items); }

    @Override
    public int hashCode() { return items.hashCode(); }
}
