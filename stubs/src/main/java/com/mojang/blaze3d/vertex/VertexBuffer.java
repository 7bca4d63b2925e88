// Stand-in for Minecraft's VertexBuffer: a GPU vertex buffer (VAO/VBO).
package com.mojang.blaze3d.vertex;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public static void unbind() {
    }

    public void bind() {
    }

    public void upload(MeshData mesh) {
        // Only closes the mesh; Minecraft uploads it to the GPU.
        mesh.close();
    }

    public void draw() {
    }

    public void drawWithShader(org.joml.Matrix4f modelView, org.joml.Matrix4f projection, net.minecraft.client.renderer.ShaderInstance shader) {
    }

    @Override
    public void close() {
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
