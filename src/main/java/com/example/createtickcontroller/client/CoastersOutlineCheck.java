package com.example.createtickcontroller.client;

import java.util.Map;

import net.createmod.catnip.data.Pair;
import net.createmod.catnip.outliner.Outliner;

/**
 * Whether the client outliner currently holds Coasters-style outlines, i.e. entries keyed by a
 * {@code Pair} whose first element is the string {@code "start"} or starts with {@code "curve"}.
 *
 * <p>If the outliner can't be read it reports {@code false} ("not clean").
 */
public final class CoastersOutlineCheck {

    /**
     * {@code true} iff the outliner currently holds no Coasters-style outlines.
     */
    public static boolean nothingToClear() {
        try {
            Map<Object, ?> outlines = Outliner.getInstance().getOutlines();
            // An empty outliner counts as clean without scanning any keys.
            if (outlines.isEmpty()) return true;
            for (Object key : outlines.keySet()) {
                // Only Pair keys whose first element is a String are inspected. Keys of any other
                // shape are skipped and count as clean.
                if (key instanceof Pair<?, ?> p && p.getFirst() instanceof String s
                        && (s.equals("start") || s.startsWith("curve"))) {
                    return false; // a Coasters outline is still out there
                }
            }
            return true; // outliner has entries, but none belong to Coasters
        } catch (RuntimeException | LinkageError e) {
            // Outliner access failed — assume NOT clean.
            return false;
        }
    }

    private CoastersOutlineCheck() {}
}
