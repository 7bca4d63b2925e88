package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.LightworksBeamDuck;
import com.example.createtickcontroller.client.LightworksBeams;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

/** Tags Lightworks {@code ClientBeam} instances with a cache slot for {@link
 *  com.example.createtickcontroller.client.LightworksBeams}; the target is {@code @Pseudo}, so
 *  Lightworks need not be present. */
@Pseudo
@Mixin(targets = "com.goldskinmc.lightworks.light.ClientBeam", remap = false)
public abstract class LightworksBeamCacheMixin implements LightworksBeamDuck {
    /**
     * Null until ctc$lwSetBeamCache is called. Each beam instance carries its own slot.
     */
    @Unique private LightworksBeams.Cache createTickController$lwBeamCache;

    @Override
    public LightworksBeams.Cache ctc$lwBeamCache() {
        return createTickController$lwBeamCache;
    }

    @Override
    public void ctc$lwSetBeamCache(LightworksBeams.Cache cache) {
        // Replaces any previous cache, and passing null empties the slot.
        this.createTickController$lwBeamCache = cache;
    }
}
