package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.StatueFastPaths;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The body render-type lookup of {@code LivingEntityRenderer.getRenderType}: a statue's type is
 * served from {@link StatueFastPaths#cachedRenderType} and every real lookup is stored (and
 * checked) through {@link StatueFastPaths#storeRenderType}.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class StatueRenderTypeCacheMixin {

    @WrapOperation(method = "getRenderType",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;renderType(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/client/renderer/RenderType;"),
            require = 0)
    private RenderType createTickController$statueRenderType(EntityModel<?> model, ResourceLocation texture,
                                                             Operation<RenderType> original, @Local(argsOnly = true) LivingEntity entity) {
        RenderType cached = StatueFastPaths.cachedRenderType(entity, model, texture);
        if (cached != null) return cached;
        RenderType type = original.call(model, texture);
        StatueFastPaths.storeRenderType(entity, model, texture, type);
        return type;
    }
}
