// Stand-in for Minecraft's MissingTextureAtlasSprite: the missing-texture sprite.
package net.minecraft.client.renderer.texture;

public class MissingTextureAtlasSprite {
    private static AbstractTexture texture;

    /**
     * Nothing assigns texture, so this always returns null. Minecraft builds the missing texture
     * on the first call.
     */
    public static AbstractTexture getTexture() {
        return texture;
    }
}
