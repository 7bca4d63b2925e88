// Stand-in for Minecraft's DataComponents: the vanilla data component types the code refers to.
package net.minecraft.core.component;

import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    public static final DataComponentType<ResolvableProfile> PROFILE = new DataComponentType<>() {};
    public static final DataComponentType<ItemContainerContents> CONTAINER = new DataComponentType<>() {};
    public static final DataComponentType<MapId> MAP_ID = new DataComponentType<>() {};

    private DataComponents() {}
}
