/*
 * Runs Runnables a given number of server ticks later from a single priority queue. schedule and
 * tick share the queue and a tick counter, both guarded by the class lock. Each tick moves the due
 * tasks out under the lock and runs them after releasing it.
 */
package com.example.createtickcontroller.util;

import com.example.createtickcontroller.CreateTickController;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Tick scheduler for work that must wait without blocking the server thread (e.g. a fixed delay
 * that a mod implements with {@code Thread.sleep}). Tasks run on the server thread from
 * {@link #tick()}, once their delay in server ticks has passed.
 */
public final class DelayedServerTasks {

    /**
     * due is an absolute tick on this class's own counter; seq breaks ties so tasks due on the
     * same tick run in the order they were scheduled.
     */
    private record Task(long due, long seq, Runnable run) {}

    // Ordered by due tick, then by scheduling order.
    private static final PriorityQueue<Task> QUEUE = new PriorityQueue<>((a, b) ->
            a.due != b.due ? Long.compare(a.due, b.due) : Long.compare(a.seq, b.seq));
    /**
     * Counts calls to tick, not game time, so delays are measured only in ticks that actually call
     * it.
     */
    private static long now = 0;
    private static long seq = 0;

    private DelayedServerTasks() {}

    /** Runs {@code task} on the server thread after {@code delayTicks} ticks (at least one). */
    public static synchronized void schedule(int delayTicks, Runnable task) {
        // Raising the delay to at least 1 puts due strictly after now. With now = 10, a delay of 0
        // or 1 gives due 11, so the task runs on the next tick call.
        QUEUE.add(new Task(now + Math.max(1, delayTicks), seq++, task));
    }

    /** Once per server tick: runs the tasks that are due. */
    public static void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (DelayedServerTasks.class) {
            // The counter advances before draining, so a task due at now + 1 when scheduled runs
            // on the very next tick call.
            now++;
            while (!QUEUE.isEmpty() && QUEUE.peek().due <= now) due.add(QUEUE.poll());
        }
        // Run outside the lock, so a task may schedule another one (it runs on a later tick).
        for (Task t : due) {
            try {
                t.run.run();
            } catch (Throwable e) {
                CreateTickController.LOGGER.warn("[CTC] delayed server task failed: {}", e.toString());
            }
        }
    }

    /** Drops every pending task (server stop). */
    public static synchronized void clear() {
        QUEUE.clear();
    }
}
