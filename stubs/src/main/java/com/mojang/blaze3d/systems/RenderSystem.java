// Stand-in for Minecraft's RenderSystem: the render-thread GL state facade.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public class RenderSystem {
    private static Thread renderThread;
    private static ShaderInstance shader;
    private static final float[] shaderColor = {1, 1, 1, 1};
    private static final float[] shaderFogColor = {0, 0, 0, 0};
    private static final int[] shaderTextures = new int[12];
    private static final Matrix4f projectionMatrix = new Matrix4f();
    private static final Matrix4f textureMatrix = new Matrix4f();
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static VertexSorting vertexSorting;

    public static boolean isOnRenderThread() {
        // renderThread is never set, so this is always false; Minecraft records the render thread
        // at startup.
        return Thread.currentThread() == renderThread;
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewStack;
    }

    public static Matrix4fStack getModelViewStack() {
        return modelViewStack;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static Matrix4f getTextureMatrix() {
        return textureMatrix;
    }

    public static VertexSorting getVertexSorting() {
        // Null here, as nothing sets it; Minecraft starts from a distance-to-origin sorting.
        return vertexSorting;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static float[] getShaderFogColor() {
        return shaderFogColor;
    }

    public static FogShape getShaderFogShape() {
        // Fixed SPHERE here; Minecraft returns the last shape set.
        return FogShape.SPHERE;
    }

    public static void setShaderTexture(int slot, int id) {
        shaderTextures[slot] = id;
    }

    /**
     * Ignored here; Minecraft binds the texture at that location to the slot.
     */
    public static void setShaderTexture(int slot, ResourceLocation location) {
    }

    public static int getShaderTexture(int slot) {
        return shaderTextures[slot];
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) {
        // Null here; Minecraft returns the shared index buffer for that mode.
        return null;
    }

    public static Tesselator renderThreadTesselator() {
        return Tesselator.getInstance();
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(com.mojang.blaze3d.platform.GlStateManager.SourceFactor src, com.mojang.blaze3d.platform.GlStateManager.DestFactor dst) {
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
    }

    public static void blendFuncSeparate(com.mojang.blaze3d.platform.GlStateManager.SourceFactor srcRgb, com.mojang.blaze3d.platform.GlStateManager.DestFactor dstRgb,
            com.mojang.blaze3d.platform.GlStateManager.SourceFactor srcAlpha, com.mojang.blaze3d.platform.GlStateManager.DestFactor dstAlpha) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean flag) {
    }

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {
    }

    public static void disableScissor() {
    }

    public static void viewport(int x, int y, int w, int h) {
    }

    public static void bindTexture(int id) {
    }

    public static void glDeleteBuffers(int id) {
    }

    public static void glDeleteVertexArrays(int id) {
    }

    public static class AutoStorageIndexBuffer {
        private VertexFormat.IndexType type = VertexFormat.IndexType.SHORT;

        public boolean hasStorage(int indexCount) {
            return false;
        }

        public void bind(int indexCount) {
        }

        public VertexFormat.IndexType type() {
            return type;
        }
    }
}
