// Stand-in for Lightworks's BeamTrace: the visible half angle of a beam.
package com.goldskinmc.lightworks.light;

import com.goldskinmc.lightworks.beam.ConeFalloff;

public final class BeamTrace {
    public static double visibleHalfAngle(ConeFalloff shape) {
        return 0;
    }
}
