// Stand-in for Minecraft's ItemCooldowns: a player's per-item cooldowns.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Float> cooldowns = new HashMap<>();

    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0.0F) > 0.0F; }

    public float getCooldownPercent(Item item, float partialTick) { return cooldowns.getOrDefault(item, 0.0F); }

    public void addCooldown(Item item, int ticks) { cooldowns.put(item, 1.0F); }

    public void removeCooldown(Item item) { cooldowns.remove(item); }
}
