// Stand-in for Minecraft's FastColor: packed ARGB colour helpers.
package net.minecraft.util;

public class FastColor {
    public static class ARGB32 {
        public static int alpha(int c) { return c >>> 24; }

        public static int red(int c) { return c >> 16 & 255; }

        public static int green(int c) { return c >> 8 & 255; }

        public static int blue(int c) { return c & 255; }

        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }

        public static int color(int r, int g, int b) { return color(255, r, g, b); }
    }

    public static class ABGR32 {
        public static int color(int a, int b, int g, int r) { return a << 24 | b << 16 | g << 8 | r; }
    }
}
