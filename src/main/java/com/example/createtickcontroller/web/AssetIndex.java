package com.example.createtickcontroller.web;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * The server-side item-model index the Logistics View stages dressed items from.
 * <p>
 * Sources are the staged vanilla asset cache, an optional manually configured vanilla path, and every mod
 * file's {@code assets} root ({@code ModFile.findResource("assets")}, falling back to
 * {@code SecureJar.getRootPath()}). The index maps a resource key ({@code ns:path}) to the {@link Source}
 * that provides it; texture/model/obj/mtl CONTENT is read and cached lazily.
 * <p>
 * Nothing here is tied to any particular mod. Reads are size-capped and resolved through this index's keys.
 */
public final class AssetIndex {

    /** Upper bound for one texture PNG served to the browser. */
    static final int MAX_TEXTURE_BYTES = 256 * 1024;
    /** Upper bound for one model json. */
    private static final int MAX_MODEL_BYTES = 1024 * 1024;
    /** Upper bound for one obj mesh. */
    private static final int MAX_OBJ_BYTES = 256 * 1024;
    /** Upper bound for one mtl material file. */
    private static final int MAX_MTL_BYTES = 16 * 1024;
    /** Byte budget of the texture cache. */
    private static final long TEXTURE_CACHE_BYTES = 16 * 1024 * 1024;
    /** Model json cache bound (entries). */
    private static final int MODEL_CACHE_ENTRIES = 2048;
    /** Bound of the per-id descriptor cache (entries). */
    private static final int DESCRIPTOR_CACHE_ENTRIES = 8192;
    /** A built descriptor whose full length exceeds this moves to the big-descriptor cache. */
    private static final int BIG_DESCRIPTOR = 2048;
    /** Bounded cache for the big descriptors, keyed by id. */
    private static final int BIG_DESCRIPTOR_CACHE_ENTRIES = 512;
    /** Longest accepted resource key. */
    static final int MAX_ID_LEN = 128;
    /** Bound of the cache of ids that have no model. */
    static final int MISS_CACHE_ENTRIES = 256;
    /** A malicious/corrupt pack cannot blow memory via huge key sets. */
    private static final int MAX_KEYS_PER_KIND = 200_000;
    private static final int MAX_PARENT_DEPTH = 6;
    /** Depth bound of the asset tree walk. */
    private static final int MAX_WALK_DEPTH = 16;

    /** How long a request waits for an index build in progress before giving up with {@link BusyException}. */
    private static final long BUILD_WAIT_SECONDS = 15;
    /** The index build could not be awaited within {@link #BUILD_WAIT_SECONDS}. */
    public static final class BusyException extends Exception {
        /**
         * Suppression and stack trace are disabled, so constructing this exception is cheap when
         * many requests time out at once.
         */
        BusyException() { super("asset index busy", null, false, false); }
    }

    /** Cached bytes for one served texture with its ETag, derived from the content SHA-256 and computed once. */
    public record Texture(byte[] png, String etag) {}

    /** Texture roots skipped while indexing so the index stays small. */
    private static final Set<String> SKIPPED_TEXTURE_ROOTS = Set.of(
            "gui", "font", "particle", "painting", "mob_effect", "colormap",
            "environment", "map", "misc", "trims", "entity", "effect", "models",
            "shaders", "ponder");

    // The key patterns are shared with ModelDescriptor; the filesystem walker enforces them.
    static final Pattern NAMESPACE = ModelDescriptor.NAMESPACE;
    /** Allowed resource path, shared with ModelDescriptor. */
    static final Pattern RES_PATH = ModelDescriptor.RES_PATH;
    /** An item id: a namespace of {@code [a-z0-9_.-]{1,64}}, a colon and up to eight slash-separated
     *  {@code [a-z0-9_.-]+} path segments. */
    public static final Pattern ITEM_ID = Pattern.compile(
            "^[a-z0-9_.-]{1,64}:[a-z0-9_.-]+(/[a-z0-9_.-]+){0,7}$");

