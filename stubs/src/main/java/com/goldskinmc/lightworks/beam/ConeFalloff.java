// Stand-in for Lightworks's ConeFalloff: a beam's cone shape.
package com.goldskinmc.lightworks.beam;

public class ConeFalloff {
    public double onAxis(double distance) {
        return 0;
    }

    public double range() {
        return 0;
    }
}
