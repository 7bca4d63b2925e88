// Stand-in for Iris's DepthBufferFormat: a depth buffer's format.
package net.irisshaders.iris.gl.texture;

public enum DepthBufferFormat {
    DEPTH
}
