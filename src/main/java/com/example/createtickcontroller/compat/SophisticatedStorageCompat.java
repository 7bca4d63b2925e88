/*
 * Hands a fixed list of Sophisticated Storage block-entity class names to TickControllerManager,
 * so those types fall under the tick divisors. This happens only when the config flag is on and
 * the mod is loaded. init must run after each config load, because that is the only point where
 * the list is replaced.
 */
package com.example.createtickcontroller.compat;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.config.TickControllerConfig;

import java.util.List;

/**
 * Puts Sophisticated Storage's ticking block entities under the global/per-type divisors
 * (flag {@code compatSophisticatedStorage}), through the external throttle list of
 * {@link TickControllerManager}. Matched by class name: no compile-time dependency.
 */
public final class SophisticatedStorageCompat {

    /**
     * The names are plain strings, so nothing here loads the classes or needs the mod on the
     * classpath.
     */
    private static final String PKG = "net.p3pp3rf1y.sophisticatedstorage.block.";

    /** Controller, storage link, I/O, input, output, and the upgradable containers. */
    private static final List<String> TYPES = List.of(
            PKG + "ControllerBlockEntity",
            PKG + "StorageLinkBlockEntity",
            PKG + "StorageIOBlockEntity",
            PKG + "StorageInputBlockEntity",
            PKG + "StorageOutputBlockEntity",
            PKG + "BarrelBlockEntity",
            PKG + "LimitedBarrelBlockEntity",
            PKG + "ChestBlockEntity",
            PKG + "ShulkerBoxBlockEntity");

    private SophisticatedStorageCompat() {}

    /** Called after each server config load: hands the types over, or an empty list. */
    public static void init() {
        boolean on = TickControllerConfig.compatSophisticatedStorage && loaded();
        // The call is made even when the feature is off, so an empty list replaces any list handed
        // over at an earlier load.
        TickControllerManager.setExternalThrottledTypes(on ? TYPES : List.of());
        if (on) {
            CreateTickController.LOGGER.info("[CTC] Sophisticated Storage throttling on for {} block entity types", TYPES.size());
        }
    }

    private static boolean loaded() {
        try {
            net.neoforged.fml.ModList list = net.neoforged.fml.ModList.get();
            // A null ModList, which means the query came too early, counts as not loaded.
            return list != null && list.isLoaded("sophisticatedstorage");
        } catch (Throwable t) {
            return false;
        }
    }
}
