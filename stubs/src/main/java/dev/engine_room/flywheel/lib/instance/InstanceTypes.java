// Stand-in for Flywheel's InstanceTypes: the stock instance types.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.InstanceType;

public final class InstanceTypes {
    /**
     * Built with null layout and writer here, unlike Flywheel.
     */
    public static final InstanceType<TransformedInstance> TRANSFORMED = SimpleInstanceType.builder(TransformedInstance::new).build();
}
