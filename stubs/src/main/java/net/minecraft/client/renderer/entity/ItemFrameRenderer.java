// Stand-in for Minecraft's ItemFrameRenderer: the item frame renderer the deco render hook targets.
package net.minecraft.client.renderer.entity;

/**
 * Abstract here, unlike Minecraft's concrete renderer.
 */
public abstract class ItemFrameRenderer<T extends net.minecraft.world.entity.decoration.ItemFrame> extends EntityRenderer<T> {
}
