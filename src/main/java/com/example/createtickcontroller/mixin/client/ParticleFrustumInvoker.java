/*
 * Lets other code call Frustum's private cubeInFrustum test on an axis-aligned box given by its
 * minimum and maximum corner coordinates.
 */
package com.example.createtickcontroller.mixin.client;

import net.minecraft.client.renderer.culling.Frustum;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Frustum.class)
public interface ParticleFrustumInvoker {

    @Invoker("cubeInFrustum")
    boolean createTickController$cubeInFrustum(double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ);
}
