package com.example.createtickcontroller.compat;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;

import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

/**
 * Detects whether Create Lazy Tick is installed, and whether both its lazy tick and its lazy belt options are
 * enabled. When they are, belts are handled by Lazy Tick and CTC's belt backoff is inactive.
 */
public final class LazyTickBelts {

    private LazyTickBelts() {
    }

    /** What the loaded Lazy Tick config says, as far as we could read it. */
    public enum State {
        /** Lazy Tick is not installed: this is purely about CTC's own belt backoff. */
        ABSENT,
        /** Installed, with lazy tick and lazy belts both enabled; CTC's belt backoff is therefore inactive. */
        HANDLED,
        /** Installed, but lazy tick or lazy belts is disabled. CTC's belt backoff applies. */
        LAZY_BELTS_OFF,
        /** Installed but the config could not be read; assumed handled. */
        HANDLED_ASSUMED
    }

    private static volatile Boolean installed;
    private static Method enableLazyTick;
    private static Method enableLazyBelt;

    /** The current state, re-computed at most once per second. */
    public static synchronized State state() {
        // If the wall clock steps back, the cached value is kept until the difference reaches 1000
        // ms again.
        long now = System.currentTimeMillis();
        State c = cached;
        if (c != null && now - cachedAt < 1000) {
            return c;
        }
        c = compute();
        cached = c;
        cachedAt = now;
        return c;
    }

    private static State compute() {
        Boolean inst = installed;
        if (inst == null) {
            try {
                // The installed answer is cached for good; a throwing lookup counts as not
                // installed.
                inst = ModList.get().isLoaded("createlazytick");
            } catch (Throwable t) {
                inst = false;
            }
            installed = inst;
        }
        if (!inst) {
            return State.ABSENT;
        }
        if (reflectFailed) {
            return State.HANDLED_ASSUMED;
        }
        // Reads Lazy Tick's config getters reflectively; the Method lookups are cached.
        try {
            if (enableLazyTick == null) {
                Class<?> cfg = Class.forName("net.pinkcats.createlazytick.config.ServerConfig");
                enableLazyTick = cfg.getMethod("getEnableLazyTick");
                enableLazyBelt = cfg.getMethod("getEnableLazyBelt");
            }
            // Static getters, so they are invoked with a null receiver. A null return fails
            // unboxing and yields HANDLED_ASSUMED.
            boolean lazyTick = (Boolean) enableLazyTick.invoke(null);
            boolean lazyBelts = (Boolean) enableLazyBelt.invoke(null);
            return lazyTick && lazyBelts ? State.HANDLED : State.LAZY_BELTS_OFF;
        } catch (Throwable t) {
            // Other failures, such as errors thrown inside the getters, are retried on the next
            // recompute, at most once per second.
            if (t instanceof ClassNotFoundException || t instanceof NoSuchMethodException) {
                reflectFailed = true; // stays "assumed handled" from here on; do not retry the failing lookup every second
            }
            return State.HANDLED_ASSUMED;
        }
    }

    private static boolean reflectFailed;
    private static volatile boolean logged;
    private static volatile State cached;
    private static volatile long cachedAt;

    /**
     * Logs once, when Lazy Tick is installed, whether CTC's belt backoff applies or is inactive because Lazy Tick
     * handles the belts.
     */
    public static void logOnce() {
        if (logged) {
            return;
        }
        State s = state();
        if (s == State.ABSENT) {
            return;
        }
        // Set before logging, so it logs once until reset. The ABSENT state never sets it.
        logged = true;
        if (s == State.LAZY_BELTS_OFF) {
            CreateTickController.LOGGER.info("[CTC] Create Lazy Tick is installed with its belt tick disabled: "
                    + "CTC's belt backoff (backoff.belts) applies.");
        } else {
            CreateTickController.LOGGER.info("[CTC] Belts are handled by Create Lazy Tick: CTC's belt "
                    + "backoff (backoff.belts = {}) is inactive (Lazy Tick replaces Create's belt tick before it "
                    + "can run).", TickControllerConfig.beltBackoff);
        }
    }

    /** One French line for the report: what governs the belts. */
    public static String reportLine() {
        // The switch covers every State, so adding a constant requires a new line here.
        return switch (state()) {
            case ABSENT -> "tapis : option belts de CTC "
                    + (TickControllerConfig.beltBackoff ? "active" : "désactivée")
                    + " (Create Lazy Tick absent)";
            case HANDLED -> "tapis : gérés par Create Lazy Tick (option belts de CTC inactive)";
            case LAZY_BELTS_OFF -> "tapis : Create Lazy Tick installé mais ses tapis sont désactivés : "
                    + "option belts de CTC " + (TickControllerConfig.beltBackoff ? "active" : "désactivée");
            case HANDLED_ASSUMED -> "tapis : gérés par Create Lazy Tick (option belts de CTC inactive ; "
                    + "config de Lazy Tick illisible, supposée active)";
        };
    }

    /** Re-read on next call, and log again. */
    public static void reset() {
        // Only the config values are read again; the installed flag, reflectFailed and the Method
        // lookups stay cached.
        cached = null;
        logged = false;
    }
}
