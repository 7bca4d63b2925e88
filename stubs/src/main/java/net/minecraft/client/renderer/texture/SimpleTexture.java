// Stand-in for Minecraft's SimpleTexture: a texture loaded from a resource.
package net.minecraft.client.renderer.texture;

public class SimpleTexture extends AbstractTexture {
    protected final net.minecraft.resources.ResourceLocation location;

    public SimpleTexture(net.minecraft.resources.ResourceLocation location) {
        this.location = location;
    }
}
