// Stand-in for Minecraft's Uniform: a shader uniform.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;

public class Uniform extends AbstractUniform {
    private final String name;
    private int location;
    private final FloatBuffer floatValues = FloatBuffer.allocate(16);

    public Uniform(String name, int type, int count) {
        // Ignores type and count, and set() stores nothing, unlike Minecraft's Uniform.
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public FloatBuffer getFloatBuffer() {
        return floatValues;
    }

    public void upload() {
    }
}
