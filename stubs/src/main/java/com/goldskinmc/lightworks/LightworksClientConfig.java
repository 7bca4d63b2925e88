// Stand-in for Lightworks's LightworksClientConfig: the client settings it reads.
package com.goldskinmc.lightworks;

public final class LightworksClientConfig {
    public static float beamAlpha() {
        return 0;
    }
}
