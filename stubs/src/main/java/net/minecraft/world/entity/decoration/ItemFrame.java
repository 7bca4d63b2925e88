// Stand-in for Minecraft's ItemFrame: an item frame entity.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;

public class ItemFrame extends Entity {
    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }

    /**
     * Always empty; Minecraft returns the framed item.
     */
    public ItemStack getItem() { return ItemStack.EMPTY; }

    public MapId getFramedMapId(ItemStack stack) { return stack.get(DataComponents.MAP_ID); }
}
