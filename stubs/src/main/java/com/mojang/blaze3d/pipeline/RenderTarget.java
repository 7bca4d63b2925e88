// Stand-in for Minecraft's RenderTarget: a framebuffer.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int width;
    public int height;
    public final boolean useDepth;
    public int frameBufferId;
    public int filterMode;
    private boolean stencilEnabled;
    private final float[] clearChannels = new float[4];

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    /**
     * Only stores the size; Minecraft's also recreates the GL buffers.
     */
    public void resize(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
    }

    public void destroyBuffers() {
    }

    public void copyDepthFrom(RenderTarget other) {
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    public void setClearColor(float r, float g, float b, float a) {
        clearChannels[0] = r;
        clearChannels[1] = g;
        clearChannels[2] = b;
        clearChannels[3] = a;
    }

    public void clear(boolean clearError) {
    }

    public void bindWrite(boolean setViewport) {
    }

    /**
     * Always 0 here, since no GL texture is ever created.
     */
    public int getColorTextureId() {
        return 0;
    }

    public void enableStencil() {
        stencilEnabled = true;
    }

    public boolean isStencilEnabled() {
        return stencilEnabled;
    }
}
