// Stand-in for Flywheel's EndClientResourceReloadEvent: the mod-bus event after a client resource reload.
package dev.engine_room.flywheel.api.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Carries none of Flywheel's event data here.
 */
public class EndClientResourceReloadEvent extends Event implements IModBusEvent {
}
