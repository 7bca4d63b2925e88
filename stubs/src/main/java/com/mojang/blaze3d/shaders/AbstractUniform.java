// Stand-in for Minecraft's AbstractUniform: a uniform that may be a no-op.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class AbstractUniform {
    public void set(float x) {
    }

    public void set(float x, float y) {
    }

    public void set(float x, float y, float z) {
    }

    public void set(float x, float y, float z, float w) {
    }

    public void set(int x) {
    }

    public void set(int x, int y) {
    }

    public void set(Matrix4f m) {
    }
}
