package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.lows.RlParseCache;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * ID-string memo on {@link ResourceLocation#parse}: a cached result for the
 * same string is returned straight away, and every freshly parsed result is
 * stored in {@link RlParseCache}. {@code require = 0} every way (the no-op is
 * plain parsing).
 */
@Mixin(ResourceLocation.class)
public abstract class LowsRlParseMixin {

    @Inject(method = "parse(Ljava/lang/String;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void ctc$lowsParseHead(String location, CallbackInfoReturnable<ResourceLocation> cir) {
        // A hit sets the return value and cancels parsing. The RETURN injector then does not run,
        // so cached results are never stored again.
        if (RlParseCache.enabled()) {
            ResourceLocation r = RlParseCache.get(location);
            // A null result means a miss, and normal parsing continues.
            if (r != null) {
                cir.setReturnValue(r);
            }
        }
    }

    @Inject(method = "parse(Ljava/lang/String;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("RETURN"), require = 0)
    private static void ctc$lowsParseReturn(String location, CallbackInfoReturnable<ResourceLocation> cir) {
        if (RlParseCache.enabled()) {
            // Stores only results that parsed. If parse throws, RETURN is never reached and
            // nothing is cached.
            RlParseCache.put(location, cir.getReturnValue());
        }
    }
}
