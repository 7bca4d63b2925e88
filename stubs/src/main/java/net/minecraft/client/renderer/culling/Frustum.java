// Stand-in for Minecraft's Frustum: the view frustum.
package net.minecraft.client.renderer.culling;

/**
 * Has no culling tests here, unlike Minecraft's.
 */
public class Frustum {
}
