// Stand-in for Catnip's Outliner: the client's outline boxes, by key.
package net.createmod.catnip.outliner;

import java.util.HashMap;
import java.util.Map;

public class Outliner {
    private static final Outliner INSTANCE = new Outliner();
    private final Map<Object, Object> outlines = new HashMap<>();

    public static Outliner getInstance() {
        return INSTANCE;
    }

    public Map<Object, Object> getOutlines() {
        return outlines;
    }
}
