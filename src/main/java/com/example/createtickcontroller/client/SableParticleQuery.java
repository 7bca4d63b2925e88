package com.example.createtickcontroller.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

/**
 * A thread- and container-scoped summary of the union of Sable sub-level bounds.
 *
 * <p>Arming is only an optimization request. The union is built on first use and
 * rebuilt when the container object changes. Outside an armed window the predicate
 * always answers false.</p>
 */
public final class SableParticleQuery {
    private static final String BOX_CLASS =
            "dev.ryanhcode.sable.companion.math.BoundingBox3d";

    private static Thread windowThread;
    private static boolean open;
    private static Object unionFor;
    private static boolean unionUsable;
    private static boolean unionEmpty;
    private static double minX;
    private static double minY;
    private static double minZ;
    private static double maxX;
    private static double maxY;
    private static double maxZ;

    private SableParticleQuery() {
    }

    /** Open one client-level request window. */
    public static void enter() {
        unionFor = null;
        open = TickControllerClientConfig.particleFastPaths;
        windowThread = open ? Thread.currentThread() : null;
    }

    /** Close the client-level request window. */
    public static void exit() {
        open = false;
        windowThread = null;
        unionFor = null;
    }

    /** Whether the current client-level request may use a particle query fast path. */
    public static boolean active() {
        return open && Thread.currentThread() == windowThread;
    }

    /**
     * Returns true only when this bounds is concrete and disjoint from the current
     * container's sampled union. Any uncertainty returns false and keeps Sable.
     */
    public static boolean missesAll(Object container, List<? extends SubLevel> subLevels,
            BoundingBox3dc query) {
        if (!open || Thread.currentThread() != windowThread || query == null
                || !BOX_CLASS.equals(query.getClass().getName())) {
            return false;
        }
        if (unionFor != container) {
            build(subLevels);
            unionFor = container;
        }
        if (!unionUsable) return false;
        if (unionEmpty) return true;

        return !(maxX >= query.minX() && maxY >= query.minY() && maxZ >= query.minZ()
                && minX <= query.maxX() && minY <= query.maxY() && minZ <= query.maxZ());
    }

    private static void build(List<? extends SubLevel> subLevels) {
        unionUsable = false;
        unionEmpty = true;
        if (subLevels == null) return;
        double x0 = Double.POSITIVE_INFINITY;
        double y0 = Double.POSITIVE_INFINITY;
        double z0 = Double.POSITIVE_INFINITY;
        double x1 = Double.NEGATIVE_INFINITY;
        double y1 = Double.NEGATIVE_INFINITY;
        double z1 = Double.NEGATIVE_INFINITY;
        for (int i = 0, size = subLevels.size(); i < size; i++) {
            SubLevel subLevel = subLevels.get(i);
            if (subLevel == null) return;
            BoundingBox3dc box = subLevel.boundingBox();
            if (box == null || !BOX_CLASS.equals(box.getClass().getName())) return;
            double a = box.minX();
            double c = box.minY();
            double d = box.minZ();
            double e = box.maxX();
            double f = box.maxY();
            double g = box.maxZ();
            if (Double.isNaN(a) || Double.isNaN(c) || Double.isNaN(d)
                    || Double.isNaN(e) || Double.isNaN(f) || Double.isNaN(g)) continue;
            if (a < x0) x0 = a;
            if (c < y0) y0 = c;
            if (d < z0) z0 = d;
            if (e > x1) x1 = e;
            if (f > y1) y1 = f;
            if (g > z1) z1 = g;
            unionEmpty = false;
        }
        minX = x0;
        minY = y0;
        minZ = z0;
        maxX = x1;
        maxY = y1;
        maxZ = z1;
        unionUsable = true;
    }
}
