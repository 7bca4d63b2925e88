// Stand-in for Flywheel's Layout: an instance type's memory layout.
package dev.engine_room.flywheel.api.layout;

import java.util.List;

public interface Layout {
    List<Element> elements();

    // Packed size: the sum of the element sizes.
    default int byteSize() {
        int n = 0;
        for (Element e : elements()) n += e.byteSize();
        return n;
    }

    record Element(String name, int byteSize) {
    }
}
