package com.example.createtickcontroller.mixin.client;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read a {@code TextureStateShard}'s location and filtering settings. */
@Mixin(RenderStateShard.TextureStateShard.class)
public interface StatueBakeTextureShardAccessor {

    /**
     * These accessors only read the shard. The location is an Optional, so callers must handle a
     * shard with no texture.
     */
    @Accessor("texture")
    Optional<ResourceLocation> createTickController$bakeTexture();

    @Accessor("blur")
    boolean createTickController$bakeBlur();

    @Accessor("mipmap")
    boolean createTickController$bakeMipmap();
}