    /** Fixed JSON body for the no-model outcome. */
    static final String NONE_JSON = "{\"kind\":\"none\"}";
    /** The shared "no model" result, one instance for every miss. */
    private static final ModelDescriptor.Desc NONE_DESC = ModelDescriptor.Desc.of(NONE_JSON);

    /**
     * Coordinates a rebuild: many HTTP/render threads can need a fresh index at once, and this ensures only
     * one of them enumerates mod files while the rest wait for the finished snapshot. The lock guards ONLY
     * that rebuild handshake; steady-state lookups read the volatile snapshot without it.
     */
    private static final ReentrantLock BUILD_LOCK = new ReentrantLock();

    /** The index core: the resource maps plus the LRU caches, each guarded by synchronizing on it. It
     *  implements {@link ModelDescriptor.Lookup}, so ModelDescriptor reads it directly. */
    private static final class Snapshot implements ModelDescriptor.Lookup {
        /**
         * The four key maps are filled completely before the Snapshot is constructed and are not
         * written afterwards, so readers use them without locking once the volatile write of
         * current has published them.
         */
        final Map<String, Source> textures;
        final Map<String, Source> models;
        final Map<String, Source> objs;
        final Map<String, Source> mtls;
        /** Parsed models, bounded LRU (synchronized). */
        final Map<String, Model> modelCache = lru(MODEL_CACHE_ENTRIES);
        /** Composed descriptor per id (synchronized), bounded by entry count; big built ones move to
         *  {@link #bigDescriptorCache}. Access-ordered. */
        final Map<String, ModelDescriptor.Desc> descriptorCache = lru(DESCRIPTOR_CACHE_ENTRIES);
        /** Built descriptors whose full length exceeds {@link #BIG_DESCRIPTOR}, bounded by entry count. */
        final Map<String, ModelDescriptor.Desc> bigDescriptorCache = lru(BIG_DESCRIPTOR_CACHE_ENTRIES);
        /** Probed ids with no model, bounded. */
        final Map<String, ModelDescriptor.Desc> missCache = lru(MISS_CACHE_ENTRIES);
        /** Loaded textures keyed by resource id, bounded by {@link #textureCacheBytes}. */
        final LinkedHashMap<String, Texture> textureCache =
                new LinkedHashMap<>(256, 0.75f, true);
        long textureCacheBytes;

        Snapshot(Map<String, Source> textures, Map<String, Source> models,
                 Map<String, Source> objs, Map<String, Source> mtls) {
            this.textures = textures;
            this.models = models;
            this.objs = objs;
            this.mtls = mtls;
        }

        @Override public ModelDescriptor.Model model(String id) { return AssetIndex.model(this, id); }
        @Override public boolean hasTexture(String id) { return textures.containsKey(id); }
        @Override public String objText(String id) {
            return meshText(objs.get(id), id, ".obj", MAX_OBJ_BYTES);
        }
        @Override public String mtlText(String id) {
            return meshText(mtls.get(id), id, ".mtl", MAX_MTL_BYTES);
        }
    }

