/*
 * Adds one client-side slot to armor stands, item frames and paintings so each implements
 * DecoStateHolder; the getter and setter read and write that single field directly, with no
 * checks, copying or locking.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.DecoStateHolder;

import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.Painting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin({ArmorStand.class, ItemFrame.class, Painting.class})
public abstract class DecoStateHolderMixin implements DecoStateHolder {

    /** Opaque client-side cache state; not saved or synced. */
    @Unique private Object createTickController$decoCacheState;

    // Returns null until the setter has been called for this entity, since the field starts unset.
    @Override
    public Object createTickController$decoState() {
        return createTickController$decoCacheState;
    }

    @Override
    public void createTickController$setDecoState(Object state) {
        // Overwrites any earlier value; passing null empties the slot again.
        createTickController$decoCacheState = state;
    }
}
