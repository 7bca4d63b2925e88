/*
 * Drives LogisticsView's viewer bookkeeping with explicit millisecond timestamps. It covers views
 * per network and client, ranking by viewer count, expand requests, expiry of views, and the later
 * release of the world once no page has polled.
 */
package com.example.createtickcontroller.logistics;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class LogisticsViewTest {
    static final String A = "aaaaaaaaaaaa", B = "bbbbbbbbbbbb";

    @Test
    void viewsRankByViewersExpireAndPageCloseResetsWorld() {
        long t = 1_000_000L;
        try {
            LogisticsView.viewed(A, "c1", null, t);
            LogisticsView.viewed(B, "c1", "w:0:1:2:3", t + 1);
            LogisticsView.viewed(B, "c2", "w:0:4:5:6", t + 2);
            // B has two clients and A has one, so B ranks first, and rankDetailed also stores this
            // ranking in detailed.
            assertEquals(List.of(B, A), LogisticsView.rankDetailed(t + 3));
            assertEquals(List.of(B, A), LogisticsView.detailed);
            assertEquals(List.of("w:0:4:5:6"), LogisticsView.expandRequests(B, t + 3, 30_000, 1));
            assertTrue(LogisticsView.viewing(B, "c2", t + 3));
            assertFalse(LogisticsView.viewing(A, "c2", t + 3));

            LogisticsView.world = new LogisticsModel.RawWorld(1, 0, List.of(), Map.of(), 0, Set.of(), null);
            LogisticsView.purgeViews(t + 40_000);
            assertEquals(0L, LogisticsView.lastViewOf(B));
            assertEquals(List.of(), LogisticsView.rankDetailed(t + 40_000));
            // At 40 s the views have expired but the world is kept. At 70 s it is dropped, so the
            // world outlives view expiry.
            assertNotNull(LogisticsView.world, "page still open");
            LogisticsView.purgeViews(t + 70_000);
            assertNull(LogisticsView.world);
        } finally {
            LogisticsView.clear();
        }
    }
}
