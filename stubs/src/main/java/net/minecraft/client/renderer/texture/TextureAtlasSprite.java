// Stand-in for Minecraft's TextureAtlasSprite: a sprite on an atlas.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final int x;
    private final int y;

    protected TextureAtlasSprite(SpriteContents contents, int x, int y) {
        this.contents = contents;
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public SpriteContents contents() {
        return contents;
    }
}
