// Stand-in for Lightworks's BeamFrame: the side and up vectors of a beam and its rim points.
package com.goldskinmc.lightworks.beam;

public final class BeamFrame {
    public static double[] side(double x, double y, double z) {
        return null;
    }

    public static double[] side(double x, double y, double z, double[] hint) {
        return null;
    }

    public static double[] up(double x, double y, double z, double[] side) {
        return null;
    }

    public static double rimU(int i) {
        return 0;
    }

    public static double rimV(int i) {
        return 0;
    }
}
