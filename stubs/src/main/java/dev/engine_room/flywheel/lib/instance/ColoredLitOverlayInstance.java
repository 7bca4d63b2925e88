// Stand-in for Flywheel's ColoredLitOverlayInstance: an instance with colour, light and overlay.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.InstanceHandle;
import dev.engine_room.flywheel.api.instance.InstanceType;

public abstract class ColoredLitOverlayInstance extends AbstractInstance implements FlatLit {
    public byte red = (byte) 0xFF;
    public byte green = (byte) 0xFF;
    public byte blue = (byte) 0xFF;
    public byte alpha = (byte) 0xFF;
    /**
     * The overlay starts at 0 in this stub, unlike Flywheel, which starts it at
     * OverlayTexture.NO_OVERLAY.
     */
    public int overlay;
    public int light;

    protected ColoredLitOverlayInstance(InstanceType<?> type, InstanceHandle handle) {
        super(type, handle);
    }

    public ColoredLitOverlayInstance color(int red, int green, int blue, int alpha) {
        this.red = (byte) red;
        this.green = (byte) green;
        this.blue = (byte) blue;
        this.alpha = (byte) alpha;
        return this;
    }

    public ColoredLitOverlayInstance overlay(int overlay) {
        this.overlay = overlay;
        return this;
    }

    @Override
    public ColoredLitOverlayInstance light(int packedLight) {
        this.light = packedLight;
        return this;
    }
}
