/*
 * Issues admin, viewer and already-expired keys. A key must be 32 URL-safe characters, and resolve
 * must return a live key's access level. It must return null for an expired, unknown or null key,
 * and for every key after clear.
 */
package com.example.createtickcontroller.web;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WebSessionsTest {
    @Test
    void liveKeyResolvesExpiredAndUnknownDoNot() {
        String admin = WebSessions.issue(WebSessions.Access.ADMIN, 60_000);
        String viewer = WebSessions.issue(WebSessions.Access.VIEWER, 60_000);
        String expired = WebSessions.issue(WebSessions.Access.ADMIN, -1);
        assertTrue(admin.matches("[A-Za-z0-9_-]{32}"), admin);
        assertEquals(WebSessions.Access.ADMIN, WebSessions.resolve(admin));
        assertEquals(WebSessions.Access.VIEWER, WebSessions.resolve(viewer));
        assertNull(WebSessions.resolve(expired));
        assertNull(WebSessions.resolve("nope"));
        assertNull(WebSessions.resolve(null));
        WebSessions.clear();
        assertNull(WebSessions.resolve(admin));
    }
}
