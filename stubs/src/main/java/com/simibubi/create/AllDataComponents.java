// Stand-in for Create's AllDataComponents: the item components a package carries.
package com.simibubi.create;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.component.ItemContainerContents;

public class AllDataComponents {
    /**
     * These have no codec or network codec, unlike Create's types, which are made with a builder.
     */
    public static final DataComponentType<ItemContainerContents> PACKAGE_CONTENTS = new DataComponentType<>() {};
    public static final DataComponentType<String> PACKAGE_ADDRESS = new DataComponentType<>() {};
    public static final DataComponentType<Integer> PACKAGE_ORDER_ID = new DataComponentType<>() {};
}
