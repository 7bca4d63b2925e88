/*
 * Two hooks on Create's filtering renderer let filter-slot items that are drawn on the GPU bypass
 * the CPU path. The head hook reads the holder's filter-visual state and requests an attach when
 * the state is NONE or PENDING. It cancels the whole call when the filters are ATTACHED and on the
 * GPU in a level that supports visualization, or when the state is NO_FILTERS. Calls that get
 * through reach the isActive wrap, which reports a behaviour with a GPU filter as inactive. Both
 * paths feed FilterSlotDiagnostics.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.FilterAttachingVisualizer;
import com.example.createtickcontroller.client.flw.FilterSlotDiagnostics;
import com.example.createtickcontroller.client.flw.FilterSlotVisual;
import com.example.createtickcontroller.client.flw.FlwGpuFilterBehaviour;
import com.example.createtickcontroller.client.flw.FlwGpuFiltersHolder;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Create's filter-slot items on the GPU. At the head of {@code renderOnBlockEntity}: a block
 * entity without a filter visual yet asks for one; one whose filters are all on the GPU (ATTACHED)
 * or that has no filter behaviour (NO_FILTERS) skips the whole call. Otherwise each behaviour whose
 * drawn slots are all on the GPU is left out of the loop, and the rest draw as usual.
 */
@Mixin(targets = "com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringRenderer", remap = false)
public abstract class FilteringRendererFlwSkipMixin {

    /**
     * One descriptor is shared by both injectors so they target the same overload.
     */
    private static final String RENDER = "renderOnBlockEntity(Lcom/simibubi/create/foundation/blockEntity/SmartBlockEntity;"
            + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V";

    @Inject(method = RENDER, at = @At("HEAD"), cancellable = true, require = 0)
    private static void createTickController$filtersHead(SmartBlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // Both config flags must be on and the block entity must carry the holder interface.
        // Otherwise Create renders untouched and no diagnostics are noted.
        if (!TickControllerClientConfig.flywheelItems || !TickControllerClientConfig.flywheelItemsFilters
                || !(be instanceof FlwGpuFiltersHolder h)) return;
        int state = h.createTickController$filterVisualState();
        if (state == FlwGpuFiltersHolder.NONE || state == FlwGpuFiltersHolder.PENDING) {
            FilterAttachingVisualizer.requestAttach(be, h);
            // requestAttach may settle the state (REFUSED or NO_FILTERS) at once.
            state = h.createTickController$filterVisualState();
        }
        // ATTACHED alone is not enough: gpuFilters must also be true and the level must support
        // visualization. An attached visual in a level without that support falls back to the CPU
        // loop.
        if (state == FlwGpuFiltersHolder.ATTACHED && h.createTickController$gpuFilters()
                && VisualizationManager.supportsVisualization(be.getLevel())) {
            // The note passes ATTACHED as the state and true for skipped.
            FilterSlotDiagnostics.noteCall(be, FlwGpuFiltersHolder.ATTACHED, true);
            ci.cancel();
            return;
        }
        // Every call that is not skipped is noted with its current state, including REFUSED and
        // still-PENDING ones, which draw on the CPU.
        FilterSlotDiagnostics.noteCall(be, state, false);
        // NO_FILTERS is noted as not skipped and is then cancelled, since there is no filter
        // behaviour to draw.
        if (state == FlwGpuFiltersHolder.NO_FILTERS) ci.cancel();
    }

    /** Per behaviour: a behaviour whose slots are all on the GPU reads as inactive, so Create skips its draw. */
    @WrapOperation(method = RENDER,
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/foundation/blockEntity/behaviour/filtering/FilteringBehaviour;isActive()Z"),
            require = 0)
    private static boolean createTickController$skipBehaviourOnGpu(FilteringBehaviour behaviour,
            Operation<Boolean> original) {
        // A behaviour Create already deems inactive returns false here before anything is marked
        // or noted.
        if (!original.call(behaviour)) return false;
        // Marked for every active behaviour, whether or not it ends up skipped.
        FilterSlotVisual.PARTIAL_HOOK.markLive();
        // The skip needs both flags on and a behaviour that implements FlwGpuFilterBehaviour and
        // reports gpuFilter as true.
        boolean skipped = TickControllerClientConfig.flywheelItems && TickControllerClientConfig.flywheelItemsFilters
                && behaviour instanceof FlwGpuFilterBehaviour flag && flag.createTickController$gpuFilter();
        FilterSlotDiagnostics.noteItem(skipped);
        // Returning false for a skipped behaviour makes Create treat it as inactive and leave its
        // slot undrawn on the CPU.
        return !skipped;
    }
}
