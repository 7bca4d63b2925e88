package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.RenderCacheSwitches;
import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Switch Veil's shader-uniform map between an array-backed
 * {@link Object2ObjectArrayMap} and a hashed {@link Object2ObjectLinkedOpenHashMap},
 * following {@code RenderCacheSwitches.veilUniformHashLookup}. The map is only replaced on
 * the render thread, before a uniform lookup.
 *
 * <p>Pseudo-mixin against Veil's {@code ShaderProgramImpl}; if Veil is absent the
 * mixin silently no-ops.
 */
@Pseudo
@Mixin(targets = "foundry.veil.impl.client.render.shader.program.ShaderProgramImpl", remap = false)
public abstract class VeilUniformLookupMixin {

    @Shadow @Final @Mutable
    private Object2ObjectMap<String, Object> uniforms;

    /**
     * Both lookup entry points run this first, so the map type is settled before Veil reads from
     * it.
     */
    @Inject(
            method = {
                    "getUniform(Ljava/lang/CharSequence;)Lfoundry/veil/impl/client/render/shader/uniform/ShaderUniformImpl;",
                    "getUniformSafe(Ljava/lang/CharSequence;)Lfoundry/veil/api/client/render/shader/uniform/ShaderUniformAccess;"
            },
            at = @At("HEAD"),
            require = 0)
    private void createTickController$hashUniforms(CharSequence name, CallbackInfoReturnable<Object> cir) {
        Object2ObjectMap<String, Object> current = this.uniforms;
        // Each swap copies all entries, so the switch can flip either way at any time without
        // losing uniforms. The linked map keeps the array map's iteration order.
        if (RenderCacheSwitches.veilUniformHashLookup) {
            // The instanceof test means a map already of the wanted type is not copied again. Off
            // the render thread nothing changes; the next render-thread lookup does the swap.
            if (current instanceof Object2ObjectArrayMap && RenderSystem.isOnRenderThread()) {
                this.uniforms = new Object2ObjectLinkedOpenHashMap<>(current);
            }
        } else if (current instanceof Object2ObjectLinkedOpenHashMap && RenderSystem.isOnRenderThread()) {
            this.uniforms = new Object2ObjectArrayMap<>(current);
        }
    }
}
