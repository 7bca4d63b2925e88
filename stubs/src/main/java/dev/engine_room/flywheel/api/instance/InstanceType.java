// Stand-in for Flywheel's InstanceType: the layout and writer of a kind of instance.
package dev.engine_room.flywheel.api.instance;

import dev.engine_room.flywheel.api.layout.Layout;

public interface InstanceType<I extends Instance> {
    I create(InstanceHandle handle);

    Layout layout();

    InstanceWriter<I> writer();
}
