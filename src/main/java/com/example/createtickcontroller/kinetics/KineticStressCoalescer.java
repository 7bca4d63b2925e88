/*
 * Delays Create kinetic network recalculation: callers mark networks as dirty, and a later flush()
 * recalculates each marked network once. The backing sets drop duplicates, so many marks on one
 * network before a flush cause a single update. While flush() runs, isFlushing() returns true only
 * on the flushing thread. This lets code called from the updates tell a flush-driven call apart
 * from a normal one. clear() drops all pending work.
 */
package com.example.createtickcontroller.kinetics;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.simibubi.create.content.kinetics.KineticNetwork;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class KineticStressCoalescer {

    private static final Set<KineticNetwork> dirtyStress = ConcurrentHashMap.newKeySet();

    private static final Set<KineticNetwork> dirtyCapacity = ConcurrentHashMap.newKeySet();

    private static volatile Thread flushingThread = null;

    public static boolean isEnabled() {
        return TickControllerConfig.coalesceKineticUpdates;
    }

    /**
     * Compares thread identity, so a flush on another thread does not make this true for the
     * caller.
     */
    public static boolean isFlushing() {
        return flushingThread == Thread.currentThread();
    }

    public static void markStressDirty(KineticNetwork network) {
        dirtyStress.add(network);
    }

    public static void markCapacityDirty(KineticNetwork network) {
        dirtyCapacity.add(network);
    }

    public static void flush() {
        if (dirtyStress.isEmpty() && dirtyCapacity.isEmpty()) {
            return;
        }

        // Set before any update runs, so code reached from updateCapacity or updateStress sees
        // isFlushing() as true.
        flushingThread = Thread.currentThread();
        try {

            // Capacity-dirty networks are processed before stress-dirty ones. The
            // ConcurrentHashMap key-set iterator tolerates marks added during the loop without
            // throwing.
            for (Iterator<KineticNetwork> it = dirtyCapacity.iterator(); it.hasNext(); ) {
                KineticNetwork network = it.next();
                // The entry is removed before the update runs, so a network marked again during
                // its own update stays queued rather than being lost.
                it.remove();
                network.updateCapacity();
            }

            for (Iterator<KineticNetwork> it = dirtyStress.iterator(); it.hasNext(); ) {
                KineticNetwork network = it.next();
                it.remove();
                network.updateStress();
            }
        } finally {
            flushingThread = null;
        }
    }

    public static void clear() {
        dirtyStress.clear();
        dirtyCapacity.clear();
        flushingThread = null;
    }
}
