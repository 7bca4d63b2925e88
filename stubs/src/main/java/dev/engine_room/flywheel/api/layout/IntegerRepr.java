// Stand-in for Flywheel's IntegerRepr: integer layout values.
package dev.engine_room.flywheel.api.layout;

public enum IntegerRepr implements ValueRepr {
    SHORT(2), INT(4);

    private final int size;

    IntegerRepr(int size) {
        this.size = size;
    }

    @Override
    public int byteSize() {
        return size;
    }
}
