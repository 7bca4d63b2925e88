// Stand-in for Create's ChainConveyorRenderer: the CPU chain renderer the mod checks its GPU chains against.
package com.simibubi.create.content.kinetics.chainConveyor;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public class ChainConveyorRenderer {
    public static final ResourceLocation CHAIN_LOCATION = ResourceLocation.fromNamespaceAndPath("create", "textures/block/chain.png");

    /**
     * Draws nothing here; Create's renderer emits the chain geometry.
     */
    public static void renderChain(PoseStack ms, MultiBufferSource buffer, float animation, float length, int light1,
                                   int light2, boolean far) {
    }
}
