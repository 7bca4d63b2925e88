// Stand-in for Create's PackageItem: the package item and its address/order lookups.
package com.simibubi.create.content.logistics.box;

import com.simibubi.create.AllDataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PackageItem extends Item {
    public static boolean isPackage(ItemStack stack) {
        return stack != null && stack.getItem() instanceof PackageItem;
    }

    public static String getAddress(ItemStack stack) {
        return stack.getOrDefault(AllDataComponents.PACKAGE_ADDRESS, "");
    }

    public static int getOrderId(ItemStack stack) {
        return stack.getOrDefault(AllDataComponents.PACKAGE_ORDER_ID, -1);
    }
}
