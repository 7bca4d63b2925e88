// Stand-in for Catnip's Color: an RGBA color.
package net.createmod.catnip.theme;

public class Color {
    public static final Color WHITE = new Color(0xFFFFFFFF);
    public static final Color RED = new Color(0xFFFF0000);
    public static final Color SPRING_GREEN = new Color(0xFF00FF7F);

    private final int value;

    public Color(int argb) {
        this.value = argb;
    }

    public int getRGB() {
        return value;
    }

    public int getRed() {
        return (value >> 16) & 0xFF;
    }

    public int getGreen() {
        return (value >> 8) & 0xFF;
    }

    public int getBlue() {
        return value & 0xFF;
    }

    public Color mixWith(Color other, float weight) {
        return new Color((value & 0xFF000000) | mixColors(value, other.value, weight) & 0xFFFFFF);
    }

    public static int mixColors(int color1, int color2, float w) {
        int r = (int) (((color1 >> 16) & 0xFF) + (((color2 >> 16) & 0xFF) - ((color1 >> 16) & 0xFF)) * w);
        int g = (int) (((color1 >> 8) & 0xFF) + (((color2 >> 8) & 0xFF) - ((color1 >> 8) & 0xFF)) * w);
        int b = (int) ((color1 & 0xFF) + ((color2 & 0xFF) - (color1 & 0xFF)) * w);
        return r << 16 | g << 8 | b;
    }
}
