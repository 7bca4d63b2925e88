package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FtbMinimapFrameCache;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Minimap frame cache hooks into FTB Chunks' renderHud. */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbchunks.client.FTBChunksClient", remap = false)
public abstract class FtbMinimapFrameCacheMixin {

    private static final String RENDER_HUD = "renderHud(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/DeltaTracker;)V";

    /** Scope guard: always reports the end of renderHud, and whether it completed normally. */
    @WrapMethod(method = RENDER_HUD, require = 0)
    private void createTickController$frameCacheGuard(GuiGraphics graphics, DeltaTracker delta, Operation<Void> original) {
        // normal stays false only when renderHud throws. A cancellation by frameCacheBegin still
        // returns normally and counts as completed.
        boolean normal = false;
        try {
            original.call(graphics, delta);
            normal = true;
        } finally {
            // hudExit runs on every exit, including frames the cache took over.
            FtbMinimapFrameCache.hudExit(graphics, normal);
        }
    }

    /** Frame entry: when the cache takes the frame, the rest of renderHud is cancelled. */
    @Inject(method = RENDER_HUD,
            at = @At(value = "FIELD", opcode = Opcodes.GETSTATIC,
                    target = "Ldev/ftb/mods/ftbchunks/client/FTBChunksClientConfig;MINIMAP_PROPORTIONAL:Ldev/ftb/mods/ftblibrary/snbt/config/BooleanValue;"),
            cancellable = true, require = 0)
    private void createTickController$frameCacheBegin(GuiGraphics graphics, DeltaTracker delta, CallbackInfo ci) {
        // Fires just before MINIMAP_PROPORTIONAL is read. Cancelling skips everything from there,
        // yet the method wrapper still reports the exit.
        if (FtbMinimapFrameCache.begin(this, graphics, delta)) {
            ci.cancel();
        }
    }

    /** Captures the first draw's mesh as the mask while capturing; the draw itself always runs. */
    @WrapOperation(method = RENDER_HUD,
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/BufferUploader;drawWithShader(Lcom/mojang/blaze3d/vertex/MeshData;)V", ordinal = 0),
            require = 0)
    private void createTickController$frameCacheMask(MeshData mesh, Operation<Void> original) {
        // Only the first drawWithShader in renderHud (ordinal 0) is a mask candidate.
        if (FtbMinimapFrameCache.capturing) {
            FtbMinimapFrameCache.captureMask(mesh);
        }
        original.call(mesh);
    }

    /** Frame exit: closes the capture before the second enableDepthTest call. */
    @Inject(method = RENDER_HUD,
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;enableDepthTest()V", ordinal = 1),
            require = 0)
    private void createTickController$frameCacheEnd(GuiGraphics graphics, DeltaTracker delta, CallbackInfo ci) {
        // Anchored before the second enableDepthTest call (ordinal 1); the first is not a capture
        // boundary.
        FtbMinimapFrameCache.end(graphics);
    }
}
