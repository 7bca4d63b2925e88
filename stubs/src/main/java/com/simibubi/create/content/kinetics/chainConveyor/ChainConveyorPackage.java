// Stand-in for Create's ChainConveyorPackage: a package riding a chain conveyor.
package com.simibubi.create.content.kinetics.chainConveyor;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class ChainConveyorPackage {
    private static int nextId;

    public float chainPosition;
    public ItemStack item;
    public int netId;
    public Vec3 worldPosition;

    public ChainConveyorPackage(float chainPosition, ItemStack item) {
        this.chainPosition = chainPosition;
        this.item = item;
        this.netId = ++nextId;
    }
}
