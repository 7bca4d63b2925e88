// Stand-in for Minecraft's TextureManager: the texture registry.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    /**
     * An unknown path gives null here. Minecraft creates, registers and loads a SimpleTexture for
     * that path instead.
     */
    public AbstractTexture getTexture(ResourceLocation path) {
        return byPath.get(path);
    }

    public AbstractTexture getTexture(ResourceLocation path, AbstractTexture defaultTexture) {
        return byPath.getOrDefault(path, defaultTexture);
    }

    public void register(ResourceLocation path, AbstractTexture texture) {
        byPath.put(path, texture);
    }
}
