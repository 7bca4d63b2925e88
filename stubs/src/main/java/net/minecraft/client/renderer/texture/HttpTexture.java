// Stand-in for Minecraft's HttpTexture: a downloaded skin texture.
package net.minecraft.client.renderer.texture;

public class HttpTexture extends SimpleTexture {
    public HttpTexture(net.minecraft.resources.ResourceLocation location) {
        super(location);
    }
}
