/*
 * Every ThreadLocal.get() in the eight listed RenderTranslationUtil methods is answered by
 * FancyMenuThreadLocalFastPath.getTranslation instead of by the ThreadLocal directly. These cover
 * the X, Y and Z getters for both current and additional translation, plus reset and set.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FancyMenuThreadLocalFastPath;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Routes RenderTranslationUtil's ThreadLocal reads through the fast path; every listed method reads the
// same backing ThreadLocal, so one redirect serves them all.
@Pseudo
@Mixin(targets = "de.keksuccino.fancymenu.util.rendering.RenderTranslationUtil", remap = false)
public abstract class FancyMenuRenderTranslationFastPathMixin {

    /**
     * remap = false because these are mod method names and a JDK target, not Minecraft names that
     * need mapping. require = 0 tolerates any of them being missing.
     */
    @Redirect(
            method = {
                    "getCurrentRenderTranslationX",
                    "getCurrentRenderTranslationY",
                    "getCurrentRenderTranslationZ",
                    "getCurrentAdditionalRenderTranslationX",
                    "getCurrentAdditionalRenderTranslationY",
                    "getCurrentAdditionalRenderTranslationZ",
                    "resetActiveRenderTranslation_FancyMenu",
                    "setActiveRenderTranslation_FancyMenu"
            },
            at = @At(value = "INVOKE", target = "Ljava/lang/ThreadLocal;get()Ljava/lang/Object;"),
            remap = false,
            require = 0)
    private static Object createTickController$get(ThreadLocal<?> tl) {
        return FancyMenuThreadLocalFastPath.getTranslation(tl);
    }
}
