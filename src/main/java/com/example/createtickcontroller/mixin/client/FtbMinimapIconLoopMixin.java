/*
 * Brackets FTB Chunks' minimap HUD render so FtbMinimapIconCache sees its icon loop as an ordered
 * sequence of calls. hudHead runs first. beginLoop runs once, at the first icon position query.
 * beforeGetPos and beforeDraw run for each icon, endLoop runs before the second depth-test enable,
 * and hudReturn runs after the original returns. The static loopOpen flag is cleared at the start
 * of each HUD render, so beginLoop fires at most once per frame. A scheduled minimap update
 * separately invalidates the frame cache.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FtbMinimapFrameCache;
import com.example.createtickcontroller.client.FtbMinimapIconCache;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * FTB Chunks minimap icon loop in {@code renderHud} for {@link FtbMinimapIconCache}: the HUD
 * render is bracketed by {@code hudHead}/{@code hudReturn}, the loop opens at the frame's first
 * {@code MapIcon.getPos} call and closes before the second {@code enableDepthTest}, where the
 * frame cache ends its capture (priority 900 puts this end first). Each icon's position query
 * and draw are announced. A scheduled minimap update invalidates {@link FtbMinimapFrameCache}.
 */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbchunks.client.FTBChunksClient", remap = false, priority = 900)
public abstract class FtbMinimapIconLoopMixin {

    private static final String RENDER_HUD = "renderHud(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/DeltaTracker;)V";

    /** Whether this HUD render has opened the icon loop. */
    @Unique
    private static boolean createTickController$loopOpen;

    /**
     * WrapMethod wraps the whole renderHud body, so the calls before and after original.call frame
     * everything the other injectors see.
     */
    @WrapMethod(method = RENDER_HUD, require = 0)
    private void createTickController$iconHud(GuiGraphics graphics, DeltaTracker delta, Operation<Void> original) {
        // Cleared before the original runs so each frame's first getPos opens the loop again. A
        // frame with no icon position query never opens it.
        createTickController$loopOpen = false;
        FtbMinimapIconCache.hudHead();
        original.call(graphics, delta);
        // hudReturn runs only when the original returns normally.
        FtbMinimapIconCache.hudReturn();
    }

    @Inject(method = RENDER_HUD, at = @At(value = "INVOKE",
            target = "Ldev/ftb/mods/ftbchunks/api/client/icon/MapIcon;getPos(F)Lnet/minecraft/world/phys/Vec3;"),
            require = 0)
    private void createTickController$iconGetPos(GuiGraphics graphics, DeltaTracker delta, CallbackInfo ci) {
        // Only the first getPos of a frame calls beginLoop; every icon, the first included, then
        // announces its position query.
        if (!createTickController$loopOpen) {
            createTickController$loopOpen = true;
            FtbMinimapIconCache.beginLoop();
        }
        FtbMinimapIconCache.beforeGetPos();
    }

    @Inject(method = RENDER_HUD, at = @At(value = "INVOKE",
            target = "Ldev/ftb/mods/ftbchunks/api/client/icon/MapIcon;draw(Ldev/ftb/mods/ftbchunks/api/client/icon/MapType;Lnet/minecraft/client/gui/GuiGraphics;IIIIZI)V"),
            require = 0)
    private void createTickController$iconDraw(GuiGraphics graphics, DeltaTracker delta, CallbackInfo ci) {
        FtbMinimapIconCache.beforeDraw();
    }

    /**
     * ordinal = 1 selects the second enableDepthTest call in renderHud, so the first one does not
     * end the loop.
     */
    @Inject(method = RENDER_HUD, at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderSystem;enableDepthTest()V", ordinal = 1), require = 0)
    private void createTickController$iconLoopEnd(GuiGraphics graphics, DeltaTracker delta, CallbackInfo ci) {
        FtbMinimapIconCache.endLoop();
    }

    /**
     * The frame cache is invalidated at the head of every scheduled update, before FTB Chunks' own
     * update code runs.
     */
    @Inject(method = "scheduleMinimapUpdate", at = @At("HEAD"), require = 0)
    private void createTickController$minimapChanged(CallbackInfo ci) {
        FtbMinimapFrameCache.invalidate();
    }
}
