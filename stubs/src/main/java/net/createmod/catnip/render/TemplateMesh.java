// Stand-in for Catnip's TemplateMesh: the vertex data a SuperByteBuffer draws from.
package net.createmod.catnip.render;

public class TemplateMesh {
    private final int[] data;
    private final int vertexCount;

    // 9 ints per vertex: x, y, z (float bits), color, u, v (float bits), light, normal, unused.
    public TemplateMesh(int[] data, int vertexCount) {
        this.data = data;
        this.vertexCount = vertexCount;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public float x(int i) {
        return Float.intBitsToFloat(data[i * 9]);
    }

    public float y(int i) {
        return Float.intBitsToFloat(data[i * 9 + 1]);
    }

    public float z(int i) {
        return Float.intBitsToFloat(data[i * 9 + 2]);
    }

    public int color(int i) {
        return data[i * 9 + 3];
    }

    public float u(int i) {
        return Float.intBitsToFloat(data[i * 9 + 4]);
    }

    public float v(int i) {
        return Float.intBitsToFloat(data[i * 9 + 5]);
    }

    public int light(int i) {
        return data[i * 9 + 6];
    }

    public int normal(int i) {
        return data[i * 9 + 7];
    }
}
