// Stand-in for Minecraft's PlayerSkin: a resolved player skin.
package net.minecraft.client.resources;

public record PlayerSkin(net.minecraft.resources.ResourceLocation texture) {
}
