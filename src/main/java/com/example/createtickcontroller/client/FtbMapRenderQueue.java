/*
 * Runs submitted render tasks on an executor one at a time, always choosing the most urgent
 * pending task next rather than the oldest. submit queues an entry and starts the chain only when
 * nothing is in flight. Each task is wrapped so that pump runs when it finishes, and pump hands
 * over the next best entry or clears the in-flight flag. The pending list, the flag, the executor
 * and the sequence counter are shared under LOCK. flushAll bypasses the chain and sends every
 * pending task at once, in submission order.
 */
package com.example.createtickcontroller.client;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public final class FtbMapRenderQueue {

    private static final Object LOCK = new Object();
    private static final ArrayList<Entry> PENDING = new ArrayList<>();
    /**
     * True from the moment a task is handed to the executor until a pump finds the list empty, so
     * this class has at most one chained task queued at a time.
     */
    private static boolean inFlight;
    /**
     * Replaced by every submit; pump and flushAll use whichever executor was passed last.
     */
    private static ExecutorService executor;
    /**
     * Increments once per submit and gives submission order, used to break priority ties and to
     * order flushAll.
     */
    private static long seq;

    private record Entry(Runnable task, Object region, long seq) {}

    private FtbMapRenderQueue() {
    }

    public static void submit(ExecutorService ex, Runnable task, Object region) {
        Entry next;
        synchronized (LOCK) {
            executor = ex;
            PENDING.add(new Entry(task, region, seq++));
            // A task is already running, and its trailing pump will pick this entry up, so nothing
            // is started here.
            if (inFlight) {
                return;
            }
            inFlight = true;
            next = pollBest();
        }
        // Called outside the lock so the executor never runs or rejects a task while LOCK is held.
        hand(ex, next);
    }

    public static int pending() {
        synchronized (LOCK) {
            return PENDING.size();
        }
    }

    /**
     * Each task is sent separately, so they may run concurrently, and rejected ones are dropped. A
     * chain that is still running finds the list empty in its next pump and clears inFlight.
     */
    public static void flushAll() {
        ArrayList<Entry> all;
        ExecutorService ex;
        synchronized (LOCK) {
            all = new ArrayList<>(PENDING);
            PENDING.clear();
            ex = executor;
        }
        // A null executor means submit was never called, so the list copied above was already
        // empty.
        if (ex == null) {
            return;
        }
        all.sort((a, b) -> Long.compare(a.seq, b.seq));
        for (Entry e : all) {
            runOn(ex, e.task);
        }
    }

    /**
     * The finally block keeps the chain going even when a task throws. If the executor rejects the
     * wrapper, inFlight is cleared so a later submit can start a new chain.
     */
    private static void hand(ExecutorService ex, Entry e) {
        try {
            ex.execute(() -> {
                try {
                    e.task.run();
                } finally {
                    pump();
                }
            });
        } catch (RejectedExecutionException rex) {
            synchronized (LOCK) {
                inFlight = false;
            }
            throw rex;
        }
    }

    private static void pump() {
        Entry next;
        ExecutorService ex;
        synchronized (LOCK) {
            if (PENDING.isEmpty()) {
                inFlight = false;
                return;
            }
            next = pollBest();
            ex = executor;
        }
        hand(ex, next);
    }

    private static void runOn(ExecutorService ex, Runnable task) {
        try {
            ex.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Needs a non-empty list: submit has just added an entry, and pump checks first. A region
     * drawn within the last 2 frames is keyed by its draw distance squared. Other region objects
     * are keyed by 1e12 plus their squared region distance from the player, and non-region objects
     * by 2e12. For example, a region drawn last frame at distance squared 400 beats an undrawn
     * region one step away, whose key is 1e12 + 1.
     */
    private static Entry pollBest() {
        long frame = FtbMapPerf.frame();
        int px = FtbMapPerf.playerRegionX();
        int pz = FtbMapPerf.playerRegionZ();
        int best = 0;
        double bestKey = Double.MAX_VALUE;
        long bestSeq = Long.MAX_VALUE;
        for (int i = 0, n = PENDING.size(); i < n; i++) {
            Entry e = PENDING.get(i);
            double key;
            if (e.region instanceof FtbMapRegionDuck d) {
                if (frame - d.createTickController$drawFrame() <= 2) {
                    key = d.createTickController$drawDistSq();
                } else {
                    double dx = d.createTickController$regionX() - px;
                    double dz = d.createTickController$regionZ() - pz;
                    key = 1e12 + dx * dx + dz * dz;
                }
            } else {
                key = 2e12;
            }
            // Equal keys go to the lower seq, which keeps FIFO order within a tier even though the
            // list itself is unordered.
            if (key < bestKey || (key == bestKey && e.seq < bestSeq)) {
                best = i;
                bestKey = key;
                bestSeq = e.seq;
            }
        }
        int last = PENDING.size() - 1;
        Entry e = PENDING.get(best);
        // Swap-with-last removal is O(1); it reorders the list, but selection never depends on
        // list order.
        PENDING.set(best, PENDING.get(last));
        PENDING.remove(last);
        return e;
    }
}
