/*
 * Gives each Lightworks directional lamp block entity one extra field through the
 * LightworksBodyReplayHolder interface, so replay code can read and write per-lamp state by
 * casting the block entity to that interface.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.LightworksBodyReplayHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

/**
 * Stores the {@link com.example.createtickcontroller.client.LightworksBodyReplay} state on Lightworks'
 * directional lamp block entity as an opaque object.
 */
@Pseudo
@Mixin(targets = "com.goldskinmc.lightworks.content.directional.DirectionalLightBlockEntity", remap = false)
public abstract class LightworksBodyReplayHolderMixin implements LightworksBodyReplayHolder {

    /**
     * Starts null and holds whatever object was last set, with no type check.
     */
    @Unique private Object createTickController$lwBodyReplayState;

    @Override
    public Object createTickController$lwBodyReplay() {
        return createTickController$lwBodyReplayState;
    }

    @Override
    public void createTickController$setLwBodyReplay(Object state) {
        createTickController$lwBodyReplayState = state;
    }
}
