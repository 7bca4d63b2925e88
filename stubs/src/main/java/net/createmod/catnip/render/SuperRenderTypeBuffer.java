// Stand-in for Catnip's SuperRenderTypeBuffer: a buffer source with early/default/late layers.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public abstract class SuperRenderTypeBuffer implements MultiBufferSource {
    public abstract VertexConsumer getLateBuffer(RenderType type);
}
