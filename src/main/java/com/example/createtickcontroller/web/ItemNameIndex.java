package com.example.createtickcontroller.web;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Item display names, read directly from the files that define them: the game's own
 * language files plus the ones every installed mod ships. A name therefore follows the
 * loaded modpack as it changes, with no list to update per modpack.
 *
 * The result is keyed "namespace:path".
 */
public final class ItemNameIndex {
    /** Most keys kept per language. */
    static final int MAX_KEYS = 100_000;
    /** The longest name kept. */
    static final int MAX_NAME = 64;
    /** Files larger than this are skipped. */
    static final int MAX_LANG_BYTES = 8 * 1024 * 1024;

    private ItemNameIndex() {}

    /**
     * Both maps are immutable once built. Names are looked up in fr first and then in en, so en is
     * the fallback for every French lookup.
     */
    private record Snapshot(Map<String, String> fr, Map<String, String> en) {}

    /**
     * Held for the whole build. snapshot() waits on it, so taking it means no build is running at
     * that moment.
     */
    private static final ReentrantLock BUILD_LOCK = new ReentrantLock();
    /**
     * Set while a build thread exists, so concurrent requests start at most one thread.
     */
    private static final AtomicBoolean BUILDING = new AtomicBoolean();
    private static volatile Snapshot current;
    /**
     * Bumped by invalidate(). A build that read an older value discards its result.
     */
    private static volatile int generation;

    private static final long BUILD_WAIT_SECONDS = 2;

    private static final int MAX_BUILD_ROUNDS = 3;

    /** Drops the built names and closes the opened vanilla jars; the next request rebuilds. */
    public static void invalidate() {
        // Bump before clearing, so a build that is running cannot publish names from before the
        // invalidation.
        generation++;
        current = null;
        for (var e : OPEN.entrySet()) {
            // The two-argument remove only drops the mapping if it still points to this
            // filesystem. A filesystem put in meanwhile by manualAssets() stays mapped.
            OPEN.remove(e.getKey(), e.getValue());
            try { e.getValue().close(); } catch (Exception ignored) {}
        }
    }

    public static void startBuild() {
        // Returns without doing anything when names are already built or a build thread is already
        // running. Only the caller that wins the flip starts one.
        if (current != null || !BUILDING.compareAndSet(false, true)) return;
        try {
            Thread t = new Thread(() -> {
                // The flag is cleared even when the build throws, so a later request can try
                // again.
                try { buildLocked(); } finally { BUILDING.set(false); }
            }, "CTC-ItemNames");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        } catch (Throwable e) {
            // If the thread could not be created, clear the flag so the next request retries
            // instead of waiting forever.
            BUILDING.set(false);
            CreateTickController.LOGGER.warn(
                "Logistics view names: could not start the index thread: {}", e.toString());
        }
    }

    private static void buildLocked() {
        BUILD_LOCK.lock();
        try {
            // At most three attempts. A round is retried only when invalidate() ran during it.
            // After three discarded rounds current stays null and callers get busy.
            for (int i = 0; i < MAX_BUILD_ROUNDS && current == null; i++) {
                int gen = generation;
                var b = build();
                // Publish only if no invalidate() happened since gen was read.
                if (gen == generation) current = b;
            }
        } catch (Throwable e) {
            CreateTickController.LOGGER.warn("Logistics view names: index build failed: {}", e.toString());
        } finally {
            BUILD_LOCK.unlock();
        }
    }

    /**
     * Names for these ids. Ids without a name are left out, so a caller can fall back to the
     * raw id instead of showing a blank. French uses the French string when there is one
     * and English otherwise.
     */
    public static Map<String, String> names(Collection<String> ids, boolean french) throws AssetIndex.BusyException {
        var s = snapshot();
        var out = new LinkedHashMap<String, String>();
        for (String id : ids) {
            int colon = id.indexOf(':');
            // Ids with no colon, or an empty namespace such as ":x", get no name.
            if (colon <= 0) continue;
            // Example: "mymod:gear/small" gives ".mymod.gear.small", looked up as
            // "item.mymod.gear.small" and then "block.mymod.gear.small".
            String suffix = "." + id.substring(0, colon) + "." + id.substring(colon + 1).replace('/', '.');
            String name = lookup(s, "item" + suffix, french);
            if (name == null) name = lookup(s, "block" + suffix, french);
            if (name != null) out.put(id, name);
        }
        return out;
    }

