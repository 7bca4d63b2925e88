package com.example.createtickcontroller.mixin.client;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reach a {@code ModelPart}'s children by name. */
@Mixin(ModelPart.class)
public interface StatueModelPartAccessor {

    /**
     * Returns the field itself, so changes to the map change the model.
     */
    @Accessor("children")
    Map<String, ModelPart> createTickController$statueChildren();
}
