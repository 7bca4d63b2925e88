/*
 * Wraps the FTB Chunks client's minimap component drawing in a MiscGuiBatch batch. A HEAD
 * injection starts a batch on the method's GuiGraphics, and a RETURN injection ends it. A static
 * field records which GuiGraphics has an open batch, so end runs only when begin reported success.
 * A batch left open by an earlier call that exited without reaching RETURN is closed before a new
 * one starts.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.MiscGuiBatch;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbchunks.client.FTBChunksClient", remap = false)
public abstract class MiscFtbMinimapTextBatchMixin {

    /**
     * The GuiGraphics whose batch is open, or null when none is. It is static, so every instance
     * of the target class shares it.
     */
    @Unique
    private static GuiGraphics createTickController$batching;

    @Inject(method = "drawMinimapComponents", at = @At("HEAD"), require = 0)
    private void createTickController$batchBegin(Minecraft mc, @Coerce Object dim, double playerX,
            double playerY, double playerZ, int scaledHeight, int x, int y, int size, double halfSizeD,
            PoseStack poseStack, GuiGraphics graphics, CallbackInfo ci) {
        // Close a batch left open by a previous call that never reached RETURN.
        GuiGraphics leaked = createTickController$batching;
        // The field is cleared before end is called, so a failure inside end cannot leave the old
        // reference behind for the next call.
        createTickController$batching = null;
        if (leaked != null) {
            MiscGuiBatch.end(leaked);
        }
        // The graphics is stored only when begin returns true, so the RETURN hook never ends a
        // batch that was not started.
        createTickController$batching = MiscGuiBatch.begin(graphics) ? graphics : null;
    }

    @Inject(method = "drawMinimapComponents", at = @At("RETURN"), require = 0)
    private void createTickController$batchEnd(Minecraft mc, @Coerce Object dim, double playerX,
            double playerY, double playerZ, int scaledHeight, int x, int y, int size, double halfSizeD,
            PoseStack poseStack, GuiGraphics graphics, CallbackInfo ci) {
        GuiGraphics batching = createTickController$batching;
        // The field is reset before end for the same reason as at HEAD: the next call must start
        // from null even if end fails.
        createTickController$batching = null;
        if (batching != null) {
            MiscGuiBatch.end(batching);
        }
    }
}
