// Stand-in for NeoForge's RenderNameTagEvent: game-bus event deciding whether and which name tag an entity shows.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

public class RenderNameTagEvent extends Event {
    private final Component content;

    public RenderNameTagEvent(Entity entity, Component content, EntityRenderer<?> entityRenderer, PoseStack poseStack,
            MultiBufferSource multiBufferSource, int packedLight, float partialTick) {
        this.content = content;
    }

    public Component getContent() { return content; }

    /**
     * Always DEFAULT here, while NeoForge returns what a listener set with setCanRender.
     */
    public TriState canRender() { return TriState.DEFAULT; }
}