    private static String lookup(Snapshot s, String key, boolean french) {
        if (french) {
            String v = s.fr().get(key);
            if (v != null) return v;
        }
        return s.en().get(key);
    }

    /** With nothing built, starts the build and waits for it a short while; busy if it is still not done. */
    private static Snapshot snapshot() throws AssetIndex.BusyException {
        // Lock-free fast path once a snapshot is published.
        var s = current;
        if (s != null) return s;
        startBuild();
        try {
            // Waits up to two seconds for a running build. Holding the lock afterwards means no
            // build is in progress.
            if (!BUILD_LOCK.tryLock(BUILD_WAIT_SECONDS, TimeUnit.SECONDS)) throw newBusy();
        } catch (InterruptedException e) {
            // Restore the interrupt flag for the caller before reporting busy.
            Thread.currentThread().interrupt();
            throw newBusy();
        }
        try {
            s = current;
            // Still null here when the build failed or all its rounds were discarded.
            if (s == null) throw newBusy();
            return s;
        } finally {
            BUILD_LOCK.unlock();
        }
    }

    private static AssetIndex.BusyException newBusy() {
        return new AssetIndex.BusyException();
    }

    private static Snapshot build() {
        long start = System.nanoTime();
        var fr = new HashMap<String, String>(8192);
        var en = new HashMap<String, String>(8192);
        int files = 0;
        // The game's own English strings, the base both languages fall back to.
        try (var in = Language.class.getResourceAsStream("/assets/minecraft/lang/en_us.json")) {
            if (in != null && read(in, en)) files++;
        } catch (Exception e) {
            CreateTickController.LOGGER.debug("Logistics view names: vanilla en_us not readable: {}", e.toString());
        }
        // Vanilla's French from the local cache, when it is on disk.
        var dl = VanillaAssetCache.langFile("fr_fr");
        // Read before the configured and mod roots, so those override the cached French.
        if (dl != null) files += readFile(dl, fr) ? 1 : 0;

        // A configured vanilla assets folder or client jar.
        List<Path> roots = new ArrayList<>();
        var manual = manualAssets();
        if (manual != null) roots.add(manual);

        // A file that will not read is a file with no translations, not an error: the caller
        // falls back to the raw id.
        try {
            for (IModFileInfo info : ModList.get().getModFiles()) {
                try {
                    IModFile file = info.getFile();
                    Path assets = null;
                    // findResource may throw or return nothing. The jar's root path is the
                    // fallback.
                    try { assets = file.findResource("assets"); } catch (Exception ignored) {}
                    if (assets == null || !Files.isDirectory(assets)) {
                        assets = file.getSecureJar().getRootPath().resolve("assets");
                    }
                    if (Files.isDirectory(assets)) roots.add(assets);
                } catch (Exception e) {
                    // One bad file must not cost us the rest of the modpack.
                    CreateTickController.LOGGER.debug("Logistics view names: skipped a mod file: {}", e.toString());
                }
            }
        } catch (Exception e) {
            CreateTickController.LOGGER.warn("Logistics view names: could not list mod files: {}", e.toString());
        }

        for (Path assets : roots) {
            try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
                for (Path ns : namespaces) {
                    Path lang = ns.resolve("lang");
                    if (!Files.isDirectory(lang)) continue;
                    files += readFile(lang.resolve("en_us.json"), en) ? 1 : 0;
                    files += readFile(lang.resolve("fr_fr.json"), fr) ? 1 : 0;
                }
            } catch (Exception e) {
                CreateTickController.LOGGER.debug("Logistics view names: skipped {}: {}", assets, e.toString());
            }
        }

