// Stand-in for Create's RotatingInstance: a Flywheel instance spinning about an axis.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.api.instance.InstanceHandle;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.lib.instance.ColoredLitOverlayInstance;

public class RotatingInstance extends ColoredLitOverlayInstance {
    public float rotationalSpeed;

    public RotatingInstance(InstanceType<? extends RotatingInstance> type, InstanceHandle handle) {
        super(type, handle);
    }
}
