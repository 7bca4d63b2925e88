package com.example.createtickcontroller.client;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Block-entity classes that must never be culled. A compiled-in default set is merged with a user
 * list; each pattern matches a class by dotted name prefix or by simple name. Match results are
 * cached per class; the cache is cleared on every pattern change.
 */
public final class CullingExclusions {

    private static final String CONTRAPTIONS = "com.simibubi.create.content.contraptions";
    private static final String TRACKS_WHEELS = "dev.qwxon.tracks";
    private static final String OFFROAD_WHEELS = "dev.ryanhcode.offroad";
    private static final String TORSION_SPRINGS =
            "dev.simulated_team.simulated.content.blocks.torsion_spring";
    private static final String THRUSTERS = "dev.propulsionteam.propulsionsimulated.content.thruster";
    private static final String THRUSTERS_UPSTREAM = "com.deltasf.createpropulsion.thruster";
    private static final String PROPELLERS = "dev.eriksonn.aeronautics.content.blocks.propeller";
    private static final String LIGHTWORKS = "com.goldskinmc.lightworks";

    /**
     * Volatile, so a reader sees either the old set or the fully built new one. The defaults are
     * repeated in setPatterns because a user list can add patterns but never remove these.
     */
    private static volatile Set<String> patterns = Set.of(CONTRAPTIONS, TRACKS_WHEELS, OFFROAD_WHEELS,
            TORSION_SPRINGS, THRUSTERS, THRUSTERS_UPSTREAM, PROPELLERS, LIGHTWORKS);
    /** class -> excluded. */
    private static final Map<Class<?>, Boolean> cache = new ConcurrentHashMap<>();
    /** Incremented before and after every pattern change. */
    public static volatile int generation;

    /**
     * Rebuilds the pattern set from the given list, merged over the defaults. Blank and null entries
     * are skipped, the rest are trimmed.
     */
    public static void setPatterns(List<? extends String> entries) {
        // Starting from zero, the value is odd while a change is in progress and even otherwise. A
        // reader comparing values before and after work can detect an overlapping change.
        generation++;
        Set<String> set = new HashSet<>();
        set.add(CONTRAPTIONS);
        set.add(TRACKS_WHEELS);
        set.add(OFFROAD_WHEELS);
        set.add(TORSION_SPRINGS);
        set.add(THRUSTERS);
        set.add(THRUSTERS_UPSTREAM);
        set.add(PROPELLERS);
        set.add(LIGHTWORKS);
        for (String e : entries) {
            if (e != null && !e.isBlank()) {
                set.add(e.trim());
            }
        }
        // The set is swapped before the cache is cleared. A verdict computed against the old set
        // is then rejected by the identity check in isExcluded.
        patterns = set;
        cache.clear();
        generation++;
    }

    /** True for classes in the Lightworks package. */
    public static boolean isExemptAboard(Class<?> clazz) {
        return clazz.getName().startsWith(LIGHTWORKS);
    }

    /**
     * True if the class matches a pattern. A verdict is cached only if the pattern set was not
     * swapped while it was computed.
     */
    public static boolean isExcluded(Class<?> clazz) {
        Set<String> current = patterns;
        if (current.isEmpty()) {
            return false;
        }
        Boolean cached = cache.get(clazz);
        if (cached != null) {
            return cached;
        }
        boolean excluded = false;
        String name = clazz.getName();
        String simple = clazz.getSimpleName();
        for (String p : current) {
            // Prefix match with no dot boundary: a pattern "a.b" also matches classes in package
            // "a.bc". A bare simple name matches that class in any package.
            if (name.startsWith(p) || simple.equals(p)) {
                excluded = true;
                break;
            }
        }
        // Identity check against the set used for the computation, so a swap in between leaves the
        // verdict uncached.
        if (patterns == current) {
            cache.put(clazz, excluded);
        }
        return excluded;
    }
}
