/*
 * Checks that EventBusAnnotationFastPath replaces the proxied SubscribeEvent annotation held by a
 * registered listener with its own Fast instance, keeping the priority. It also checks that the
 * proxy is put back when the switch is turned off. The test swaps NeoForge.EVENT_BUS for a fresh
 * bus so the only listener is this object's onPing. It then flips the switch and calls
 * FastPathSwitches.applied for each change to take effect.
 */
package com.example.createtickcontroller.client;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.SubscribeEventListener;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

class EventBusAnnotationFastPathTest {
    static class Ping extends Event {}

    /**
     * Counts deliveries, showing that the listener still fires with the fast annotation in place.
     */
    int pings;

    @SubscribeEvent(priority = EventPriority.HIGH)
    void onPing(Ping ping) {
        pings++;
    }

    /**
     * Reads the private listener map of the global bus by reflection and returns the subInfo of
     * the first SubscribeEventListener found, or null if none. With the fresh bus that is the
     * annotation of onPing.
     */
    static Object subInfo() throws Exception {
        Field listeners = EventBus.class.getDeclaredField("listeners"), subInfo = SubscribeEventListener.class.getDeclaredField("subInfo");
        listeners.setAccessible(true);
        subInfo.setAccessible(true);
        for (List<?> list : ((Map<?, List<?>>) listeners.get(NeoForge.EVENT_BUS)).values())
            for (Object l : list) if (l instanceof SubscribeEventListener s) return subInfo.get(s);
        return null;
    }

    @Test
    void swapsTheProxiedAnnotationAndPutsItBack() throws Exception {
        IEventBus saved = NeoForge.EVENT_BUS;
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        try {
            NeoForge.EVENT_BUS.register(this);
            FastPathSwitches.eventBusAnnotationFastPath = true;
            FastPathSwitches.applied();
            SubscribeEvent fast = (SubscribeEvent) subInfo();
            assertInstanceOf(EventBusAnnotationFastPath.Fast.class, fast);
            assertEquals(EventPriority.HIGH, fast.priority());
            NeoForge.EVENT_BUS.post(new Ping());
            assertEquals(1, pings);
            FastPathSwitches.eventBusAnnotationFastPath = false;
            FastPathSwitches.applied();
            assertTrue(Proxy.isProxyClass(subInfo().getClass()));
        } finally {
            // The finally block leaves the switch on and puts the original bus back.
            FastPathSwitches.eventBusAnnotationFastPath = true;
            NeoForge.EVENT_BUS = saved;
        }
    }
}
