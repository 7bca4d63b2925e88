package com.example.createtickcontroller.compat;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Single point for the sub-level caches' dependency on the plot
 * version hooks.
 *
 * If ANY of the hooks isn't applied, the caches stay OFF, through
 * {@link #available()}.
 */
public final class PlotVersions {

    private PlotVersions() {
    }

    /**
     * Prefix of the system properties the hooks set, one per part.
     */
    public static final String HOOKS_PROPERTY = "createtickcontroller.plotVersion.";

    /**
     * The hooks that must be in place for every cache to be usable.
     * Property = (HOOKS_PROPERTY + part): unset if the hook never ran,
     * empty if it is in place, otherwise what is missing.
     */
    public static final String[] PARTS = {
            "plot", "serverPlot", "chunk", "blockEntity", "rail"
    };

    // Classes loaded up front so their hooks have run before the
    // properties are read.
    private static final String[] PART_CLASSES = {
            "dev.ryanhcode.sable.sublevel.plot.LevelPlot",
            "dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot",
            "net.minecraft.world.level.chunk.LevelChunk",
            "net.minecraft.world.level.block.entity.BlockEntity",
            "com.simibubi.create.foundation.utility.BlockHelper",
    };

    /**
     * Null means not yet evaluated. Two threads racing here may both evaluate and log, but they
     * reach the same result.
     */
    private static volatile Boolean available;

    // Cached ServerLevelPlot class; a failed lookup is remembered so
    // Class.forName isn't retried.
    private static volatile Class<?> serverPlotClass;
    private static volatile boolean serverPlotClassFailed;

    /**
     * Whether every hook reported itself in place. Evaluated once; a log
     * says which path was taken.
     */
    public static boolean available() {
        Boolean a = available;
        if (a == null) {
            // Load the targets first so their hooks have had a chance
            // to run.
            for (String target : PART_CLASSES) {
                try {
                    // initialize = false loads a class without running its static initializers. A
                    // failure is ignored because a missing hook shows up below as an unset
                    // property.
                    Class.forName(target, false, PlotVersions.class.getClassLoader());
                } catch (Throwable ignored) {
                }
            }
            StringBuilder missing = new StringBuilder();
            for (String part : PARTS) {
                String v = System.getProperty(HOOKS_PROPERTY + part);
                // Only an empty value counts as in place. Both an unset and a non-empty value make
                // the caches unavailable.
                if (v == null) {
                    missing.append(part).append(":not applied ");
                } else if (!v.isEmpty()) {
                    missing.append(part).append(':').append(v).append(' ');
                }
            }
            // The answer is fixed for the rest of the process. A hook that reports in later is not
            // picked up.
            a = missing.length() == 0;
            available = a;
            if (a) {
                CreateTickController.LOGGER.info(
                        "[CTC] Sable plot versions: all hooks in place (1.7.3 sub-level caches usable)");
            } else {
                CreateTickController.LOGGER.warn(
                        "[CTC] Sable plot versions unavailable ({}): the 1.7.3 sub-level caches stay off",
                        missing.toString().trim());
            }
        }
        return a;
    }

    /**
     * Whether the installed SimulatedCoasters is exactly 0.1.5.
     * Evaluated once.
     */
    public static boolean coastersExact() {
        Boolean b = coastersExact;
        if (b == null) {
            // Exact string match. An absent mod or unreadable version gives null, which yields
            // false.
            b = "0.1.5".equals(modVersion("simulatedcoasters"));
            coastersExact = b;
        }
        return b;
    }

    private static volatile Boolean coastersExact;

    /**
     * The version of a mod from the NeoForge loading list, or
     * {@code null} if it's absent or can't be read.
     */
    public static String modVersion(String modId) {
        // Any failure reading the loading list is reported as null, the same as an absent mod.
        try {
            ModFileInfo file = LoadingModList.get().getModFileById(modId);
            if (file == null) return null;
            for (IModInfo mod : file.getMods()) {
                if (modId.equals(mod.getModId())) {
                    return mod.getVersion().toString();
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    // Versions of the supported mods.
    public static final String SABLE_SUPPORTED = "2.0.5|2.0.6";
    public static final String COASTERS_SUPPORTED = "0.1.5";
    public static final String LOCONAUTICS_SUPPORTED = "0.1.3BETA";

    // Per-part state of the hooks, on one line.
    public static String describe() {
        StringBuilder sb = new StringBuilder();
        for (String part : PARTS) {
            String v = System.getProperty(HOOKS_PROPERTY + part);
            sb.append(part).append('=')
                    .append(v == null ? "not applied"
                            : v.isEmpty() ? "ok" : "missing " + v)
                    .append(' ');
        }
        return sb.toString().trim();
    }

    // Whether the object is a Sable ServerLevelPlot; false when the
    // class can't be found.
    public static boolean isServerPlot(Object plot) {
        // After one failed lookup, every later call returns false without calling Class.forName
        // again.
        if (plot == null || serverPlotClassFailed) return false;
        Class<?> c = serverPlotClass;
        if (c == null) {
            try {
                c = Class.forName("dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot",
                        false, PlotVersions.class.getClassLoader());
                serverPlotClass = c;
            } catch (Throwable t) {
                serverPlotClassFailed = true;
                return false;
            }
        }
        return c.isInstance(plot);
    }

    public static long serverVersion(Object plot) {
        // Callers treat any negative result as "do not cache". available() is only reached for a
        // versioned server plot.
        if (plot instanceof PlotVersionDuck duck && isServerPlot(plot) && available()) {
            return duck.createTickController$plotVersion();
        }
        // No trusted version → -1: no cache.
        return -1L;
    }

    // null-safe: anything that isn't a versioned plot is ignored.
    public static void bumpLinked(Object linked) {
        if (linked instanceof PlotVersionDuck duck) {
            duck.createTickController$bumpPlotVersion();
        }
    }

    // Server ticks, for the SAFETY WINDOW. MIN_VALUE if there is no
    // running server.
    public static long serverTick() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? Long.MIN_VALUE : server.getTickCount();
    }

    public static int safetyTicks() {
        // Read on every call, so a config change applies to the next hit test.
        return TickControllerConfig.plotCacheSafetyTicks;
    }

    // One check out of N: true when the counter reaches a multiple
    // of N. 0 or less = never.
    public static boolean checkNow(AtomicLong counter) {
        int every = TickControllerConfig.plotCacheCheckEvery;
        // With every = 50, this returns true on calls 50, 100, 150, and so on. When every is 0 or
        // less, the short-circuit leaves the counter untouched.
        return every > 0 && (counter.incrementAndGet() % every) == 0;
    }

    // Counter of plot version bumps.
    public static final AtomicLong BUMPS = new AtomicLong();
}
