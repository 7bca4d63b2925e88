/*
 * Mixin accessor interface that gives other code read and write access to two private int fields
 * of Create's versioned inventory tracker behaviour, through getter and setter pairs that Mixin
 * generates.
 */
package com.example.createtickcontroller.mixin;

import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryTrackerBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessors over {@link VersionedInventoryTrackerBehaviour}'s private
 * {@code ignoredId}/{@code ignoredVersion} fields.
 */
@Mixin(value = VersionedInventoryTrackerBehaviour.class, remap = false)
public interface VersionedInventoryTrackerAccessor {
    /**
     * Getter and setter share one field name, and Mixin tells them apart by signature: no argument
     * returning int, or one int argument returning void.
     */
    @Accessor("ignoredId")
    int createTickController$ignoredId();

    @Accessor("ignoredId")
    void createTickController$setIgnoredId(int ignoredId);

    @Accessor("ignoredVersion")
    int createTickController$ignoredVersion();

    @Accessor("ignoredVersion")
    void createTickController$setIgnoredVersion(int ignoredVersion);
}
