// Stand-in for Flywheel's FloatRepr: float layout values.
package dev.engine_room.flywheel.api.layout;

public enum FloatRepr implements ValueRepr {
    FLOAT;

    @Override
    public int byteSize() {
        return 4;
    }
}
