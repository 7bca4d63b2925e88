/*
 * Wraps the buffer upload inside FTB Library's textured-rectangle helper, so each mesh goes to the
 * minimap icon cache first, with the cache's leaf scope opened before that and closed afterwards,
 * whether the mesh was captured, drawn or threw.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FtbMinimapIconCache;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.MeshData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** GuiHelper.drawTexturedRect hook: lets FtbMinimapIconCache capture the quad instead of drawing it;
 *  everything it doesn't capture is drawn as before. */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftblibrary.ui.GuiHelper", remap = false)
public abstract class FtbMinimapGuiHelperMixin {

    /**
     * With require = 0, a missing target method or call leaves drawTexturedRect unchanged instead
     * of failing the mixin.
     */
    @WrapOperation(method = "drawTexturedRect(Lnet/minecraft/client/gui/GuiGraphics;IIIILdev/ftb/mods/ftblibrary/icon/Color4I;FFFF)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/BufferUploader;drawWithShader(Lcom/mojang/blaze3d/vertex/MeshData;)V"),
            require = 0)
    private static void createTickController$ftbCaptureQuad(MeshData mesh, Operation<Void> original) {
        FtbMinimapIconCache.leafEnter();
        // The finally keeps leafEnter and leafExit paired, so an exception from capture or draw
        // cannot leave the leaf scope open.
        try {
            if (FtbMinimapIconCache.captureMesh(mesh)) {
                // This early return still reaches leafExit through the finally.
                return; // captured — skip the immediate draw
            }
            original.call(mesh);
        } finally {
            FtbMinimapIconCache.leafExit();
        }
    }
}
