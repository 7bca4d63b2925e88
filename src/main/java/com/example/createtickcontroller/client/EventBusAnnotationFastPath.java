/*
 * sync is the only entry point, and it is synchronized because every member below is shared static
 * state. Its first successful run resolves the private listeners map of the NeoForge event bus and
 * the subInfo field of SubscribeEventListener. After that, the switch decides the step: install
 * swaps the annotations and records each original in ORIGINALS, or restore writes them back and
 * empties the table. Repeated calls do not double-wrap, because install skips listeners that
 * already hold a Fast and restore only touches listeners that still hold one.
 */
package com.example.createtickcontroller.client;

import com.mojang.logging.LogUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.SubscribeEventListener;
import net.neoforged.bus.api.EventListener;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Replaces the proxied {@link SubscribeEvent} annotation held by each
 * {@code SubscribeEventListener} on {@link NeoForge#EVENT_BUS} with a plain
 * {@link Fast} instance whose members are cached fields, and puts the
 * originals back when the switch is turned off. Any reflective failure
 * disables the feature and leaves the dispatch untouched.
 */
public final class EventBusAnnotationFastPath {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Resolved once, on the first successful sync, and reused afterwards.
     */
    private static Field listenersField;
    private static Field subInfoField;
    /**
     * Set after any failure; sync then returns at once for the rest of the session.
     */
    private static boolean failed;

    /**
     * Identity keys, so each listener object maps to its own original annotation, whatever equals
     * the listener defines.
     */
    private static final Map<SubscribeEventListener, SubscribeEvent> ORIGINALS = new IdentityHashMap<>();
    /**
     * Size of ORIGINALS at the last log line; -1 means nothing has been logged since start or
     * since the last restore.
     */
    private static int lastReplaced = -1;

    private EventBusAnnotationFastPath() {
    }

    public static synchronized void sync() {
        if (failed) return;
        try {
            IEventBus bus = NeoForge.EVENT_BUS;
            // Only the concrete EventBus has the listeners field read below, so any other bus
            // implementation is left alone.
            if (!(bus instanceof EventBus)) return;

            if (listenersField == null) {
                Field l = EventBus.class.getDeclaredField("listeners");
                l.setAccessible(true);
                Field s = SubscribeEventListener.class.getDeclaredField("subInfo");
                s.setAccessible(true);
                // Both fields are stored only after both lookups succeed, so a failure between
                // them caches neither.
                listenersField = l;
                subInfoField = s;
            }

            if (FastPathSwitches.eventBusAnnotationFastPath) {
                install(bus);
            } else {
                restore();
            }
        } catch (Throwable t) {
            // Catches Throwable, not only Exception, so errors raised by reflection also set the
            // flag.
            failed = true;
            LOGGER.warn("[CTC] eventBusAnnotationFastPath unavailable ({}): NeoForge's event dispatch is left as is",
                t.toString());
            // Puts back whatever was already swapped before the failure. Errors here are
            // swallowed, since the feature is being abandoned anyway.
            try {
                restore();
            } catch (Throwable ignored) {
            }
        }
    }

    private static void install(IEventBus bus) throws ReflectiveOperationException {
        @SuppressWarnings("unchecked")
        Map<Object, List<EventListener>> map = (Map<Object, List<EventListener>>) listenersField.get(bus);

        // Collect the listeners under each list's own monitor.
        List<SubscribeEventListener> found = new ArrayList<>();
        // Iterates over a copy of the map's values, so lists added to the map during the loop do
        // not disturb it.
        for (List<EventListener> list : new ArrayList<>(map.values())) {
            // Only the gathering happens under each list's lock; the swaps below run after it is
            // released.
            synchronized (list) {
                for (EventListener listener : list) {
                    if (listener instanceof SubscribeEventListener sel) {
                        found.add(sel);
                    }
                }
            }
        }

        // Prune originals of listeners that have since been unregistered, so
        // the table does not accumulate across the session.
        if (!ORIGINALS.isEmpty()) {
            Set<SubscribeEventListener> live = Collections.newSetFromMap(new IdentityHashMap<>());
            live.addAll(found);
            // Keeps only originals whose listener is still registered, dropping entries for
            // listeners that have left the bus.
            ORIGINALS.keySet().retainAll(live);
        }

        int replaced = 0;
        for (SubscribeEventListener sel : found) {
            Object current = subInfoField.get(sel);
            // Skips listeners whose subInfo is not a proxy, including those already holding a
            // Fast, so a repeated install never wraps a Fast in another Fast.
            if (!(current instanceof SubscribeEvent original) || !Proxy.isProxyClass(current.getClass())) {
                continue;
            }
            subInfoField.set(sel, new Fast(original));
            ORIGINALS.put(sel, original);
            replaced++;
        }

        // Logs only when the table size changes. A first install of 40 listeners logs 40, a later
        // sync that replaces none logs nothing, and one new listener after that logs 41.
        if (replaced > 0 && lastReplaced != ORIGINALS.size()) {
            lastReplaced = ORIGINALS.size();
            LOGGER.info("[CTC] eventBusAnnotationFastPath: {} @SubscribeEvent listeners on the fast path",
                lastReplaced);
        }
    }

    private static void restore() throws IllegalAccessException {
        if (ORIGINALS.isEmpty() || subInfoField == null) return;
        for (Map.Entry<SubscribeEventListener, SubscribeEvent> e : ORIGINALS.entrySet()) {
            // A listener whose subInfo was changed by something else since the swap keeps its
            // current value.
            if (subInfoField.get(e.getKey()) instanceof Fast) {
                subInfoField.set(e.getKey(), e.getValue());
            }
        }
        ORIGINALS.clear();
        // Reset so that the next install logs its count again.
        lastReplaced = -1;
    }

    /**
     * The replacement. {@code priority} and {@code receiveCanceled} are read
     * once at construction; {@code equals}, {@code hashCode} and
     * {@code toString} delegate to the original annotation.
     */
    static final class Fast implements SubscribeEvent {
        private final SubscribeEvent original;
        /**
         * Copied from the original once, so later calls to these accessors never reach the proxy.
         */
        private final EventPriority priority;
        private final boolean receiveCanceled;

        Fast(SubscribeEvent original) {
            this.original = original;
            this.priority = original.priority();
            this.receiveCanceled = original.receiveCanceled();
        }

        @Override
        public EventPriority priority() {
            return this.priority;
        }

        @Override
        public boolean receiveCanceled() {
            return this.receiveCanceled;
        }

        @Override
        public Class<? extends Annotation> annotationType() {
            return SubscribeEvent.class;
        }

        @Override
        public boolean equals(Object obj) {
            // Unwraps another Fast, so two replacements compare by their originals.
            return obj == this || this.original.equals(obj instanceof Fast f ? f.original : obj);
        }

        @Override
        public int hashCode() {
            // Same hash as the original, which is consistent with equals delegating to it.
            return this.original.hashCode();
        }

        @Override
        public String toString() {
            return this.original.toString();
        }
    }
}
