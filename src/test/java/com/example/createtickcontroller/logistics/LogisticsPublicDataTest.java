/*
 * Runs the real dashboard with the logistics view on and feeds it a hand-built RawWorld. It then
 * checks the public endpoints end to end: the network directory, a full network snapshot, an empty
 * delta for an unchanged version, 404 for an unknown id, the history route, the rate limit, and a
 * 404 once the view is off. The config, LogisticsView and the web server are all static, so reset
 * tears down all three after each test.
 */
package com.example.createtickcontroller.logistics;

import static org.junit.jupiter.api.Assertions.*;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.logistics.LogisticsModel.*;
import com.example.createtickcontroller.web.AdminWebServer;
import com.example.createtickcontroller.web.Http;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LogisticsPublicDataTest {
    final MinecraftServer server = new MinecraftServer();

    @AfterEach
    void reset() {
        AdminWebServer.stop();
        LogisticsView.clear();
        TickControllerConfig.logisticsViewEnabled = false;
    }

    /** GET until the body holds {@code want} (the encoder runs on its own thread). */
    static HttpResponse<String> poll(String path, String want) throws Exception {
        HttpResponse<String> r = Http.send(path, null);
        // Retries up to 50 times, 100 ms apart, which is about five seconds. It returns the last
        // response even if it never matched, so the caller's assertion prints the body.
        for (int i = 0; i < 50 && !r.body().contains(want); i++) {
            Thread.sleep(100);
            r = Http.send(path, null);
        }
        return r;
    }

    @Test
    void networkEncodedFromRawWorldIsServedThenRateLimited() throws Exception {
        TickControllerConfig.logisticsViewEnabled = true;
        Http.start(server);
        // Before any world has been encoded, the directory answers with a pending marker instead
        // of an error.
        assertTrue(Http.send("/api/pub/networks", null).body().contains("\"pending\":true"));
        LogisticsView.serverTick(server); // the page was polled: starts the encoder
        UUID u = UUID.randomUUID();
        String id = NetworkIds.of(u);
        PackRaw pack = new PackRaw(0, BlockPos.asLong(0, 64, 0), "create:packager", false, 12, false, null,
                "Usine", 0L, 0L, 1, false);
        RawNet net = new RawNet(new NetMeta(u, id, "Steve", false, 1, 1, List.of(), 0), List.of(pack), false,
                List.of(), List.of(), Map.of(), Map.of(), Set.of());
        // The network's id comes from its UUID through NetworkIds, and knownIds must hold that
        // same id for the network to be listed.
        LogisticsView.world = new RawWorld(1, 100, List.of("minecraft:overworld"), Map.of(u, net), 0, Set.of(), null);
        LogisticsView.knownIds = Set.of(id);

        String dir = poll("/api/pub/networks", id).body();
        assertTrue(dir.contains("\"id\":\"" + id + "\"") && dir.contains("\"owner\":\"Steve\""), dir);
        HttpResponse<String> full = poll("/api/pub/net/" + id, "\"nodes\":[{");
        assertEquals(200, full.statusCode());
        assertTrue(full.body().contains("\"full\":true") && full.body().contains("packagerSaturated"), full.body());
        Matcher v = Pattern.compile("\"v\":(\\d+)").matcher(full.body());
        assertTrue(v.find());
        // Asking with since set to the version v just served gets a non-full reply with an empty
        // node list.
        String same = Http.send("/api/pub/net/" + id + "?since=" + v.group(1), null).body();
        assertTrue(same.contains("\"full\":false") && same.contains("\"nodes\":[]"), same);
        assertEquals(404, Http.send("/api/pub/net/000000000000", null).statusCode());
        assertEquals(200, Http.send("/api/pub/net/" + id + "/history", null).statusCode());

        int code = 0;
        // Repeats the directory request at most 40 times and stops at the first 429, so the limit
        // must trip within 40 requests.
        for (int i = 0; i < 40 && code != 429; i++) code = Http.send("/api/pub/networks", null).statusCode();
        assertEquals(429, code);

        TickControllerConfig.logisticsViewEnabled = false;
        // Once the view is disabled, a single server tick is what drops the encoder's directory,
        // and after that the route answers 404.
        LogisticsView.serverTick(server);
        assertNull(LogisticsEncoder.directory);
        assertEquals(404, Http.send("/api/pub/networks", null).statusCode());
    }
}
