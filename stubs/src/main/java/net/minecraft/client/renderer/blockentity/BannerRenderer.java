// Stand-in for Minecraft's BannerRenderer: the banner pattern renderer the statue capture hook targets.
package net.minecraft.client.renderer.blockentity;

/**
 * Implements no renderer interface here, unlike Minecraft's.
 */
public class BannerRenderer {
}
