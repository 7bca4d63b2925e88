// Stand-in for Create's PackageEntity: a package lying in the world.
package com.simibubi.create.content.logistics.box;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class PackageEntity extends LivingEntity {
    public ItemStack box = ItemStack.EMPTY;

    public PackageEntity(EntityType<? extends PackageEntity> type, Level level) {
        super(type, level);
    }
}
