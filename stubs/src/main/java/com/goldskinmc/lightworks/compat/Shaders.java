// Stand-in for Lightworks's Shaders: tells whether a shader pack is on.
package com.goldskinmc.lightworks.compat;

public final class Shaders {
    public static boolean inUse() {
        return false;
    }
}
