/*
 * Reads a TextureAtlas's private width and height fields through generated accessors, so other
 * code can get the atlas dimensions.
 */
package com.example.createtickcontroller.mixin.client;

import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Размеры атласа, читаемые через аксессор. */
@Mixin(TextureAtlas.class)
public interface StatueBakeAtlasAccessor {
    @Accessor("width") int createTickController$bakeWidth();
    @Accessor("height") int createTickController$bakeHeight();
}
