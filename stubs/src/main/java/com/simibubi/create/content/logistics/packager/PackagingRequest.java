// Stand-in for Create's PackagingRequest: one queued order line, read by the flow tracker.
package com.simibubi.create.content.logistics.packager;

import net.minecraft.world.item.ItemStack;

public record PackagingRequest(ItemStack item, int count, String address, int orderId) {
    public int getCount() {
        return count;
    }
}
