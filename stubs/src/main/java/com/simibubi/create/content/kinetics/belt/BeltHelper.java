// Stand-in for Create's BeltHelper: belt segment positions and item poses.
package com.simibubi.create.content.kinetics.belt;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class BeltHelper {
    public static BlockPos getPositionForOffset(BeltBlockEntity controller, int offset) {
        return controller.getController().relative(controller.getMovementFacing(), offset);
    }

    public static Vec3 getVectorForOffset(BeltBlockEntity controller, float offset) {
        BlockPos p = controller.getController();
        return new Vec3(p.getX() + .5 + controller.getMovementFacing().getStepX() * offset, p.getY() + .5,
                p.getZ() + .5 + controller.getMovementFacing().getStepZ() * offset);
    }

    /**
     * Always false here; Create treats upright-tagged items as upright.
     */
    public static boolean isItemUpright(ItemStack stack) {
        return false;
    }
}
