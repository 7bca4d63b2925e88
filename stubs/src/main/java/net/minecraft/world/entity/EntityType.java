// Stand-in for Minecraft's EntityType: an entity type.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class EntityType<T extends Entity> {
    private final Holder.Reference<EntityType<?>> holder = Holder.Reference.createStandAlone(BuiltInRegistries.ENTITY_TYPE, this);

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() { return holder; }
}
