// Stand-in for Lightworks's ClientBeam: a beam as the client traced it.
package com.goldskinmc.lightworks.light;

import com.goldskinmc.lightworks.beam.ConeFalloff;

public class ClientBeam {
    public float rimLength(int i) {
        return 0;
    }

    public boolean rimHit(int i) {
        return false;
    }

    public float lensHalf() {
        return 0;
    }

    public ConeFalloff shape() {
        return null;
    }

    public int brightness() {
        return 0;
    }

    public float skyExposure() {
        return 0;
    }

    public double length() {
        return 0;
    }

    public double[] sideHint() {
        return null;
    }

    public float sideReach() {
        return 0;
    }

    public boolean preview() {
        return false;
    }
}
