/*
 * Hooks the start of many GlStateManager calls that change or read GL state, among them scissor,
 * depth, blend, programs, uniforms, buffers, vertex arrays, framebuffers, textures, viewport,
 * masks, clears, draws and pixel reads. While DrawMerge.armed is set, each of them first calls
 * DrawMerge.barrier with the id of the hooked call. One static handler serves every listed method;
 * _glMapBuffer alone has a second handler because it returns a value. When draw merging is not
 * armed, each hook costs only one static field read.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.drawmerge.DrawMerge;
import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Calls {@link DrawMerge#barrier} before the listed {@code GlStateManager}
 * state changes while draw merging is armed, passing the injector id from the
 * {@code CallbackInfo}.
 */
@Mixin(GlStateManager.class)
public abstract class DrawMergeGlStateBarrierMixin {

    /**
     * Entries with a descriptor pick one overload, e.g. _glUniform1 with an IntBuffer versus a
     * FloatBuffer, and _readPixels taking a buffer versus an offset. require = 0 means any listed
     * method that is not found is skipped instead of failing the game at load. The injection is
     * not cancellable, so every hooked GL call still runs after the barrier.
     */
    @Inject(method = {
            "_disableScissorTest",
            "_enableScissorTest",
            "_scissorBox",
            "_disableDepthTest",
            "_enableDepthTest",
            "_depthFunc",
            "_depthMask",
            "_disableBlend",
            "_enableBlend",
            "_blendFunc",
            "_blendFuncSeparate",
            "_blendEquation",
            "_glUseProgram",
            "_glUniform1(ILjava/nio/IntBuffer;)V",
            "_glUniform1(ILjava/nio/FloatBuffer;)V",
            "_glUniform1i",
            "_glUniform2(ILjava/nio/IntBuffer;)V",
            "_glUniform2(ILjava/nio/FloatBuffer;)V",
            "_glUniform3(ILjava/nio/IntBuffer;)V",
            "_glUniform3(ILjava/nio/FloatBuffer;)V",
            "_glUniform4(ILjava/nio/IntBuffer;)V",
            "_glUniform4(ILjava/nio/FloatBuffer;)V",
            "_glUniformMatrix2",
            "_glUniformMatrix3",
            "_glUniformMatrix4",
            "_glBindBuffer",
            "_glBindVertexArray",
            "_glBufferData(ILjava/nio/ByteBuffer;I)V",
            "_glBufferData(IJI)V",
            "_glUnmapBuffer",
            "_glDeleteBuffers",
            "_glCopyTexSubImage2D",
            "_glDeleteVertexArrays",
            "_glBindFramebuffer",
            "_glBlitFrameBuffer",
            "_glBindRenderbuffer",
            "_glDeleteRenderbuffers",
            "_glDeleteFramebuffers",
            "_glRenderbufferStorage",
            "_glFramebufferRenderbuffer",
            "_glFramebufferTexture2D",
            "glActiveTexture",
            "glBlendFuncSeparate",
            "glDeleteProgram",
            "_enableCull",
            "_disableCull",
            "_polygonMode",
            "_enablePolygonOffset",
            "_disablePolygonOffset",
            "_polygonOffset",
            "_enableColorLogicOp",
            "_disableColorLogicOp",
            "_logicOp",
            "_activeTexture",
            "_texParameter(IIF)V",
            "_texParameter(III)V",
            "_deleteTexture",
            "_deleteTextures",
            "_bindTexture",
            "_texImage2D",
            "_texSubImage2D",
            "upload",
            "_viewport",
            "_colorMask",
            "_stencilFunc",
            "_stencilMask",
            "_stencilOp",
            "_clearDepth",
            "_clearColor",
            "_clearStencil",
            "_clear",
            "_glDrawPixels",
            "_vertexAttribPointer",
            "_vertexAttribIPointer",
            "_enableVertexAttribArray",
            "_disableVertexAttribArray",
            "_drawElements",
            "_pixelStore",
            "_readPixels(IIIIIILjava/nio/ByteBuffer;)V",
            "_readPixels(IIIIIIJ)V",
            "_restoreGlState",
    }, at = @At("HEAD"), require = 0)
    private static void createTickController$dmBarrier(CallbackInfo ci) {
        // armed is tested first so barrier runs only while draw merging is active; outside that
        // each GL call goes straight through.
        if (DrawMerge.armed) {
            // ci.getId() gives the id of the hooked call, so DrawMerge learns which state change
            // forced the barrier.
            DrawMerge.barrier(ci.getId());
        }
    }

    /**
     * {@code _glMapBuffer} returns a value, so it needs a
     * {@code CallbackInfoReturnable} injector of its own.
     */
    @Inject(method = "_glMapBuffer", at = @At("HEAD"), require = 0)
    private static void createTickController$dmBarrierR(CallbackInfoReturnable<ByteBuffer> ci) {
        // Same test and barrier as the shared handler; the handler type matches _glMapBuffer's
        // ByteBuffer return, but no return value is set, so the buffer is still mapped as usual.
        if (DrawMerge.armed) {
            DrawMerge.barrier(ci.getId());
        }
    }
}
