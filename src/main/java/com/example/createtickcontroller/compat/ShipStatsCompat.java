/*
 * Builds the ship statistics map and one-line summary for the panel, reading regionsafe's
 * SableShipStats class through reflection. init resolves that class, its API_VERSION field and its
 * methods once under a lock, and records a reason in why when any step fails; toJson and summary
 * both call it first. When regionsafe's snapshot reports itself available, it is passed through
 * along with per-dimension held counts. Otherwise loaded and held ships from WorldSnapshot are
 * tallied per dimension.
 */
package com.example.createtickcontroller.compat;

import com.example.createtickcontroller.profiler.WorldSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Carrier for the ship sleep panel statistics.
 *
 * The dataset comes from regionsafe ({@code SableShipStats}, 0.9.48+). Optional compile-free
 * reflection (no compileOnly dependency): with Sable absent nothing runs, and with regionsafe
 * absent/too old the panel degrades to per-dimension ship counts plus a message instead of an error.
 */
public final class ShipStatsCompat {

    /**
     * Shown to the panel whenever regionsafe statistics cannot be used, sometimes followed by the
     * reason in parentheses.
     */
    public static final String NEED = "regionsafe 0.9.48+ requis pour les états";
    /**
     * Lowest API_VERSION accepted; a smaller value disables the regionsafe path with a warning.
     */
    static final int SUPPORTED_API = 1;

    /**
     * tried is set before any lookup, so a failed first attempt is never retried; failed can also
     * be set later by toJson.
     */
    private static volatile boolean tried;
    private static volatile boolean failed;
    private static java.lang.reflect.Method mAvailable;
    private static java.lang.reflect.Method mSnapshot;
    private static int apiVersion;
    private static String why = null; // reason the regionsafe stats are unavailable

    private ShipStatsCompat() {
    }

    private static synchronized boolean init() {
        // Cached answer. After a snapshot error in toJson sets failed, this returns false, so
        // every later call takes the fallback branch.
        if (tried) return !failed;
        tried = true;
        try {
            if (!net.neoforged.fml.ModList.get().isLoaded("regionsafe")) {
                why = "regionsafe absent";
                failed = true;
                return false;
            }
            final Class<?> c;
            try {
                c = Class.forName("fr.regionsafe.api.SableShipStats");
            } catch (ClassNotFoundException absent) {
                why = "regionsafe trop ancien (pas d'API SableShipStats)";
                failed = true;
                com.example.createtickcontroller.CreateTickController.LOGGER.info(
                        "Ship sleep stats: {} - {}", why, NEED);
                return false;
            }
            // A missing field or method throws here and lands in the catch below, which disables
            // the stats with the exception text as reason.
            apiVersion = c.getField("API_VERSION").getInt(null);
            mAvailable = c.getMethod("available");
            mSnapshot = c.getMethod("snapshot");
            // The check runs after the lookups, so an old class that lacks the methods fails in
            // the catch instead; API_VERSION 0 yields "API SableShipStats 0 non prise en charge".
            if (apiVersion < SUPPORTED_API) {
                why = "API SableShipStats " + apiVersion + " non prise en charge";
                failed = true;
                com.example.createtickcontroller.CreateTickController.LOGGER.warn(
                        "Ship sleep stats disabled: {}", why);
                return false;
            }
            com.example.createtickcontroller.CreateTickController.LOGGER.info(
                    "Ship sleep stats: reading regionsafe SableShipStats API {}", apiVersion);
            return true;
        } catch (Throwable t) {
            why = "API regionsafe inattendue : " + t;
            failed = true;
            com.example.createtickcontroller.CreateTickController.LOGGER.warn(
                    "Ship sleep stats disabled - unexpected regionsafe API: {}", t.toString());
            return false;
        }
    }

    /**
     * Snapshot for the panel: {sable, source, message?}, plus {stats, held} from regionsafe when
     * available, else {loaded, dims[]} counted from the world snapshot.
     */
    public static Map<String, Object> toJson() {
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("sable", SableCompat.isPresent());
        if (!SableCompat.isPresent()) {
            out.put("source", "none");
            out.put("message", "Sable absent : aucun vaisseau");
            return out;
        }

        if (init()) {
            try {
                final Object snap = mSnapshot.invoke(null);
                // Only a Map whose "available" entry is exactly Boolean.TRUE is passed through;
                // any other result falls through to the fallback counts.
                if (snap instanceof Map<?, ?> m && Boolean.TRUE.equals(m.get("available"))) {
                    out.put("source", "regionsafe");
                    out.put("stats", m);
                    out.put("held", heldCounts());
                    return out;
                }
                out.put("source", "sable");
                // For a snapshot map carrying reason "x", the message ends in " (x)"; with no
                // reason or a non-map result, nothing is appended.
                out.put("message", "statistiques regionsafe indisponibles"
                        + (snap instanceof Map<?, ?> unavailable && unavailable.get("reason") != null
                        ? " (" + unavailable.get("reason") + ")" : ""));
            } catch (Throwable t) {
                failed = true;
                why = t.toString();
                com.example.createtickcontroller.CreateTickController.LOGGER.warn(
                        "Ship sleep stats disabled after error: {}", t.toString());
                out.put("source", "sable");
                out.put("message", NEED);
            }
        } else {
            out.put("source", "sable");
            out.put("message", NEED + (why != null ? " (" + why + ")" : ""));
        }

        // Fallback: things we can compute without regionsafe.
        final Map<String, int[]> per = new java.util.TreeMap<>(); // dim -> {loaded, held}
        for (SableCompat.ShipInfo s : WorldSnapshot.ships) {
            per.computeIfAbsent(s.dim(), k -> new int[2])[0]++;
        }
        for (SableCompat.HeldShipInfo h : WorldSnapshot.heldShips) {
            per.computeIfAbsent(h.dim(), k -> new int[2])[1]++;
        }
        final List<Map<String, Object>> dims = new ArrayList<>();
        int total = 0;
        for (Map.Entry<String, int[]> e : per.entrySet()) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("dim", e.getKey());
            d.put("loaded", e.getValue()[0]);
            d.put("held", e.getValue()[1]);
            // Only loaded ships are summed: dimensions with 3 and 2 loaded ships give loaded 5,
            // whatever their held counts.
            total += e.getValue()[0];
            dims.add(d);
        }
        out.put("loaded", total);
        out.put("dims", dims);
        return out;
    }

    /**
     * Tally of held ships per dimension, sorted by dimension name, for the regionsafe path.
     */
    private static Map<String, Integer> heldCounts() {
        final Map<String, Integer> m = new java.util.TreeMap<>();
        for (SableCompat.HeldShipInfo h : WorldSnapshot.heldShips) {
            m.merge(h.dim(), 1, Integer::sum);
        }
        return m;
    }

    /** One-line text summary. */
    public static String summary() {
        if (!SableCompat.isPresent()) return "Sable absent";
        // Without the API, the summary falls back to the count of sub-levels in the world
        // snapshot.
        if (!init()) return WorldSnapshot.ships.size() + " sub-level(s) chargés ; " + NEED;
        try {
            // The class is looked up by name on each call; any exception becomes the returned text
            // instead of propagating.
            final Class<?> c = Class.forName("fr.regionsafe.api.SableShipStats");
            return String.valueOf(c.getMethod("summary").invoke(null));
        } catch (Throwable t) {
            return "erreur : " + t;
        }
    }
}
