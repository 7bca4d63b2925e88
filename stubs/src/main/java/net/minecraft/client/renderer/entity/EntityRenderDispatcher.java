// Stand-in for Minecraft's EntityRenderDispatcher: dispatches entity renderers.
package net.minecraft.client.renderer.entity;

/**
 * Has no members here, unlike Minecraft's.
 */
public class EntityRenderDispatcher {
}
