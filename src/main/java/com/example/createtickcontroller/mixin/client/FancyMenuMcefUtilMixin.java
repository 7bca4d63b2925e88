/*
 * Wraps the Class.forName call inside FancyMenu's MCEFUtil.isMCEFLoaded. With thirdPartyTickFixes
 * off, it calls the original forName unchanged. Otherwise it passes the same arguments and the
 * original operation to FancyMenuMcefCache.forName.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FancyMenuMcefCache;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Wraps the Class.forName probe in MCEFUtil.isMCEFLoaded so its result is cached.
@Pseudo
@Mixin(targets = "de.keksuccino.fancymenu.util.mcef.MCEFUtil", remap = false)
public abstract class FancyMenuMcefUtilMixin {

    @WrapOperation(
            method = "isMCEFLoaded",
            at = @At(value = "INVOKE",
                    target = "Ljava/lang/Class;forName(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;"),
            require = 0)
    private static Class<?> createTickController$cachedProbe(String name, boolean init, ClassLoader loader,
                                                             Operation<Class<?>> original)
            throws ClassNotFoundException {
        // The setting is read on every call, so a change to it applies from the next probe onward.
        if (!TickControllerClientConfig.thirdPartyTickFixes) {
            return original.call(name, init, loader);
        }
        return FancyMenuMcefCache.forName(name, init, loader, original);
    }
}
