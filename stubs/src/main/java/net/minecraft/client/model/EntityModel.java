// Stand-in for Minecraft's EntityModel: an entity model.
package net.minecraft.client.model;

public abstract class EntityModel<T extends net.minecraft.world.entity.Entity> extends Model {
    public boolean young = true;
}
