// Stand-in for Catnip's Pointing: one of four in-plane directions (a crafter's arrow).
package net.createmod.catnip.math;

import net.minecraft.util.StringRepresentable;

public enum Pointing implements StringRepresentable {
    UP(0), LEFT(270), DOWN(180), RIGHT(90);

    private final int xRotation;

    Pointing(int xRotation) {
        this.xRotation = xRotation;
    }

    public int getXRotation() {
        return xRotation;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase();
    }
}
