// Stand-in for Minecraft's AgeableListModel: a model drawn as head and body part lists.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public abstract class AgeableListModel<E extends net.minecraft.world.entity.Entity> extends EntityModel<E> {
    protected abstract Iterable<ModelPart> headParts();

    protected abstract Iterable<ModelPart> bodyParts();
}
