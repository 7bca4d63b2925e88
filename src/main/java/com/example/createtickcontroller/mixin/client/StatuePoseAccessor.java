package com.example.createtickcontroller.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read whether a pose's normals are already unit length. */
@Mixin(PoseStack.Pose.class)
public interface StatuePoseAccessor {

    /**
     * Lets callers skip renormalizing when normals are already unit length.
     */
    @Accessor("trustedNormals")
    boolean createTickController$statueTrustedNormals();
}