    /** Reads a referenced mesh/material companion directly from its provider (models/<bucket>/<path><ext>),
     *  size-capped; {@code null} on any miss. */
    private static String meshText(Source src, String id, String ext, int cap) {
        if (src == null) return null;
        try {
            // For an indexed key such as ns:item/gear, rest is item/gear; the first segment picks
            // the models bucket, giving models/item/gear plus ext. A key without a slash throws
            // here and ends as null.
            int c = id.indexOf(':');
            String rest = id.substring(c + 1);
            int slash = rest.indexOf('/');
            Path f = fileOf(src, id.substring(0, c) + ":" + rest.substring(slash + 1), ext,
                    "models", rest.substring(0, slash));
            byte[] b = readCapped(f, cap);
            return b == null ? null : new String(b, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** A source root: a mod's {@code assets} (a directory on disk, a zip's archive root, or the curated vanilla asset directory). */
    private record Source(String name, Path assetsRoot) {}

    private record Model(ModelDescriptor.Model m) {}

    private AssetIndex() {}

    /**
     * Access-ordered, so even get() reorders entries; every use must hold the map's monitor, reads
     * included.
     */
    private static <K, V> Map<K, V> lru(int max) {
        return new LinkedHashMap<K, V>(64, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<K, V> e) { return size() > max; }
        };
    }

    private static volatile Snapshot current;
    /** Bumped on {@link #invalidate()}; a build publishes only if the generation it started under is still
     *  current, so an in-flight build cannot overwrite a newer index. */
    private static volatile int generation;
    // Open zip file systems for the manual vanilla path, one per archive, reused across rebuilds.
    private static final Map<Path, FileSystem> OPEN_ARCHIVES = new ConcurrentHashMap<>();

    /** Drops the index so the next request rebuilds it. */
    public static void invalidate() { generation++; current = null; }

    /** Returns the index, building it if none is current. The fast path reads the volatile and never blocks;
     *  only a build waits on the lock, bounded by {@link #BUILD_WAIT_SECONDS}. */
    private static Snapshot snapshot() throws BusyException {
        Snapshot s = current;
        if (s != null) return s;
        try {
            // A waiter gives up after BUILD_WAIT_SECONDS instead of blocking a request thread for
            // the whole build.
            if (!BUILD_LOCK.tryLock(BUILD_WAIT_SECONDS, TimeUnit.SECONDS)) throw new BusyException();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting busy, so callers further up still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new BusyException();
        }
        try {
            // Another thread may have published a snapshot while this one waited for the lock.
            if ((s = current) != null) return s; // built while we waited
            // The generation is captured before building; if invalidate() runs meanwhile, this
            // caller still gets its result, but it is not published and the next request rebuilds.
            int gen = generation;
            s = build();
            if (gen == generation) current = s;  // don't clobber a newer index
            return s;
        } finally {
            BUILD_LOCK.unlock();
        }
    }

    private static Snapshot build() {
        long t0 = System.nanoTime();
        List<Source> sources = new ArrayList<>();
        // The staged vanilla asset cache (see VanillaAssetCache) is indexed first; later sources
        // override a clashing id.
        Path vanilla = VanillaAssetCache.completedRoot();
        // A null root means no completed vanilla cache, and it is left out.
        if (vanilla != null) sources.add(new Source("vanilla-cache", vanilla.resolve("assets")));
        // An optional manually configured vanilla assets path.
        Source manual = manualSource();
        // The manual path comes after the cache, so it overrides the cache for any clashing key.
        if (manual != null) sources.add(manual);
        // Each mod file's assets root: ModFile.findResource("assets"), with the SecureJar root as fallback.
        try {
            // Mod files are indexed in the order ModList lists them, which decides which file wins
            // a clashing key.
            for (IModFileInfo info : ModList.get().getModFiles()) {
                try {
                    IModFile file = info.getFile();
                    Path assets = null;
                    // A failing lookup falls through to the SecureJar root.
                    try { assets = file.findResource("assets"); } catch (Exception ignored) {}
                    if (assets == null || !java.nio.file.Files.isDirectory(assets)) {
                        assets = file.getSecureJar().getRootPath().resolve("assets");
                    }
                    if (java.nio.file.Files.isDirectory(assets)) {
                        sources.add(new Source(file.getFileName(), assets));
                    }
                } catch (Exception perModFile) {
                    // One unresolvable file must NOT abort the scan of the remaining files.
                    CreateTickController.LOGGER.debug(
                            "Logistics view: skipped a mod file for assets: {}", perModFile.toString());
                }
            }
        } catch (Exception e) {
            // If listing mod files fails, the vanilla sources collected so far are still indexed.
            CreateTickController.LOGGER.warn("Logistics view: could not list mod files for assets: {}", e.toString());
        }

        Map<String, Source> textures = new HashMap<>(8192);
        Map<String, Source> models = new HashMap<>(8192);
        Map<String, Source> objs = new HashMap<>(64);
        Map<String, Source> mtls = new HashMap<>(64);
        for (Source src : sources) {
            try {
                // The maps are shared across sources, so a failure partway through one source
                // keeps whatever keys it had already added.
                indexSource(src, textures, models, objs, mtls);
            } catch (Exception e) {
                CreateTickController.LOGGER.warn("Logistics view: failed to index assets of {}: {}", src.name(), e.toString());
            }
        }

        CreateTickController.LOGGER.info(
                "Logistics view asset index: {} textures, {} models from {} sources in {} ms",
                textures.size(), models.size(), sources.size(), (System.nanoTime() - t0) / 1_000_000);
        return new Snapshot(textures, models, objs, mtls);
    }

    /** Resolves the manual vanilla-assets source from config (a directory or an archive, relative to the
     *  game dir), or {@code null}. Any failure degrades to {@code null}. */
    private static Source manualSource() {
        String cfg = TickControllerConfig.logisticsViewVanillaAssetsPath;
        if (cfg == null || cfg.isBlank()) return null;
        try {
            // A relative setting resolves against the game directory; an absolute one replaces it.
            // Normalizing keeps one archive key per file.
            Path p = FMLPaths.GAMEDIR.get().resolve(cfg.trim()).toAbsolutePath().normalize();
            if (java.nio.file.Files.isDirectory(p)) {
                Path assets = p.resolve("assets");
                return java.nio.file.Files.isDirectory(assets) ? new Source("vanilla-path", assets) : null;
            }
            if (java.nio.file.Files.isRegularFile(p)) {
                // Only build() calls this, and only under BUILD_LOCK, so this get-then-put on the
                // archive map runs on one thread at a time.
                FileSystem fs = OPEN_ARCHIVES.get(p);  // open like a mod jar, reused for the session
                if (fs == null || !fs.isOpen()) {
                    // The ClassLoader cast selects the newFileSystem overload; a file that is not
                    // a zip archive throws and is logged below.
                    fs = FileSystems.newFileSystem(p, (ClassLoader) null);
                    OPEN_ARCHIVES.put(p, fs);
                }
                Path assets = fs.getPath("/assets");
                return java.nio.file.Files.isDirectory(assets) ? new Source("vanilla-path", assets) : null;
            }
            CreateTickController.LOGGER.warn("Logistics view: logisticsViewVanillaAssetsPath not found: {}", p);
        } catch (Exception e) {
            CreateTickController.LOGGER.warn("Logistics view: cannot open logisticsViewVanillaAssetsPath: {}", e.toString());
        }
        return null;
    }

    /** Indexes one source root into the maps. Works for a directory on disk AND a zip's archive-root
     *  {@code Path}, walking {@code assets/<ns>} directly. */
    private static void indexSource(Source src, Map<String, Source> textures, Map<String, Source> models,
                                    Map<String, Source> objs, Map<String, Source> mtls) throws java.io.IOException {
        try (DirectoryStream<Path> nss = java.nio.file.Files.newDirectoryStream(src.assetsRoot())) {
            for (Path nsDir : nss) {
                String ns = fileName(nsDir);
                // The namespace becomes part of every key, so a directory name that fails the
                // pattern is skipped.
                if (ns == null || !NAMESPACE.matcher(ns).matches() || !java.nio.file.Files.isDirectory(nsDir)) continue;
                // Texture keys get no prefix: textures/block/stone.png becomes ns:block/stone.
                walk(src, ns, nsDir.resolve("textures"), "", Map.of(".png", textures), true);
                // item + block models only
                Map<String, Map<String, Source>> modelFiles = Map.of(
                        ".json", models, ".obj", objs, ".mtl", mtls);
                // Model keys carry their bucket: models/item/gear.json becomes ns:item/gear, and
                // the model, mesh and material readers split it back off.
                walk(src, ns, nsDir.resolve("models").resolve("item"), "item/", modelFiles, false);
                walk(src, ns, nsDir.resolve("models").resolve("block"), "block/", modelFiles, false);
            }
        }
    }

    /** Walks one kind directory up to {@link #MAX_WALK_DEPTH} levels, capturing any regular file whose
     *  extension has an output map and whose path matches {@link #RES_PATH}. Each map is capped at
     *  {@link #MAX_KEYS_PER_KIND}; texture roots in {@link #SKIPPED_TEXTURE_ROOTS} are dropped. */
    private static void walk(Source src, String ns, Path dir, String keyPrefix,
                             Map<String, Map<String, Source>> byExt, boolean textures) throws java.io.IOException {
        if (!java.nio.file.Files.isDirectory(dir)) return;
        // The stream holds open directory handles, so it is closed by try-with-resources.
        try (Stream<Path> stream = java.nio.file.Files.walk(dir, MAX_WALK_DEPTH)) {
            stream.forEach(file -> {
                // The walk root relativizes to an empty path and is rejected there.
                String rel = relativeKey(dir, file);
                if (rel == null) return;
                int dot = rel.lastIndexOf('.');
                // Requiring dot > 0 skips names starting with a dot; a dot that falls only in a
                // directory segment yields an extension with no map.
                Map<String, Source> out = dot > 0 ? byExt.get(rel.substring(dot)) : null;
                // Once a kind reaches MAX_KEYS_PER_KIND, further files are dropped, including ones
                // that would override an existing key.
                if (out == null || out.size() >= MAX_KEYS_PER_KIND) return;
                String path = rel.substring(0, dot);
                if (path.isEmpty() || !RES_PATH.matcher(path).matches()) return;
                if (textures) {
                    int slash = path.indexOf('/');
                    // Only the first segment is checked, so a top-level file such as gui.png is
                    // still indexed.
                    if (slash > 0 && SKIPPED_TEXTURE_ROOTS.contains(path.substring(0, slash))) return;
                }
                // The filesystem check runs last, after the cheap string checks have rejected most
                // entries.
                if (!java.nio.file.Files.isRegularFile(file)) return;
                // a later source overrides an earlier one for the same key
                out.put(ns + ":" + keyPrefix + path, src);
            });
        }
    }

    /** The '/'-joined path of {@code file} relative to {@code dir}, or {@code null} if it is empty or has an
     *  empty, dot or separator-carrying segment. */
    private static String relativeKey(Path dir, Path file) {
        Path rel;
        try {
            rel = dir.relativize(file);
        } catch (Exception e) {
            return null;
        }
        int n = rel.getNameCount();
        if (n == 0) return null;
        StringBuilder sb = new StringBuilder(48);
        for (int i = 0; i < n; i++) {
            String seg = rel.getName(i).toString();
            // Zip entries may carry either separator, so both are rejected inside a single
            // segment.
            if (seg.isEmpty() || ".".equals(seg) || "..".equals(seg) || seg.indexOf('/') >= 0 || seg.indexOf('\\') >= 0) {
                return null;
            }
            if (i > 0) sb.append('/');
            sb.append(seg);
        }
        return sb.toString();
    }

    /** A directory entry's name, trailing separators stripped (zip directory entries print with a
     *  trailing "/"). */
    private static String fileName(Path p) {
        Path f = p.getFileName();
        if (f == null) return null;
        String s = f.toString();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** Builds the file path an id resolves to under {@code src} (one place that knows the layout). */
    private static Path fileOf(Source src, String id, String ext, String... segs) {
        int c = id.indexOf(':');
        Path p = src.assetsRoot().resolve(id.substring(0, c));
        for (String s : segs) p = p.resolve(s);
        String[] parts = id.substring(c + 1).split("/");
        // Only the last segment gets the extension: ns:block/stone with .png under textures gives
        // ns/textures/block/stone.png.
        for (int i = 0; i < parts.length; i++) p = p.resolve(i == parts.length - 1 ? parts[i] + ext : parts[i]);
        return p;
    }

    /** The served texture ({@code png + content ETag}) for {@code textures/<id>.png}, or {@code null} when it
     *  is absent/too large/not a real PNG. Cached by id; the ETag is computed once per cached value. */
    public static Texture texture(String id) throws BusyException {
        // Rejects ids without a namespace before a snapshot may have to be built.
        if (id == null || id.indexOf(':') <= 0) return null;
        Snapshot s = snapshot();
        Source src = s.textures.get(id);
        if (src == null) return null;
        synchronized (s.textureCache) {
            Texture cached = s.textureCache.get(id);
            // An entry with no bytes marks an earlier failed load and is reported as absent.
            if (cached != null) return cached.png() == null ? null : cached;
        }
        // Loading happens outside the lock so disk reads don't block other texture lookups; two
        // threads may load the same id, and the later put replaces the earlier one.
        Texture loaded = loadTexture(src, id);
        // A failed load caches an EMPTY entry so the file is not re-read on every request.
        Texture entry = loaded != null ? loaded : new Texture(null, null);
        // Each entry is charged its PNG length plus a fixed 96 bytes; a failed-load entry is
        // charged 96.
        long added = loaded != null ? loaded.png().length + 96L : 96L;
        synchronized (s.textureCache) {
            Texture prev = s.textureCache.put(id, entry);
            // A replaced entry's charge is subtracted so the byte total matches what is actually
            // cached.
            if (prev != null) s.textureCacheBytes -= (prev.png() != null ? prev.png().length + 96L : 96L);
            s.textureCacheBytes += added;
            java.util.Iterator<Map.Entry<String, Texture>> it =
                    s.textureCache.entrySet().iterator();
            // Evicts from the least recently used end until the total is back within the 16 MiB
            // budget. The new entry is the most recent and at most 256 KiB, so it is evicted last.
            while (s.textureCacheBytes > TEXTURE_CACHE_BYTES && it.hasNext()) {
                Texture old = it.next().getValue();
                s.textureCacheBytes -= (old.png() != null ? old.png().length + 96L : 96L);
                it.remove();
            }
        }
        // Returns the load result, so a failed load reports null even though an empty entry was
        // cached.
        return loaded;
    }

    /** The 8-byte PNG signature every served texture must start with. */
    private static final byte[] PNG_MAGIC =
            {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private static Texture loadTexture(Source src, String id) {
        try {
            Path file = fileOf(src, id, ".png", "textures");
            // The size check skips reading oversized files; readCapped still enforces the cap if
            // the file grows meanwhile.
            if (java.nio.file.Files.size(file) > MAX_TEXTURE_BYTES) return null;
            byte[] png = readCapped(file, MAX_TEXTURE_BYTES);
            if (png == null || png.length < PNG_MAGIC.length) return null;
            for (int i = 0; i < PNG_MAGIC.length; i++) if (png[i] != PNG_MAGIC[i]) return null;
            // Strong ETag = first 16 bytes of the SHA-256 of the bytes just read, as hex.
            byte[] h = java.security.MessageDigest.getInstance("SHA-256").digest(png);
            // Capacity 34 is 16 digest bytes as 32 lowercase hex digits plus two quotes.
            StringBuilder e = new StringBuilder(34).append('"');
            for (int i = 0; i < 16; i++) {
                e.append(Character.forDigit((h[i] >> 4) & 0xF, 16)).append(Character.forDigit(h[i] & 0xF, 16));
            }
            return new Texture(png, e.append('"').toString());
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads at most {@code max} bytes; {@code null} if the file is larger (a hostile/corrupt pack cannot blow memory). */
    private static byte[] readCapped(Path file, int max) throws java.io.IOException {
        try (InputStream in = java.nio.file.Files.newInputStream(file)) {
            // Reading one byte past the cap tells a file of exactly max bytes (kept) apart from a
            // larger one (null); with max 16384, getting 16385 bytes back means too big.
            byte[] b = in.readNBytes(max + 1);
            return b.length <= max ? b : null;
        }
    }

    /**
     * Describes an id with the lite descriptor ({@link ModelDescriptor#lite}). Memoized per id;
     * {@link #buildFull} completes a descriptor on demand. A malformed, unknown or failing id yields the
     * shared {@code none} descriptor.
     */
    public static ModelDescriptor.Desc describe(String id) throws BusyException {
        // Defensive gate: only a well-formed, bounded id reaches a map.
        if (id == null || id.length() > MAX_ID_LEN || !ITEM_ID.matcher(id).matches()) return NONE_DESC;
        Snapshot s = snapshot();
        // The descriptor, big-descriptor and miss caches are all guarded by the descriptorCache
        // monitor, here and in buildFull.
        synchronized (s.descriptorCache) {
            ModelDescriptor.Desc d = s.descriptorCache.get(id);
            if (d == null) d = s.bigDescriptorCache.get(id);
            if (d == null) d = s.missCache.get(id);
            if (d != null) return d;
        }
        ModelDescriptor.Desc d;
        try {
            // Built outside the lock, so concurrent callers for one id may each build it; the last
            // put wins.
            d = ModelDescriptor.lite(s, id);
        } catch (Exception e) {
            d = NONE_DESC; // fail soft: no error leaks
        }
        // Settled misses go to the bounded missCache; everything else to the descriptor cache.
        synchronized (s.descriptorCache) {
            // Anything pending, or whose body differs from the none JSON, is cached as a
            // descriptor; only a settled none counts as a miss.
            if (d.pending() || !NONE_JSON.equals(d.legacy())) {
                s.descriptorCache.put(id, d);
            } else {
                // Every miss stores the shared NONE_DESC instance instead of the freshly built
                // one.
                s.missCache.put(id, NONE_DESC);
            }
        }
        return d;
    }

    /** Completes {@code d} with the full descriptor ({@link ModelDescriptor#full}) if not already built,
     *  falling back to its lite form on failure. A built descriptor longer than {@link #BIG_DESCRIPTOR} is
     *  moved from the descriptor cache to the big-descriptor cache. */
    public static void buildFull(String id, ModelDescriptor.Desc d) throws BusyException {
        // An already built descriptor returns without touching the snapshot.
        if (d.built()) return;
        Snapshot s = snapshot();
        String full;
        try {
            full = ModelDescriptor.full(s, id);
        } catch (Exception e) {
            // On failure the full form becomes the lite body, so the descriptor still completes.
            full = d.legacy(); // fail soft: fall back to the lite object
        }
        d.complete(full);
        if (d.full().length() > BIG_DESCRIPTOR) {
            synchronized (s.descriptorCache) {
                // The move happens only if the cache still holds this very instance; if it was
                // evicted or replaced by a concurrent describe, nothing is moved.
                if (s.descriptorCache.get(id) == d) {
                    s.descriptorCache.remove(id);
                    s.bigDescriptorCache.put(id, d);
                }
            }
        }
    }

    /** The shared, read-only parsed model for {@code id} (cached), or {@code null} if absent or unparseable. */
    private static ModelDescriptor.Model model(Snapshot s, String id) {
        Source src = s.models.get(id);
        if (src == null) return null;
        synchronized (s.modelCache) {
            Model cached = s.modelCache.get(id);
            if (cached != null) return cached.m();
        }
        // Each successfully parsed model is cached, so it is parsed at most once while it stays cached.
        ModelDescriptor.Model parsed = parseModel(src, id);
        // A failed parse is not cached, so that model file is read again on the next call.
        if (parsed == null) return null;
        Model m = new Model(parsed);
        // Concurrent parses of one id may both store; the last put wins.
        synchronized (s.modelCache) { s.modelCache.put(id, m); }
        return parsed;
    }

    private static ModelDescriptor.Model parseModel(Source src, String id) {
        try {
            int c = id.indexOf(':');
            String ns = id.substring(0, c);
            String rest = id.substring(c + 1);
            int slash = rest.indexOf('/');
            Path file = fileOf(src, ns + ":" + rest.substring(slash + 1), ".json",
                    "models", rest.substring(0, slash)); // the key's path starts with item/ or block/
            byte[] data = readCapped(file, MAX_MODEL_BYTES);
            if (data == null) return null;
            // Malformed JSON throws and ends as null in the catch below.
            JsonElement doc = JsonParser.parseString(new String(data, StandardCharsets.UTF_8));
            if (!doc.isJsonObject()) return null;
            // The spec extraction lives in ModelDescriptor.
            return ModelDescriptor.parse(doc.getAsJsonObject());
        } catch (Exception e) {
            return null;
        }
    }
}
