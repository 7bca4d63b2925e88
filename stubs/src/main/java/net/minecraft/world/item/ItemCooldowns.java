// Stand-in for Minecraft's ItemCooldowns: a player's per-item cooldowns.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Float> cooldowns = new HashMap<>();

    /**
     * Always 0 here, since nothing adds cooldowns.
     */
    public float getCooldownPercent(Item item, float partialTick) { return cooldowns.getOrDefault(item, 0.0F); }
}
