package com.example.createtickcontroller.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

/**
 * Caches the outcome of the last {@code Class.forName} lookup, keyed by class
 * name and class loader: a found class is returned, a
 * {@link ClassNotFoundException} is rethrown.
 */
public final class FancyMenuMcefCache {
    /** The last lookup; exactly one of {@code found} and {@code missing} is set. */
    private record Entry(String name, ClassLoader loader, Class<?> found, ClassNotFoundException missing) {
    }

    /**
     * A single entry: a lookup with another name or loader replaces it. The immutable record
     * behind a volatile field means readers never see a half-built entry.
     */
    private static volatile Entry entry;

    public static Class<?> forName(String className, boolean initialize, ClassLoader classLoader,
                                   Operation<Class<?>> original) throws ClassNotFoundException {
        Entry e = entry;
        // The loader is compared by identity and the name by equals. A null name never hits the
        // cache.
        if (e != null && e.loader == classLoader && e.name.equals(className)) {
            if (e.found != null) return e.found;
            throw e.missing;
        }
        try {
            Class<?> c = original.call(className, initialize, classLoader);
            // A null result is not cached.
            if (c != null) entry = new Entry(className, classLoader, c, null);
            return c;
        } catch (Exception ex) {
            // Only ClassNotFoundException is cached. A cache hit rethrows that same instance,
            // carrying the first failure's stack trace.
            if (ex instanceof ClassNotFoundException notFound) {
                entry = new Entry(className, classLoader, null, notFound);
            }
            throw ex;
        }
    }

    private FancyMenuMcefCache() {
    }
}
