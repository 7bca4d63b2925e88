// Stand-in for Minecraft's BlockRenderDispatcher: the block model renderer front.
package net.minecraft.client.renderer.block;

/**
 * Has no members here, unlike Minecraft's.
 */
public class BlockRenderDispatcher {
}
