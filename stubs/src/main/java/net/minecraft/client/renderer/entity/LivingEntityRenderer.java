// Stand-in for Minecraft's LivingEntityRenderer: a living entity renderer with layers.
package net.minecraft.client.renderer.entity;

/**
 * Has no model or layers here.
 */
public abstract class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.EntityModel<T>> extends EntityRenderer<T> {
}
