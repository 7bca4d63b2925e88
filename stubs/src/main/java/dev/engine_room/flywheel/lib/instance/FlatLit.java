// Stand-in for Flywheel's FlatLit: an instance lit by one packed light value.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.Instance;

public interface FlatLit extends Instance {
    FlatLit light(int packedLight);

    default FlatLit light(int blockLight, int skyLight) {
        return light(blockLight << 4 | skyLight << 20);
    }
}
