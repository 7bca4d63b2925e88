// Stand-in for Catnip's SpriteShiftEntry: maps UVs from one sprite onto another.
package net.createmod.catnip.render;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class SpriteShiftEntry {
    protected TextureAtlasSprite original;
    protected TextureAtlasSprite target;

    public void set(TextureAtlasSprite original, TextureAtlasSprite target) {
        this.original = original;
        this.target = target;
    }

    public TextureAtlasSprite getTarget() {
        return target;
    }

    /**
     * Returns the U unchanged, whereas Catnip remaps it from the original sprite into the target
     * sprite.
     */
    public float getTargetU(float localU) {
        return localU;
    }

    public float getTargetV(float localV) {
        return localV;
    }
}
