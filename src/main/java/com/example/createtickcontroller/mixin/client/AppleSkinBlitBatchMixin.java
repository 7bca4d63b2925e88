package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.GuiBlitBatch;
import com.example.createtickcontroller.client.HudPerfSwitches;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Renders AppleSkin's {@code HUDOverlayHandler$Overlay} inside a
 * {@link GuiBlitBatch} scope when {@link HudPerfSwitches#appleSkinBlitBatching}
 * is on and the batch could begin.
 *
 * <p>{@code require = 0}: when the target is absent the injection is skipped
 * and the overlay renders as usual.</p>
 */
@Pseudo
@Mixin(targets = "squeek.appleskin.client.HUDOverlayHandler$Overlay", remap = false)
public abstract class AppleSkinBlitBatchMixin {

    @WrapMethod(method = "render(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/DeltaTracker;)V", require = 0)
    private void createTickController$appleSkinScope(GuiGraphics g, DeltaTracker dt,
                                                    Operation<Void> original) {
        // When begin returns false, no batch was opened. The overlay then renders unbatched and
        // end must not be called.
        if (!HudPerfSwitches.appleSkinBlitBatching || !GuiBlitBatch.begin(g)) {
            original.call(g, dt);
            return;
        }
        // finally makes end run even if the overlay throws, so the batch never stays open into
        // later GUI drawing.
        try {
            original.call(g, dt);
        } finally {
            GuiBlitBatch.end();
        }
    }
}
