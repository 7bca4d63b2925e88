/*
 * Wraps eight HUD renderers of Gui (health, armor, food, air, vehicle health, experience bar,
 * status effects and hotbar) so that their draws run inside a GuiBlitBatch scope. The five that
 * take only GuiGraphics share one static helper. The three with an extra argument repeat its logic
 * inline, because Operation.call must be given that argument too. With require = 0, a renderer
 * whose descriptor does not match is simply left unwrapped.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.GuiBlitBatch;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Gui 의 HUD 서브 렌더 메서드들을 GuiBlitBatch 스코프로 감싼다.
 * begin 이 스코프를 열지 못하면 원본을 그대로 호출하고, 열었으면 끝난 뒤 반드시 end 로 닫는다.
 */
@Mixin(Gui.class)
public abstract class GuiBlitBatchScopeMixin {
    @WrapMethod(method = "renderHealthLevel(Lnet/minecraft/client/gui/GuiGraphics;)V", require = 0)
    private void createTickController$healthScope(GuiGraphics graphics, Operation<Void> original) {
        createTickController$scoped(graphics, original);
    }

    @WrapMethod(method = "renderArmorLevel(Lnet/minecraft/client/gui/GuiGraphics;)V", require = 0)
    private void createTickController$armorScope(GuiGraphics graphics, Operation<Void> original) {
        createTickController$scoped(graphics, original);
    }

    @WrapMethod(method = "renderFoodLevel(Lnet/minecraft/client/gui/GuiGraphics;)V", require = 0)
    private void createTickController$foodScope(GuiGraphics graphics, Operation<Void> original) {
        createTickController$scoped(graphics, original);
    }

    @WrapMethod(method = "renderAirLevel(Lnet/minecraft/client/gui/GuiGraphics;)V", require = 0)
    private void createTickController$airScope(GuiGraphics graphics, Operation<Void> original) {
        createTickController$scoped(graphics, original);
    }

    @WrapMethod(method = "renderVehicleHealth(Lnet/minecraft/client/gui/GuiGraphics;)V", require = 0)
    private void createTickController$vehicleScope(GuiGraphics graphics, Operation<Void> original) {
        createTickController$scoped(graphics, original);
    }

    /**
     * The int argument is forwarded unchanged to the original and is not read here.
     */
    @WrapMethod(method = "renderExperienceBar(Lnet/minecraft/client/gui/GuiGraphics;I)V", require = 0)
    private void createTickController$xpBarScope(GuiGraphics graphics, int x, Operation<Void> original) {
        // A false begin means no scope was opened, so end must not be called. The original still
        // runs, so the bar is drawn either way.
        if (!GuiBlitBatch.begin(graphics)) { original.call(graphics, x); return; }
        // The finally block makes end run even if the original throws, so a failing renderer
        // cannot leave the scope open for the HUD draws that follow.
        try { original.call(graphics, x); } finally { GuiBlitBatch.end(); }
    }

    @WrapMethod(method = "renderEffects(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/DeltaTracker;)V", require = 0)
    private void createTickController$effectsScope(GuiGraphics graphics, DeltaTracker deltaTracker, Operation<Void> original) {
        // Same pattern as the experience bar, passing the DeltaTracker through to the original.
        if (!GuiBlitBatch.begin(graphics)) { original.call(graphics, deltaTracker); return; }
        try { original.call(graphics, deltaTracker); } finally { GuiBlitBatch.end(); }
    }

    @WrapMethod(method = "renderItemHotbar(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/DeltaTracker;)V", require = 0)
    private void createTickController$hotbarScope(GuiGraphics graphics, DeltaTracker deltaTracker, Operation<Void> original) {
        if (!GuiBlitBatch.begin(graphics)) { original.call(graphics, deltaTracker); return; }
        try { original.call(graphics, deltaTracker); } finally { GuiBlitBatch.end(); }
    }

    /**
     * Shared by the one-argument wrappers. Each wrapper passes its own Operation in, so
     * original.call(graphics) invokes the wrapped Gui method for that caller.
     */
    private static void createTickController$scoped(GuiGraphics graphics, Operation<Void> original) {
        if (!GuiBlitBatch.begin(graphics)) { original.call(graphics); return; }
        try { original.call(graphics); } finally { GuiBlitBatch.end(); }
    }
}
