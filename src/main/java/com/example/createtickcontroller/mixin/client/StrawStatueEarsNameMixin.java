package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.StatueFastPaths;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reuse {@code getString} results when the very same {@link Component}
 * instance is rendered on successive frames.
 */
@Pseudo
@Mixin(targets = "fuzs.strawstatues.client.renderer.entity.layers.StrawStatueDeadmau5EarsLayer", remap = false)
public abstract class StrawStatueEarsNameMixin {

    /**
     * Wraps only the getString calls inside this layer's render method. A distinct Component with
     * equal text is a different instance and misses.
     */
    @WrapOperation(
            method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILfuzs/strawstatues/world/entity/decoration/StrawStatue;FFFFFF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;getString()Ljava/lang/String;"),
            require = 0
    )
    private String createTickController$keptName(Component instance, Operation<String> original) {
        // Consult the cached name for this exact Component
        String cached = StatueFastPaths.cachedName(instance);
        // Null means no entry for this instance, so the original getString has to run.
        if (cached != null) {
            return cached;
        }

        // Resolve the lookup and update StatueFastPaths cache
        String name = original.call(instance);
        // Stored after the original runs, so later frames using this instance skip getString.
        StatueFastPaths.storeName(instance, name);

        return name;
    }
}
