// Stand-in for Minecraft's PaintingRenderer: the painting renderer the deco render hook targets.
package net.minecraft.client.renderer.entity;

public abstract class PaintingRenderer extends EntityRenderer<net.minecraft.world.entity.decoration.Painting> {
}
