/*
 * Mixin accessor interface: casting a PatchedDataComponentMap to it gives direct reads of its
 * internal state and a way to set its copy-on-write flag.
 */
package com.example.createtickcontroller.mixin;

import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;

import java.util.Optional;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.PatchedDataComponentMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Access to the private fields of {@link PatchedDataComponentMap}: its patch,
 * its prototype and its copy-on-write flag.
 */
@Mixin(value = PatchedDataComponentMap.class, remap = false)
public interface PatchedDataComponentMapAccessor {
    /**
     * Returns the field's own map, not a copy; an empty Optional value marks a component removed
     * from the prototype.
     */
    @Accessor(value = "patch", remap = false)
    Reference2ObjectMap<DataComponentType<?>, Optional<?>> createTickController$patch();

    /**
     * The base component map that the patch overrides.
     */
    @Accessor(value = "prototype", remap = false)
    DataComponentMap createTickController$prototype();

    /**
     * When true, the patch map may be shared with another map, so vanilla copies it before its
     * next write.
     */
    @Accessor(value = "copyOnWrite", remap = false)
    boolean createTickController$copyOnWrite();

    /** Sets the copy-on-write flag. */
    @Accessor(value = "copyOnWrite", remap = false)
    void createTickController$setCopyOnWrite(boolean value);
}
