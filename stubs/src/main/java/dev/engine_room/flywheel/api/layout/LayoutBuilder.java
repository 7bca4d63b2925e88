// Stand-in for Flywheel's LayoutBuilder: builds an instance Layout.
package dev.engine_room.flywheel.api.layout;

import java.util.ArrayList;
import java.util.List;

public final class LayoutBuilder {
    private final List<Layout.Element> elements = new ArrayList<>();

    public static LayoutBuilder create() {
        return new LayoutBuilder();
    }

    public LayoutBuilder scalar(String name, ValueRepr repr) {
        return vector(name, repr, 1);
    }

    public LayoutBuilder vector(String name, ValueRepr repr, int size) {
        elements.add(new Layout.Element(name, repr.byteSize() * size));
        return this;
    }

    public LayoutBuilder matrix(String name, FloatRepr repr, int size) {
        return vector(name, repr, size * size);
    }

    public Layout build() {
        List<Layout.Element> list = List.copyOf(elements);
        return () -> list;
    }
}
