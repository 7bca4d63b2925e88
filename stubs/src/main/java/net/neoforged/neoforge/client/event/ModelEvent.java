// Stand-in for NeoForge's ModelEvent: mod-bus model events (baking completed).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event {
    public static class BakingCompleted extends ModelEvent implements IModBusEvent {
    }
}
