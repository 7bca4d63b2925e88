/*
 * Exposes AgeableListModel's headParts and bodyParts methods through invokers, returning the
 * model's head and body ModelPart iterables to callers outside the class.
 */
package com.example.createtickcontroller.mixin.client;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AgeableListModel.class)
public interface StatueAgeableListModelInvoker {

    @Invoker("headParts")
    Iterable<ModelPart> createTickController$statueHeadParts();

    @Invoker("bodyParts")
    Iterable<ModelPart> createTickController$statueBodyParts();
}
