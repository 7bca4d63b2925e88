/*
 * Starts the real dashboard on loopback and checks its access rule and the set endpoint. A direct
 * loopback request gets admin, while a request with a forwarding header is refused unless it
 * passes the full web token as key. With the proxy trusted, even plain loopback is refused, and
 * /api/set changes settings only once the server runs its queued tasks.
 */
package com.example.createtickcontroller.web;

import static org.junit.jupiter.api.Assertions.*;

import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.config.TickControllerConfig;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AdminWebServerTest {
    static final String FWD = "X-Forwarded-For";
    final MinecraftServer server = new MinecraftServer();

    @AfterEach
    void reset() {
        AdminWebServer.stop();
        TickControllerConfig.webToken = "";
        TickControllerConfig.logisticsViewTrustProxy = false;
        TickControllerManager.resetAll();
    }

    @Test
    void accessRuleLoopbackAdminProxiedNeedsKeyTokenGivesAdmin() throws Exception {
        Http.start(server);
        assertTrue(Http.send("/", null).body().contains("/api/status"));
        assertTrue(Http.send("/api/status", null).body().contains("\"access\":\"admin\""));
        // An X-Forwarded-For or Forwarded header marks the request as proxied, so coming from
        // loopback alone no longer grants access.
        assertEquals(403, Http.send("/api/status", null, FWD, "1.2.3.4").statusCode());
        assertEquals(403, Http.send("/report", null, "Forwarded", "for=1.2.3.4").statusCode());
        TickControllerConfig.webToken = "s3cret";
        assertTrue(Http.send("/api/status?key=s3cret", null, FWD, "1.2.3.4").body().contains("\"access\":\"admin\""));
        // A key one character shorter than the token is refused, so the whole token must match.
        assertEquals(403, Http.send("/api/status?key=s3cre", null, FWD, "1.2.3.4").statusCode());
        TickControllerConfig.logisticsViewTrustProxy = true;
        assertEquals(403, Http.send("/api/status", null).statusCode());
        assertEquals(404, Http.send("/favicon.ico", null).statusCode());
    }

    @Test
    void setQueuesTheActionOnTheServerThread() throws Exception {
        Http.start(server);
        var r = Http.send("/api/set", "{\"action\":\"globalTick\",\"value\":4}");
        assertEquals("ok", r.body());
        // The POST answers ok before anything changes, and the divisor stays at 1 until
        // runAllTasks drains the server's task queue.
        assertEquals(1, TickControllerManager.getGlobalTickDivisor());
        server.runAllTasks();
        assertEquals(4, TickControllerManager.getGlobalTickDivisor());
        assertTrue(Http.send("/api/status", null).body().contains("\"manualDivisor\":4"));

        // A fractional value and an unknown action are both rejected with 400.
        assertEquals(400, Http.send("/api/set", "{\"action\":\"globalTick\",\"value\":4.5}").statusCode());
        assertEquals(400, Http.send("/api/set", "{\"action\":\"shutdown\"}").statusCode());
        String reset = "{\"action\":\"emergencyReset\"}";
        // A foreign Origin is refused, while the dashboard's own loopback origin on webPort is
        // accepted.
        assertEquals(403, Http.send("/api/set", reset, "Origin", "http://example.org").statusCode());
        assertEquals("ok", Http.send("/api/set", reset, "Origin", "http://127.0.0.1:" + TickControllerConfig.webPort).body());
        // A live viewer key coming through a proxy is still refused a set action.
        String viewer = WebSessions.issue(WebSessions.Access.VIEWER, 60_000);
        assertEquals(403, Http.send("/api/set", "{\"key\":\"" + viewer + "\",\"action\":\"emergencyReset\"}",
                FWD, "1.2.3.4").statusCode());
    }
}
