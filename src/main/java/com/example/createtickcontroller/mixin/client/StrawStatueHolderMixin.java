package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.StrawStatueHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives each statue entity one opaque slot for client cache state. It starts null and holds
 * whatever was last set.
 */
@Pseudo
@Mixin(targets = "fuzs.strawstatues.world.entity.decoration.StrawStatue", remap = false)
public abstract class StrawStatueHolderMixin implements StrawStatueHolder {

    @Unique
    private Object createTickController$statueCacheState;

    @Override
    public Object createTickController$statueState() {
        return this.createTickController$statueCacheState;
    }

    @Override
    public void createTickController$setStatueState(Object state) {
        this.createTickController$statueCacheState = state;
    }
}
