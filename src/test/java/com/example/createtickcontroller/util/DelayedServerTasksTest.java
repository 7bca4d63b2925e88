/*
 * Schedules tasks by a delay counted in ticks. Each tick runs the tasks that have come due, in
 * scheduling order when delays are equal, and clear discards tasks still pending.
 */
package com.example.createtickcontroller.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class DelayedServerTasksTest {
    @Test
    void runsTasksWhenDueInOrderAndClearDropsThem() {
        List<String> ran = new ArrayList<>();
        DelayedServerTasks.schedule(2, () -> ran.add("b"));
        DelayedServerTasks.schedule(1, () -> ran.add("a"));
        DelayedServerTasks.schedule(2, () -> ran.add("c"));
        // After one tick only the task with delay 1 has run; b and c, both with delay 2, follow on
        // the next tick in the order they were scheduled.
        DelayedServerTasks.tick();
        assertEquals(List.of("a"), ran);
        DelayedServerTasks.tick();
        assertEquals(List.of("a", "b", "c"), ran);
        DelayedServerTasks.schedule(1, () -> ran.add("dropped"));
        DelayedServerTasks.clear();
        DelayedServerTasks.tick();
        assertEquals(3, ran.size());
    }
}