        CreateTickController.LOGGER.info(
            "Logistics view item names: {} French, {} English from {} lang files in {} ms",
            fr.size(), en.size(), files, (System.nanoTime() - start) / 1_000_000);
        // Immutable copies, so readers can share the snapshot without locking.
        return new Snapshot(Map.copyOf(fr), Map.copyOf(en));
    }

    /** Opened vanilla jars, reused between builds and closed by {@link #invalidate()}. */
    private static final Map<Path, FileSystem> OPEN = new ConcurrentHashMap<>();

    /**
     * The folder holding Minecraft's assets, from the configured path: either a folder
     * containing {@code assets} or a copy of the vanilla client jar.
     *
     * A jar is opened as a filesystem and read lazily under {@code /assets}; it is never
     * loaded whole into memory.
     */
    private static Path manualAssets() {
        String cfg = TickControllerConfig.logisticsViewVanillaAssetsPath;
        if (cfg == null || cfg.isBlank()) return null;
        try {
            // A relative setting is resolved against the game folder. An absolute one is used as
            // given.
            Path p = FMLPaths.GAMEDIR.get().resolve(cfg.trim()).toAbsolutePath().normalize();
            if (Files.isDirectory(p)) {
                Path assets = p.resolve("assets");
                return Files.isDirectory(assets) ? assets : null;
            }
            if (!Files.isRegularFile(p)) return null;
            var fs = OPEN.get(p);
            // Reuse the open jar between builds. It is reopened when invalidate() has closed it.
            if (fs == null || !fs.isOpen()) {
                // No class loader: only the installed filesystem providers are used.
                fs = FileSystems.newFileSystem(p, (ClassLoader) null);
                OPEN.put(p, fs);
            }
            Path assets = fs.getPath("/assets");
            return Files.isDirectory(assets) ? assets : null;
        } catch (Exception e) {
            CreateTickController.LOGGER.debug("Logistics view names: vanilla path not readable: {}", e.toString());
            return null;
        }
    }

    private static boolean readFile(Path file, Map<String, String> into) {
        try {
            // Size checked before opening. read() enforces the same cap for streams whose size is
            // unknown.
            if (!Files.isRegularFile(file) || Files.size(file) > MAX_LANG_BYTES) return false;
            try (var in = Files.newInputStream(file)) {
                return read(in, into);
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean read(InputStream in, Map<String, String> into) throws IOException {
        // Reads one byte past the cap to detect an oversized stream without reading it all. A file
        // of exactly MAX_LANG_BYTES is accepted.
        byte[] data = in.readNBytes(MAX_LANG_BYTES + 1);
        if (data.length > MAX_LANG_BYTES) return false;
        JsonElement root;
        try (Reader r = new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8)) {
            // The whole file is parsed before any put, so a malformed file adds nothing.
            root = JsonParser.parseReader(r);
        } catch (RuntimeException e) {
            return false;
        }
        if (!root.isJsonObject()) return false;
        JsonObject o = root.getAsJsonObject();
        for (var e : o.entrySet()) {
            String k = e.getKey();
            // Only item and block names are kept.
            if (!k.startsWith("item.") && !k.startsWith("block.")) continue;
            // Keys over 160 characters are skipped.
            if (k.length() > 160) continue;
            JsonElement v = e.getValue();
            if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString()
                    || (into.size() >= MAX_KEYS && !into.containsKey(k))) {
                continue;
            }
            // An entry that cleans to nothing is skipped.
            var name = clean(v.getAsString());
            // An empty result does not overwrite, so an earlier non-empty name for the key is
            // kept.
            if (!name.isEmpty()) into.put(k, name);
        }
        return true;
    }

    /** printf-style placeholders in lang strings: "%%" becomes a literal percent sign, the rest are dropped. */
    private static final Pattern PLACEHOLDER = Pattern.compile(
        "%%|%(?:\\d+\\$)?[-#+0,(]*\\d*(?:\\.\\d+)?[sdfSxX]");

    static String clean(String s) {
        if (s.indexOf('%') >= 0) {
            // Examples: "100%% Pure" becomes "100% Pure"; "Big %s Gear" becomes "Big  Gear", then
            // the doubled space becomes one.
            s = PLACEHOLDER.matcher(s).replaceAll(m -> m.group().equals("%%") ? "%" : "")
                .replaceAll(" {2,}", " ");
        }
        // Cut to MAX_NAME characters, dropping section-sign format codes and control
        // characters; a high surrogate left at the end by the cut is removed.
        var sb = new StringBuilder(Math.min(s.length(), MAX_NAME));
        // The limit counts UTF-16 chars, not code points.
        for (int i = 0; i < s.length() && sb.length() < MAX_NAME; i++) {
            char c = s.charAt(i);
            if (c == '\u00A7') {
                // A sign at the very end has nothing after it and simply ends the loop.
                i++;                       // the format code after the sign goes with it
            } else if (!Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        // A cut between a surrogate pair would otherwise leave half a character.
        if (sb.length() > 0 && Character.isHighSurrogate(sb.charAt(sb.length() - 1))) sb.setLength(sb.length() - 1);
        return sb.toString().strip();
    }
}
