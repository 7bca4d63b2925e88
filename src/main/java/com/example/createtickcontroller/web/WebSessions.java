/*
 * Issues and checks random dashboard access keys, each tied to an access level and an expiry time.
 * issue removes expired entries before adding a new one. resolve treats an expired key as unknown
 * and removes it. The map is a ConcurrentHashMap so one thread can issue keys while others resolve
 * them.
 */
package com.example.createtickcontroller.web;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dashboard keys issued by the in-game commands ({@code /lagmap}, {@code /tickcontrol panel}). A key
 * is random and URL-safe, carries an access level and expires. The server thread issues keys and the
 * web threads resolve them, hence the concurrent map.
 */
public final class WebSessions {

    public enum Access { ADMIN, VIEWER }

    /**
     * expiresMs is an absolute System.currentTimeMillis time; a key stops resolving from that
     * millisecond on.
     */
    private record Session(Access access, long expiresMs) {}

    private static final ConcurrentHashMap<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private WebSessions() {}

    /** A new key for {@code access}, valid {@code ttlMs} from now. */
    public static String issue(Access access, long ttlMs) {
        long now = System.currentTimeMillis();
        // Expired keys are dropped here, so the map only holds keys that can still resolve.
        SESSIONS.values().removeIf(s -> now >= s.expiresMs());
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        // URL-safe Base64 without padding: letters, digits, '-' and '_' only (32 chars, 192 bits).
        String key = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        // A ttlMs of zero or less gives a key that resolve rejects immediately.
        SESSIONS.put(key, new Session(access, now + ttlMs));
        return key;
    }

    /** The level of a live key; null when the key is unknown or expired. */
    public static Access resolve(String key) {
        // Null and empty keys are turned away before the lookup, since ConcurrentHashMap.get
        // throws on a null key.
        if (key == null || key.isEmpty()) {
            return null;
        }
        Session s = SESSIONS.get(key);
        if (s == null) {
            return null;
        }
        // Expiry is also checked here, because the sweep in issue runs only when a new key is
        // issued.
        if (System.currentTimeMillis() >= s.expiresMs()) {
            // The two-argument remove deletes the entry only if it still maps to this same
            // session.
            SESSIONS.remove(key, s);
            return null;
        }
        return s.access();
    }

    /** Drops every key (on dashboard stop). */
    public static void clear() {
        SESSIONS.clear();
    }
}
