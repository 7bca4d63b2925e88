// Stand-in for Lightworks's LateBeams: tells whether late beams are being drawn.
package com.goldskinmc.lightworks.light;

public final class LateBeams {
    public static boolean drawing() {
        return false;
    }
}
