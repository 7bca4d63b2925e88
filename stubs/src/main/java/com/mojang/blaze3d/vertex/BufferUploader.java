// Stand-in for Minecraft's BufferUploader: uploads and draws meshes.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void invalidate() {
    }

    /**
     * Only closes the mesh here; Minecraft uploads and draws it first.
     */
    public static void draw(MeshData mesh) {
        mesh.close();
    }

    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
