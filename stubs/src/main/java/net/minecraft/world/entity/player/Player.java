// Stand-in for Minecraft's Player: a player entity.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final GameProfile gameProfile;
    private final ItemCooldowns cooldowns = new ItemCooldowns();

    protected Player(Level level) { this(level, null); }

    protected Player(Level level, GameProfile gameProfile) {
        // No entity type here; Minecraft passes the player entity type.
        super(null, level);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public Inventory getInventory() { return inventory; }

    @Override
    public Component getName() { return Component.literal(gameProfile == null ? "Player" : gameProfile.getName()); }

    /**
     * Always false; Minecraft reports true while a spyglass is in use.
     */
    public boolean isScoping() { return false; }

    public ItemCooldowns getCooldowns() { return cooldowns; }
}
