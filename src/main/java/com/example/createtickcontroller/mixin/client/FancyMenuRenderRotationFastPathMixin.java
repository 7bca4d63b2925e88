/*
 * Each ThreadLocal.get() inside the listed FancyMenu RenderRotationUtil methods, both the getters
 * and the reset and set methods, is replaced by FancyMenuThreadLocalFastPath.getRotation, which
 * receives the ThreadLocal itself.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FancyMenuThreadLocalFastPath;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Routes RenderRotationUtil's ThreadLocal reads through the fast path.
@Pseudo
@Mixin(targets = "de.keksuccino.fancymenu.util.rendering.RenderRotationUtil", remap = false)
public abstract class FancyMenuRenderRotationFastPathMixin {

    /**
     * Only get() calls are redirected. Unlike the scale mixin, no ThreadLocal.set() in these
     * methods is routed through the fast path.
     */
    @Redirect(
            method = {
                    "getCurrentAdditionalRenderRotation_FancyMenu",
                    "getCurrentAdditionalRenderRotation2D",
                    "getCurrentAdditionalRenderMaskRotation2D",
                    "resetActiveRenderRotation_FancyMenu",
                    "setActiveRenderRotation_FancyMenu"
            },
            at = @At(value = "INVOKE", target = "Ljava/lang/ThreadLocal;get()Ljava/lang/Object;"),
            remap = false,
            require = 0)
    private static Object createTickController$get(ThreadLocal<?> tl) {
        return FancyMenuThreadLocalFastPath.getRotation(tl);
    }
}
