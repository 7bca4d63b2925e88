// Stand-in for Sodium's SpriteUtil: marks animated sprites as in use.
package net.caffeinemc.mods.sodium.api.texture;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteUtil {
    void markSpriteActive(TextureAtlasSprite sprite);
}
