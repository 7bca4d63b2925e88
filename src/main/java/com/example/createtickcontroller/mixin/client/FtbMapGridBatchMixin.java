/*
 * Wraps LargeMapScreen.drawBackground in a MiscGuiBatch. The HEAD hook begins a batch on the
 * GuiGraphics when gridBatching is on and begin succeeds, and the RETURN hook ends it. A static
 * field holds the GuiGraphics of the open batch and is shared by both hooks. A batch still open
 * when drawBackground starts again is ended first, so at most one batch stays open.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FtbMapPerfSwitches;
import com.example.createtickcontroller.client.MiscGuiBatch;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * {@code LargeMapScreen.drawBackground} 外面套一层 {@link MiscGuiBatch}：
 * HEAD 开批，RETURN 收尾。
 */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbchunks.client.gui.LargeMapScreen", remap = false)
public abstract class FtbMapGridBatchMixin {

    private static final String DRAW_BACKGROUND =
            "drawBackground(Lnet/minecraft/client/gui/GuiGraphics;Ldev/ftb/mods/ftblibrary/ui/Theme;IIII)V";

    /**
     * Non-null only between a successful begin and its matching end. Being static, it is shared
     * across all screen instances.
     */
    @Unique
    private static GuiGraphics createTickController$gridBatching;

    @Inject(method = DRAW_BACKGROUND, at = @At("HEAD"), require = 0)
    private void createTickController$gridBegin(GuiGraphics guiGraphics, @Coerce Object theme,
                                                int x, int y, int w, int h, CallbackInfo ci) {
        // 上次未收尾的批先结束，再按开关开新批（开批失败则不记录，RETURN 时不收尾）
        GuiGraphics leaked = createTickController$gridBatching;
        // The field is cleared before end is called, so even if end throws, the field no longer
        // points at that GuiGraphics.
        createTickController$gridBatching = null;
        if (leaked != null) {
            MiscGuiBatch.end(leaked);
        }
        if (FtbMapPerfSwitches.gridBatching) {
            createTickController$gridBatching = MiscGuiBatch.begin(guiGraphics) ? guiGraphics : null;
        }
    }

    /**
     * RETURN does not run if drawBackground throws. The HEAD hook's leak check then ends that
     * batch on the next call.
     */
    @Inject(method = DRAW_BACKGROUND, at = @At("RETURN"), require = 0)
    private void createTickController$gridEnd(GuiGraphics guiGraphics, @Coerce Object theme,
                                              int x, int y, int w, int h, CallbackInfo ci) {
        GuiGraphics batching = createTickController$gridBatching;
        createTickController$gridBatching = null;
        if (batching != null) {
            MiscGuiBatch.end(batching);
        }
    }
}
