// Stand-in for Minecraft's TextureAtlas: a stitched texture atlas.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();
    private int width;
    private int height;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() {
        return location;
    }

    /**
     * Returns the live map, which starts empty here. Minecraft's atlas fills it when its sprites
     * are stitched.
     */
    public Map<ResourceLocation, TextureAtlasSprite> getTextures() {
        return texturesByName;
    }
}
