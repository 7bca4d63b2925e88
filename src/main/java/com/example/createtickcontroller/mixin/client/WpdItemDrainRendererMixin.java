/*
 * Wraps the emptyItem call inside ItemDrainRenderer.renderFluid so the fluid preview does not
 * recompute emptying every frame. When third-party fixes are on, the call is a simulation, a level
 * exists and the block entity carries the cache, it first limits the call to the middle of
 * processing. It then asks the block entity's cache and calls the original emptyItem only on a
 * miss, storing the fresh result. In every other case the original call runs unchanged.
 */
package com.example.createtickcontroller.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.fluids.drain.ItemDrainBlockEntity;

import net.createmod.catnip.data.Pair;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reaproveita o resultado de {@code emptyItem} entre frames do {@code ItemDrainRenderer}, usando o cache guardado na BE.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.fluids.drain.ItemDrainRenderer", remap = false)
public abstract class WpdItemDrainRendererMixin {

    @WrapOperation(method = "renderFluid(Lcom/simibubi/create/content/fluids/drain/ItemDrainBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/fluids/transfer/GenericItemEmptying;emptyItem(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;Z)Lnet/createmod/catnip/data/Pair;"), require = 0)
    private Pair<FluidStack, ItemStack> createTickController$drainEmptyItem(Level level, ItemStack stack, boolean simulate,
                                                                          Operation<Pair<FluidStack, ItemStack>> original,
                                                                          @Local(argsOnly = true) ItemDrainBlockEntity be,
                                                                          @Local(argsOnly = true) float partialTicks) {
        com.example.createtickcontroller.client.ItemDrainRenderCache cache;
        // Any failed condition falls back to the original call, so a non-simulated call is never
        // answered from the cache.
        if (!com.example.createtickcontroller.config.TickControllerClientConfig.thirdPartyTickFixes
                || !simulate || level == null
                || !(be instanceof com.example.createtickcontroller.client.ItemDrainRenderCache)) {
            return original.call(level, stack, simulate);
        }
        cache = (com.example.createtickcontroller.client.ItemDrainRenderCache) be;
        // Só consulta emptyItem com processingPT entre 5 e 15; fora dessa faixa devolve um par vazio
        float processingPT = cache.createTickController$drainProcessingTicks() - partialTicks;
        // Example: with processingTicks 10 and partialTicks 0.5, processingPT is 9.5 and the
        // lookup goes ahead; with processingTicks 5 it is at most 5, so the empty pair is returned
        // without calling emptyItem.
        if (processingPT <= 5 || processingPT >= 15) {
            return net.createmod.catnip.data.Pair.of(net.neoforged.neoforge.fluids.FluidStack.EMPTY, ItemStack.EMPTY);
        }
        long now = level.getGameTime();
        Pair<FluidStack, ItemStack> hit = cache.createTickController$drainCachedEmptying(stack, now);
        if (hit != null) return hit;
        Pair<FluidStack, ItemStack> result = original.call(level, stack, simulate);
        // A null result is not stored, so the next frame calls emptyItem again.
        if (result != null) cache.createTickController$drainStoreEmptying(stack, now, result);
        return result;
    }
}
