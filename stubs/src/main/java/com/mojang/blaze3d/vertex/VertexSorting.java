// Stand-in for Minecraft's VertexSorting: the quad sort order of translucent meshes.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    int[] sort(org.joml.Vector3f[] centroids);
}
