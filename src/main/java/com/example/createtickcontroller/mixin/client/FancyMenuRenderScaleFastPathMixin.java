package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FancyMenuThreadLocalFastPath;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Routes RenderScaleUtil's ThreadLocal reads and writes through the fast path.
@Pseudo
@Mixin(targets = "de.keksuccino.fancymenu.util.rendering.RenderScaleUtil", remap = false)
public abstract class FancyMenuRenderScaleFastPathMixin {

    /**
     * Both getters are redirected. require = 0 keeps loading if either name has gone.
     */
    @Redirect(
            method = {"getCurrentRenderScale", "getCurrentAdditionalRenderScale"},
            at = @At(value = "INVOKE", target = "Ljava/lang/ThreadLocal;get()Ljava/lang/Object;"),
            remap = false,
            require = 0)
    private static Object createTickController$get(ThreadLocal<?> tl) {
        return FancyMenuThreadLocalFastPath.getScale(tl);
    }

    // Writes go through the fast path too, so its cached value stays in step with the ThreadLocal.
    @Redirect(
            method = {"resetActiveRenderScale_FancyMenu", "setActiveRenderScale_FancyMenu"},
            at = @At(value = "INVOKE", target = "Ljava/lang/ThreadLocal;set(Ljava/lang/Object;)V"),
            remap = false,
            require = 0)
    private static void createTickController$set(ThreadLocal<?> tl, Object val) {
        // This replaces the ThreadLocal.set call entirely. The value reaches the ThreadLocal only
        // if setScale writes it.
        FancyMenuThreadLocalFastPath.setScale(tl, val);
    }
}
