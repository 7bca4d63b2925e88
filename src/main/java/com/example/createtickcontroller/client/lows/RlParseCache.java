package com.example.createtickcontroller.client.lows;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Cache of parsed ResourceLocations keyed by the original string. Capped at MAX entries; once
 * full, new strings are no longer stored.
 */
public final class RlParseCache {
    private RlParseCache() { }

    static final int MAX = 16_384;
    private static final ConcurrentHashMap<String, ResourceLocation> CACHE = new ConcurrentHashMap<>(1024);
    public static long hits;
    public static long stores;

    public static boolean enabled() {
        return LowsSwitches.resourceLocationParseCache && LowsSwitches.JVM_RL_PARSE_CACHE;
    }

    public static ResourceLocation get(String s) {
        // ConcurrentHashMap rejects null keys, so a null string is a miss.
        if (s == null) return null;
        ResourceLocation r = CACHE.get(s); // null = miss
        if (r != null) hits++;
        return r;
    }

    public static void put(String s, ResourceLocation r) {
        // Null values are never stored, since a null from get means a miss. The size check and the
        // insertion are separate steps, so concurrent puts may pass MAX by a few entries. stores
        // counts only new keys.
        if (s != null && r != null && CACHE.size() < MAX && CACHE.putIfAbsent(s, r) == null) stores++;
    }

    public static String describe() {
        return "resourceLocationParseCache=" + enabled() + " size=" + CACHE.size() + " hits~" + hits + " stores~" + stores;
    }
}
