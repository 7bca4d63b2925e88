// Stand-in for Minecraft's CommandSourceStack: who runs a command (console or player), its operator level, and the text sent back to it.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final List<Component> messages = new CopyOnWriteArrayList<>();
    private final List<Component> failures = new CopyOnWriteArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, int permissionLevel,
                              String textName, Component displayName) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        // allowLogging is ignored and the text is only recorded. Minecraft also sends it to the
        // source and may broadcast it to operators.
        messages.add(message.get());
    }

    public void sendFailure(Component message) {
        // Recorded as given in both lists. Minecraft sends the failure to the source styled red.
        messages.add(message);
        failures.add(message);
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    /** Everything sent to this source, in order (successes, failures and system messages). */
    public List<Component> getMessages() {
        return messages;
    }

    /** Only what was sent through sendFailure. */
    public List<Component> getFailures() {
        return failures;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here")).create();
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return displayName;
    }
}
