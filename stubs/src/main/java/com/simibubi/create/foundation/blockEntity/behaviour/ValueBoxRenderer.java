// Stand-in for Create's ValueBoxRenderer: draws filter slot items (its Z offset is invoked by the mod).
package com.simibubi.create.foundation.blockEntity.behaviour;

import net.minecraft.world.item.Item;

public class ValueBoxRenderer {
    private static float customZOffset(Item item) {
        return 0;
    }
}
