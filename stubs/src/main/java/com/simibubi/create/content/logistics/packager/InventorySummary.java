// Stand-in for Create's InventorySummary: item counts of an inventory or a network.
package com.simibubi.create.content.logistics.packager;

import com.simibubi.create.content.logistics.BigItemStack;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class InventorySummary {
    public static final InventorySummary EMPTY = new InventorySummary();

    private final Map<Item, List<BigItemStack>> items = new IdentityHashMap<>();
    private List<BigItemStack> stacksByCount;
    private int totalCount;
    public int contributingLinks;

    public Map<Item, List<BigItemStack>> getItemMap() {
        return items;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void add(InventorySummary summary) {
        for (List<BigItemStack> l : summary.items.values())
            for (BigItemStack b : l) add(b.stack, b.count);
        contributingLinks += summary.contributingLinks;
    }

    public void add(ItemStack stack) {
        add(stack, stack.getCount());
    }

    public void add(ItemStack stack, int count) {
        if (stack.isEmpty() || count == 0) return;
        stacksByCount = null;
        List<BigItemStack> l = items.computeIfAbsent(stack.getItem(), k -> new ArrayList<>());
        // Counts here grow without limit, while Create's summary stops raising totals that have
        // reached BigItemStack.INF.
        totalCount += count;
        for (BigItemStack b : l) {
            if (ItemStack.isSameItemSameComponents(b.stack, stack)) {
                b.count += count;
                return;
            }
        }
        l.add(new BigItemStack(stack.copyWithCount(1), count));
    }
}
