// Stand-in for Create's RecipeGridHandler: the items of connected crafters, by grid cell.
package com.simibubi.create.content.kinetics.crafter;

import java.util.HashMap;
import java.util.Map;
import net.createmod.catnip.data.Pair;
import net.minecraft.world.item.ItemStack;

public class RecipeGridHandler {
    public static class GroupedItems {
        Map<Pair<Integer, Integer>, ItemStack> grid = new HashMap<>();
    }
}
