/*
 * Makes EntityRenderer's shouldShowName and renderNameTag callable from outside the class, so
 * callers can ask whether an entity's name shows and draw its name tag with a given pose stack,
 * buffer source, packed light and partial tick.
 */
package com.example.createtickcontroller.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(EntityRenderer.class)
public interface StatueBakeEntityRendererInvoker {

    @Invoker("shouldShowName")
    boolean createTickController$bakeShouldShowName(Entity entity);

    @Invoker("renderNameTag")
    void createTickController$bakeRenderNameTag(
            Entity entity, Component name, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float partialTick);
}
