/*
 * Hooks the position query and the draw of FTB Chunks' entity and tracked-player map icons so
 * FtbMinimapIconCache can serve them from cached data. At the head of getPos the cache may supply
 * a frozen Vec3, which becomes the method's result. At its return the cache is handed the computed
 * position. At the head of draw the cache may replay and cancel the draw, and at its return it is
 * told the draw finished.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FtbMinimapIconCache;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The two FTB Chunks map icons {@link FtbMinimapIconCache} can cache: {@code getPos} may answer a
 * frozen position and records the first one, {@code draw} is replayed from the captured quads
 * (the original draw is then skipped) or captured.
 */
@Pseudo
@Mixin(targets = {"dev.ftb.mods.ftbchunks.client.mapicon.EntityMapIcon",
        "dev.ftb.mods.ftbchunks.client.mapicon.TrackedPlayerMapIcon"}, remap = false)
public abstract class FtbMinimapIconMixin {

    private static final String GET_POS = "getPos(F)Lnet/minecraft/world/phys/Vec3;";
    private static final String DRAW = "draw(Ldev/ftb/mods/ftbchunks/api/client/icon/MapType;Lnet/minecraft/client/gui/GuiGraphics;IIIIZI)V";

    @Inject(method = GET_POS, at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$getPosHead(float partialTick, CallbackInfoReturnable<Vec3> cir) {
        Vec3 frozen = FtbMinimapIconCache.getPosHead(this);
        // Null means no frozen position, and the real getPos runs.
        if (frozen != null) {
            // Setting the return value on a cancellable head injection leaves the method right
            // here, so the RETURN hook below does not see a frozen answer.
            cir.setReturnValue(frozen);
        }
    }

    @Inject(method = GET_POS, at = @At("RETURN"), require = 0)
    private void createTickController$getPosReturn(float partialTick, CallbackInfoReturnable<Vec3> cir) {
        // Reached only when getPos ran its own body, so the cache records computed positions,
        // never the frozen ones it handed out.
        FtbMinimapIconCache.getPosReturn(this, cir.getReturnValue());
    }

    @Inject(method = DRAW, at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$drawHead(@Coerce Object mapType, GuiGraphics graphics, int x, int y, int w, int h,
            boolean outsideVisibleArea, int iconAlpha, CallbackInfo ci) {
        // When drawHead returns true, both the original draw and the drawReturn hook are skipped
        // for this icon.
        if (FtbMinimapIconCache.drawHead(this, graphics)) {
            ci.cancel();
        }
    }

    @Inject(method = DRAW, at = @At("RETURN"), require = 0)
    private void createTickController$drawReturn(@Coerce Object mapType, GuiGraphics graphics, int x, int y, int w, int h,
            boolean outsideVisibleArea, int iconAlpha, CallbackInfo ci) {
        // Runs only after a real draw, with the same graphics the draw used.
        FtbMinimapIconCache.drawReturn(this, graphics);
    }
}
