// Stand-in for Create's AllInstanceTypes: Create's own Flywheel instance types.
package com.simibubi.create.foundation.render;

import com.simibubi.create.content.processing.burner.ScrollTransformedInstance;
import dev.engine_room.flywheel.api.instance.InstanceHandle;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.instance.InstanceWriter;
import dev.engine_room.flywheel.api.layout.Layout;

public class AllInstanceTypes {
    public static final InstanceType<ScrollTransformedInstance> SCROLLING_TRANSFORMED = new InstanceType<>() {
        public ScrollTransformedInstance create(InstanceHandle handle) {
            return new ScrollTransformedInstance(this, handle);
        }

        // Null in this stub, unlike Create's real layout.
        public Layout layout() {
            return null;
        }

        // Null in this stub; Create's writes instance data.
        public InstanceWriter<ScrollTransformedInstance> writer() {
            return null;
        }
    };
}
