/*
 * Exposes the private final vertexMap of the ithaka MapDigraph through MapDigraphDuck by returning
 * the field's own map object, not a copy. @Pseudo lets this load when the class is absent.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.MapDigraphDuck;

import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(targets = "de.odysseus.ithaka.digraph.MapDigraph", remap = false)
public abstract class IrisBatchMapDigraphMixin implements MapDigraphDuck {
    @Shadow
    @Final
    private Map<Object, Object> vertexMap;

    @Override
    public Map<Object, Object> createTickController$vertexMap() {
        return vertexMap;
    }
}
