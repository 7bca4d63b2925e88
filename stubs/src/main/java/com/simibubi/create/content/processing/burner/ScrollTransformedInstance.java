// Stand-in for Create's ScrollTransformedInstance: a transformed instance whose texture scrolls.
package com.simibubi.create.content.processing.burner;

import dev.engine_room.flywheel.api.instance.InstanceHandle;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import net.createmod.catnip.render.SpriteShiftEntry;

public class ScrollTransformedInstance extends TransformedInstance {
    public SpriteShiftEntry shift;
    public float scaleU;
    public float scaleV;
    public float speedU;
    public float speedV;
    public float offsetU;
    public float offsetV;

    public ScrollTransformedInstance(InstanceType<? extends TransformedInstance> type, InstanceHandle handle) {
        super(type, handle);
    }

    /**
     * Stores the shift and factors as given; Create's version works out the UV offsets and scales
     * from the shift's original and target sprites.
     */
    public ScrollTransformedInstance setSpriteShift(SpriteShiftEntry shift, float scaleU, float scaleV) {
        this.shift = shift;
        this.scaleU = scaleU;
        this.scaleV = scaleV;
        return this;
    }

    public ScrollTransformedInstance speed(float speedU, float speedV) {
        this.speedU = speedU;
        this.speedV = speedV;
        return this;
    }

    public ScrollTransformedInstance offset(float offsetU, float offsetV) {
        this.offsetU = offsetU;
        this.offsetV = offsetV;
        return this;
    }
}
