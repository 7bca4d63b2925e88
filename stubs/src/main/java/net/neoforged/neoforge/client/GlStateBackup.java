// Stand-in for NeoForge's GlStateBackup: a snapshot of GL state fields filled and restored by GlStateManager.
package net.neoforged.neoforge.client;

public final class GlStateBackup {
    public boolean blendEnabled;
    public int blendSrcRgb, blendDestRgb, blendSrcAlpha, blendDestAlpha;
    public boolean depthEnabled, depthMask;
    public int depthFunc;
    public boolean cullEnabled;
    public boolean polyOffsetFillEnabled, polyOffsetLineEnabled;
    public float polyOffsetFactor, polyOffsetUnits;
    public boolean colorLogicEnabled;
    public int colorLogicOp;
    public int stencilFuncFunc, stencilFuncRef, stencilFuncMask, stencilMask, stencilFail, stencilZFail, stencilZPass;
    public boolean scissorEnabled;
    public boolean colorMaskRed, colorMaskGreen, colorMaskBlue, colorMaskAlpha;
}
