/*
 * Checks how many queued light tasks a single pollLight call runs. It runs a tenth of a small
 * queue, every task of a flooded queue, and fewer when tasks are slow because a time budget ends
 * the poll.
 */
package com.example.createtickcontroller.client.lows;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayDeque;
import java.util.Queue;
import org.junit.jupiter.api.Test;

class ChunkLoadSmoothingTest {
    /** Tasks run by one poll of a queue of n tasks, each taking sleepMs. */
    static int ran(int n, long sleepMs) {
        // The count sits in a one-element array because a lambda can only capture effectively
        // final locals.
        int[] count = {0};
        Queue<Runnable> queue = new ArrayDeque<>();
        for (int i = 0; i < n; i++) queue.add(() -> {
            count[0]++;
            try { if (sleepMs > 0) Thread.sleep(sleepMs); } catch (InterruptedException e) { throw new RuntimeException(e); }
        });
        ChunkLoadSmoothing.pollLight(null, queue);
        return count[0];
    }

    @Test
    void pollsATenthWithinBudgetOrAllOnFlood() {
        // 50 quick tasks: a tenth, that is 5 times fewer, run.
        assertEquals(10, ran(50, 0));
        // 1000 queued counts as a flood, and all of them run in one poll.
        assertEquals(1000, ran(1000, 0));
        // At 2 ms per task, the time budget stops the poll after two.
        assertEquals(2, ran(50, 2));
    }
}
