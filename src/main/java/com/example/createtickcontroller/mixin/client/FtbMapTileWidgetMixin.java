/*
 * Hooks FTB Chunks' large-map tile widget, and applies only when that mod is present. The head
 * hook lets FtbMapPerf cancel a tile's render. The wrap around both texture-parameter entry points
 * asks FtbMapPerf before each call and records the value afterwards, so a repeated parameter value
 * is not sent again.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FtbMapPerf;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * FTB Chunks large-map tile: {@link FtbMapPerf#tileHead} at the head of {@code renderWidget}
 * (skips ghost and over-budget tiles, arms the filter hooks), and the tile's texture-parameter
 * calls deduplicated through {@link FtbMapPerf#filterAlreadySet}/{@link FtbMapPerf#filterWasSet}.
 * CtcMixinPlugin reports a missing {@code $tileHead} in {@code createtickcontroller.ftbmap.tile}.
 */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbchunks.client.gui.MapTileWidget", remap = false)
public abstract class FtbMapTileWidgetMixin {

    private static final String RENDER_WIDGET = "renderWidget(Lnet/minecraft/client/gui/GuiGraphics;IIII)V";

    @Inject(method = RENDER_WIDGET, at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$tileHead(GuiGraphics graphics, int x, int y, int w, int h, CallbackInfo ci) {
        // A true result cancels the whole widget render, so the wrapped texture calls below do not
        // run for that tile.
        if (FtbMapPerf.tileHead(this, x, y, w, h)) {
            ci.cancel();
        }
    }

    /**
     * Both RenderSystem.texParameter and GlStateManager._texParameter are wrapped, so the check
     * applies whichever the widget calls.
     */
    @WrapOperation(method = RENDER_WIDGET, at = {
            @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;texParameter(III)V"),
            @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/GlStateManager;_texParameter(III)V")},
            require = 0)
    private void createTickController$tileFilter(int target, int pname, int value, Operation<Void> original) {
        // A value already set on this tile's texture is not sent again.
        if (FtbMapPerf.filterAlreadySet(pname, value)) {
            return;
        }
        original.call(target, pname, value);
        // Recorded only after the real call returns, so a call that throws is not remembered as
        // set.
        FtbMapPerf.filterWasSet(pname, value);
    }
}
