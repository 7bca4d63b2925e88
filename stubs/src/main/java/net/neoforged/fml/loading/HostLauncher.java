// Stand-in for NeoForge's launcher: constructs the mods of the mods.toml, posts the host's start-up events, ticks the server and runs typed commands.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.simibubi.create.AllBlockEntityTypes;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class HostLauncher {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    public final Dist dist;
    public final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    /** The dedicated server; null on the client dist. */
    public final MinecraftServer server;
    public final List<Object> mods = new ArrayList<>();

    /** Usage: {@code server|client [gameDir]}; reads commands from standard input until {@code stop} or its end. */
    public static void main(String[] args) throws Exception {
        Dist dist = args.length > 0 && args[0].equals("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        new HostLauncher(dist, Path.of(args.length > 1 ? args[1] : "run"))
                .serve(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /** Loads the mods and starts them up to ServerStartedEvent (server) or client command registration (client). */
    public HostLauncher(Dist dist, Path gameDir) throws Exception {
        this.dist = dist;
        FMLEnvironment.dist = dist;
        FMLPaths.loadAbsolutePaths(gameDir);
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        // Like FML, read the mods.toml and the classes' annotations from the folder that holds them.
        Path root = Path.of(HostLauncher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml").toURI()).getParent().getParent();
        List<ClassNode> annotated = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode n = new ClassNode();
                new ClassReader(Files.readAllBytes(f)).accept(n, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (n.visibleAnnotations != null) annotated.add(n);
            }
        }
        Config toml = TomlFormat.instance().createParser().parse(Files.readString(root.resolve("META-INF/neoforge.mods.toml")));
        for (Config m : toml.<List<Config>>get("mods")) {
            String id = m.get("modId");
            ModConfigs.unregister(id);
            ModContainer container = new ModContainer(id, m.get("version"), modBus);
            for (ClassNode n : annotated) {
                if (id.equals(value(n, MOD, "value"))) {
                    // Needs a public constructor of exactly (IEventBus, ModContainer); FML also
                    // accepts other parameter combinations, such as one with Dist.
                    mods.add(Class.forName(n.name.replace('/', '.')).getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container));
                }
            }
            // @EventBusSubscriber classes of this mod, on the bus and for the dists their annotation names.
            for (ClassNode n : annotated) {
                Object dists = value(n, SUBSCRIBER, "value"), modid = value(n, SUBSCRIBER, "modid"), bus = value(n, SUBSCRIBER, "bus");
                if (dists == null || !(modid.equals("") || modid.equals(id))) continue;
                if (dists instanceof List<?> l && l.stream().noneMatch(d -> ((String[]) d)[1].equals(dist.name()))) continue;
                boolean onMod = bus instanceof String[] b && b[1].equals("MOD");
                (onMod ? modBus : NeoForge.EVENT_BUS).register(Class.forName(n.name.replace('/', '.')));
            }
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        ModConfigs.loadConfigs(dist.isClient() ? ModConfig.Type.CLIENT : ModConfig.Type.SERVER, FMLPaths.CONFIGDIR.get());
        if (dist.isClient()) {
            server = null;
            // Create's client setup runs before this mod's.
            AllBlockEntityTypes.registerVisualizers();
            modBus.post(new FMLClientSetupEvent());
            NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
            return;
        }
        server = new MinecraftServer();
        // Only the overworld is created, while a Minecraft server also loads the Nether and the
        // End.
        new ServerLevel(server, Level.OVERWORLD);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        PermissionAPI.initializePermissionAPI();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** The value of an annotation's key: null without the annotation, "" when the key keeps its default. */
    private static Object value(ClassNode n, String annotation, String key) {
        for (AnnotationNode a : n.visibleAnnotations) {
            if (!a.desc.equals(annotation)) continue;
            for (int i = 0; a.values != null && i < a.values.size(); i += 2) if (a.values.get(i).equals(key)) return a.values.get(i + 1);
            return "";
        }
        return null;
    }

    /** One server tick: the queued tasks, then ServerTickEvent.Post. */
    public void tick() {
        server.tickServer(() -> NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server)));
    }

    /** Runs one input line as the console, {@code as <player> <command>} as that player (who logs in on first use), and returns what comes back. */
    public List<String> run(String line) {
        CommandSourceStack source;
        if (server == null) {
            source = new CommandSourceStack(null, null, null, 4, "Client", Component.literal("Client"));
        } else if (line.startsWith("as ")) {
            String[] words = line.split(" ", 3);
            source = player(words[1]).createCommandSourceStack();
            line = words.length > 2 ? words[2] : "";
        } else {
            source = server.createCommandSourceStack();
        }
        try {
            commands.execute(line, source);
        } catch (Exception e) {
            source.sendFailure(Component.literal(e instanceof CommandSyntaxException ? e.getMessage() : e.toString()));
        }
        return source.getMessages().stream().map(Component::getString).toList();
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
            server.getPlayerList().placeNewPlayer(player);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        }
        return player;
    }

    /** Posts ServerStoppingEvent (server dist). */
    public void stop() {
        if (server == null) return;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        ServerLifecycleHooks.handleServerStopped(server);
    }

    /** Reads lines until {@code stop} or end of input; on the server they run on the tick thread, which ticks 20 times a second. */
    public void serve(BufferedReader in, PrintStream out) throws Exception {
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
        ScheduledFuture<?> ticks = null;
        if (server != null) {
            ticker.submit(this::tick).get();
            // A failing tick is printed and ticking goes on, whereas a Minecraft server stops with
            // a crash report; without the catch, the executor would cancel all later ticks.
            ticks = ticker.scheduleAtFixedRate(() -> {
                try {
                    tick();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }, 50, 50, TimeUnit.MILLISECONDS);
        }
        // A stop line ends the loop here and is never run through the dispatcher, unlike a
        // Minecraft console, where stop is a registered command.
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            String command = line.strip();
            if (command.isEmpty()) continue;
            if (server == null) run(command).forEach(out::println);
            else server.execute(() -> run(command).forEach(out::println));
        }
        if (ticks != null) ticks.cancel(false);
        ticker.submit(() -> {
            if (server != null) server.runAllTasks();
            stop();
        }).get();
        ticker.shutdown();
    }
}
