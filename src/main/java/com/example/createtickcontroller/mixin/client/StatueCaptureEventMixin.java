package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.StatueBake;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The RenderLivingEvent Pre and Post posts of {@code LivingEntityRenderer.render}. During a statue
 * capture they are reported and not posted: the bake and the replay post them live.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class StatueCaptureEventMixin {

    @WrapOperation(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/neoforged/bus/api/IEventBus;post(Lnet/neoforged/bus/api/Event;)Lnet/neoforged/bus/api/Event;"),
            require = 0)
    private Event createTickController$captureEvent(IEventBus bus, Event event, Operation<Event> original) {
        if (StatueBake.capturing) {
            StatueBake.eventHookSeen = true;
            return event;
        }
        return original.call(bus, event);
    }
}
