package com.example.createtickcontroller.web;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import net.minecraft.SharedConstants;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Locates the locally cached vanilla assets of the running Minecraft version under this
 * mod's config folder. Nothing is downloaded here; the files are only read when on disk.
 */
public final class VanillaAssetCache {

    private VanillaAssetCache() {}

    /**
     * One to 32 letters, digits, dots, underscores or hyphens. There are never slashes, so the
     * value stays a single path element.
     */
    private static final Pattern VERSION =
        Pattern.compile("^[0-9A-Za-z._-]{1,32}$");

    // Version of the running Minecraft, or null when it is not a safe folder name.
    static String mcVersion() {
        String v = null;
        // Throwable is caught, so a failure here only moves on to the loader's version.
        try { v = SharedConstants.getCurrentVersion().getName(); } catch (Throwable ignored) {}
        if (v == null || !VERSION.matcher(v).matches()) {
            try { v = FMLLoader.versionInfo().mcVersion(); }
            catch (Throwable ignored) {}
        }
        return v != null && VERSION.matcher(v).matches() ? v : null;
    }

    static Path folder(String version) {
        // The path is the config folder, then createtickcontroller/assets/, then the version.
        return FMLPaths.CONFIGDIR.get()
            .resolve("createtickcontroller").resolve("assets").resolve(version);
    }

    /** A cached language file of this Minecraft version (only fr_fr), when it is on disk. */
    static Path langFile(String lang) {
        try {
            String v = mcVersion();
            // Any language other than fr_fr gets null.
            if (v == null || !"fr_fr".equals(lang)) return null;
            var p = folder(v).resolve("lang").resolve(lang + ".json");
            return Files.isRegularFile(p) ? p : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The folder holding the cached {@code assets} tree, when a complete one is on disk. */
    static Path completedRoot() {
        try {
            String v = mcVersion();
            if (v == null) return null;
            var dir = folder(v);
            // Both the ".complete" marker and the assets folder are required. The version folder
            // is returned, not assets itself.
            return Files.isRegularFile(dir.resolve(".complete"))
                    && Files.isDirectory(dir.resolve("assets"))
                    ? dir : null;
        } catch (Exception e) {
            return null;
        }
    }

}
