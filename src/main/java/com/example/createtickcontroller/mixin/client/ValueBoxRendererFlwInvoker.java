package com.example.createtickcontroller.mixin.client;

import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxRenderer;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Call ValueBoxRenderer's {@code customZOffset} helper directly. */
@Mixin(value = ValueBoxRenderer.class, remap = false)
public interface ValueBoxRendererFlwInvoker {

    /**
     * Mixin replaces this body, so the AssertionError is thrown only if the invoker was not
     * applied.
     */
    @Invoker(value = "customZOffset", remap = false)
    static float createTickController$customZOffset(Item item) {
        throw new AssertionError();
    }
}
