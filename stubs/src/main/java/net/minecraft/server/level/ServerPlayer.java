// Stand-in for Minecraft's ServerPlayer: a connected player with its server, profile and operator level.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        setUUID(profile.getId());
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public Component getName() {
        return Component.literal(getGameProfile().getName());
    }

    public int getPermissionLevel() {
        return server == null ? 0 : server.getProfilePermissions(getGameProfile());
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // Only sets level, position and rotation; Minecraft also moves the player between levels
        // and sends client packets.
        setLevel(level);
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), this, getPermissionLevel(), getGameProfile().getName(),
                getName());
    }
}
