// Stand-in for Minecraft's Shader: a shader program that owns uniforms.
package com.mojang.blaze3d.shaders;

public interface Shader {
    int getId();

    void markDirty();
}
