// Stand-in for Minecraft's MinecraftServer: tick count and tick times, task queue, and the levels and players it was given.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long[] tickTimesNanos = new long[100];
    private volatile Thread serverThread = Thread.currentThread();
    private volatile int tickCount;
    private String localIp = "";

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public int getProfilePermissions(GameProfile profile) {
        // Any operator gets level 4 here, unlike Minecraft, which returns the level stored in that
        // operator's ops entry.
        return playerList.isOp(profile) ? 4 : 0;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Tick durations, slot {@code tickCount % 100} holding the tick of that number. */
    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    public String getLocalIp() {
        return localIp;
    }

    /** The thread that runs the ticks: the one calling tickServer (the creating thread until then). */
    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs at once on the server thread; from any other thread it waits for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** One server tick: queued tasks, then tick count and level times advance, {@code tick} runs (the tick events), and its duration is recorded. */
    public void tickServer(Runnable tick) {
        serverThread = Thread.currentThread();
        runAllTasks();
        long start = System.nanoTime();
        tickCount++;
        for (ServerLevel level : getAllLevels()) level.tick(() -> true);
        tick.run();
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - start;
    }

    /** The console's command source: operator level 4. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), null, 4, "Server", Component.literal("Server"));
    }
}
