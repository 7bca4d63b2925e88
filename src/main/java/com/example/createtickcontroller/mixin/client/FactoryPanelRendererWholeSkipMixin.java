/*
 * Cancels Create's factory panel render at its head when nothing of the panel is left for the CPU
 * to draw. Three gates must all pass: the checking flag is off, the factoryPanelWholeSkip switch
 * is on, and nothingOnCpu is true. When GPU debugging is on and the PANEL_SKIP self-check is due,
 * the panel is instead rendered once through a probe and the probe reports. Otherwise only the
 * shading is captured. Either way the original body does not run for this call.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.GpuSkipSwitches;
import com.example.createtickcontroller.client.flw.FactoryPanelWholeSkip;
import com.example.createtickcontroller.client.flw.GpuSelfCheck;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * {@code factoryPanelWholeSkip}: skips the whole CPU factory panel render when every part of the
 * panel is on the GPU. The shading the bulb and path hooks would have captured is captured first.
 * With GPU debugging on, a periodic check renders the panel once through a probe instead and
 * reports whatever it still drew; the flag lets that render through.
 */
@Mixin(value = FactoryPanelRenderer.class, remap = false)
public abstract class FactoryPanelRendererWholeSkipMixin {
    /**
     * Static re-entry guard, true only while this injector drives its own probe render. It lets
     * the nested renderSafe call reach the original body instead of being cancelled again.
     */
    @Unique private static boolean createTickController$checking;

    @Inject(method = "renderSafe(Lcom/simibubi/create/content/logistics/factoryBoard/FactoryPanelBlockEntity;"
            + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    @SuppressWarnings("unchecked")
    private void createTickController$skipWholePanel(FactoryPanelBlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        if (createTickController$checking || !GpuSkipSwitches.factoryPanelWholeSkip
                || !FactoryPanelWholeSkip.nothingOnCpu(be)) return;
        if (TickControllerClientConfig.flywheelGpuDebug && GpuSelfCheck.PANEL_SKIP.due()) {
            // The probe is built from the block entity and the real buffer and is passed in place
            // of that buffer, so what the full render still emits goes to the probe.
            FactoryPanelWholeSkip.Probe probe = new FactoryPanelWholeSkip.Probe(be, buffer);
            // Set before the nested render so the head check above returns at once for that inner
            // call.
            createTickController$checking = true;
            try {
                ((BlockEntityRenderer<FactoryPanelBlockEntity>) (Object) this)
                        .render(be, partialTicks, ms, probe, light, overlay);
            } finally {
                // Cleared in finally, so a throwing probe render cannot leave every later panel
                // render exempt from the skip.
                createTickController$checking = false;
            }
            // The report is made after the flag is cleared, once the probe has seen everything the
            // render drew.
            probe.report();
        } else {
            FactoryPanelWholeSkip.captureShading(be);
        }
        // Reached from both branches, so after a probe render the outer call's body still does not
        // run.
        ci.cancel();
    }
}
