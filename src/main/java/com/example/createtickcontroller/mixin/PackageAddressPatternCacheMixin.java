/*
 * Replaces PackageItem.matchAddress with a cached-pattern match while the option is on. When it is
 * off, the handler sets nothing and Create's own body runs unchanged.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.util.GlobPatternCache;
import com.simibubi.create.content.logistics.box.PackageItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * {@code packageAddressPatternCache}: package address matching goes through the compiled-pattern
 * cache, same expressions in the same order as Create's own match.
 */
@Mixin(value = PackageItem.class, remap = false)
public abstract class PackageAddressPatternCacheMixin {

    /**
     * The handler is static because matchAddress is static. With require = 0, loading continues if
     * that signature is absent.
     */
    @Inject(method = "matchAddress(Ljava/lang/String;Ljava/lang/String;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void createTickController$cachedMatch(String boxAddress, String address,
                                                        CallbackInfoReturnable<Boolean> cir) {
        if (TickControllerConfig.packageAddressPatternCache) {
            // Setting a return value on a cancellable callback both supplies the result and skips
            // the rest of the original method, so Create's matcher is not run.
            cir.setReturnValue(GlobPatternCache.matchAddress(boxAddress, address));
        }
    }
}
