/*
 * Routes the hotbar item pass through HotbarCache. Each renderSlot call in renderItemHotbar is
 * checked first and dropped when skipSlot says so. A slot that throws is reported and the
 * exception is rethrown. After the slot calls, the read of the attack-indicator option marks where
 * endSlots runs, and the method's tail calls endOfHotbar.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.HotbarCache;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hotbar slot loop of {@code Gui.renderItemHotbar} through {@link HotbarCache}: each slot draw
 * asks {@code skipSlot}, a throwing slot reports {@code slotFailed}, the end of the slots
 * (where the attack indicator option is read, whatever its value) calls {@code endSlots}, and the
 * end of the hotbar calls {@code endOfHotbar}.
 */
@Mixin(Gui.class)
public abstract class HotbarCacheMixin {

    private static final String HOTBAR = "renderItemHotbar(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/DeltaTracker;)V";

    @WrapOperation(method = HOTBAR, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/Gui;renderSlot(Lnet/minecraft/client/gui/GuiGraphics;IILnet/minecraft/client/DeltaTracker;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;I)V"),
            require = 0)
    private void createTickController$slot(Gui gui, GuiGraphics graphics, int x, int y, DeltaTracker delta,
            Player player, ItemStack stack, int seed, Operation<Void> original) {
        // A skipped slot returns without drawing and never reaches slotFailed.
        if (HotbarCache.skipSlot(graphics, player)) {
            return;
        }
        // The original is called with every argument unchanged, so a slot that is drawn renders
        // exactly as vanilla would.
        try {
            original.call(gui, graphics, x, y, delta, player, stack, seed);
        } catch (Throwable t) {
            HotbarCache.slotFailed(t);
            // Rethrown unchanged, so the failure still surfaces as it would without this hook.
            throw t;
        }
    }

    /**
     * The option read serves only as a position marker; this injection runs before it and never
     * looks at its result.
     */
    @Inject(method = HOTBAR, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Options;attackIndicator()Lnet/minecraft/client/OptionInstance;"), require = 0)
    private void createTickController$endSlots(GuiGraphics graphics, DeltaTracker delta, CallbackInfo ci) {
        HotbarCache.endSlots(graphics);
    }

    /**
     * TAIL places this call before the final return of renderItemHotbar.
     */
    @Inject(method = HOTBAR, at = @At("TAIL"), require = 0)
    private void createTickController$endOfHotbar(GuiGraphics graphics, DeltaTracker delta, CallbackInfo ci) {
        HotbarCache.endOfHotbar(graphics);
    }
}
