// Stand-in for Minecraft's SignRenderer: the sign renderer the sign text distance hook targets.
package net.minecraft.client.renderer.blockentity;

/**
 * Implements no renderer interface here, unlike Minecraft's.
 */
public class SignRenderer {
}
