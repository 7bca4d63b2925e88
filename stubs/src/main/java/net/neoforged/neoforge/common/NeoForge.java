// Stand-in for NeoForge's NeoForge: holds the game event bus (a real bus from net.neoforged:bus).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/**
 * NeoForge's EVENT_BUS is final, but here it can be reassigned.
 */
public class NeoForge {
    /** Replaced by the launcher with a fresh bus at each start. */
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();
}
