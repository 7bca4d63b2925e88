/*
 * Replaces the default sampler setup in ShaderInstance.setDefaultUniforms when
 * MiscRenderSwitches.shaderSamplerFastPath is on. The HEAD injection writes each of the 12 current
 * shader textures into samplerMap itself and sets a static flag. The constant modifier then turns
 * the int constant 12 in the same method into 0. An optional per-instance mirror of the last
 * written texture ids lets unchanged slots skip the map, and any setSampler or updateLocations
 * call discards it. Because the flag is static, the HEAD injection must run before that constant
 * is read in each call.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.MiscRenderSwitches;
import com.example.createtickcontroller.client.ShaderUniformDedupe;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderInstance.class)
public abstract class MiscShaderSamplerMixin {

    @Shadow
    @Final
    private Map<String, Object> samplerMap;

    @Shadow
    public abstract void setSampler(String name, Object value);

    @Shadow
    public abstract void markDirty();

    /**
     * The names Sampler0 to Sampler11 are built once and interned, so each call reuses the same
     * key strings instead of concatenating new ones.
     */
    @Unique
    private static final String[] createTickController$SAMPLER_NAMES = new String[12];

    static {
        for (int i = 0; i < 12; i++) {
            createTickController$SAMPLER_NAMES[i] = ("Sampler" + i).intern();
        }
    }

    /**
     * Set on every setDefaultUniforms call by the HEAD injection and read later in that same call
     * by the constant modifier.
     */
    @Unique
    private static boolean createTickController$handled;

    /**
     * The texture id last written for each slot, with Integer.MIN_VALUE meaning unknown. It is
     * null while the mirror is off or after a reset.
     */
    @Unique
    private int[] createTickController$mirror;

    @Inject(method = "setDefaultUniforms", at = @At("HEAD"), require = 0)
    private void createTickController$fastSamplers(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection,
            Window window, CallbackInfo ci) {
        if (!MiscRenderSwitches.shaderSamplerFastPath) {
            createTickController$handled = false;
            return;
        }
        // The flag is set before the subclass branch, so the vanilla loop is also skipped for
        // subclasses, whose slots were already set through setSampler.
        createTickController$handled = true;
        String[] names = createTickController$SAMPLER_NAMES;

        // Subclasses may override setSampler, so go through it for them.
        if (((Object) this).getClass() != ShaderInstance.class) {
            for (int i = 0; i < names.length; i++) {
                this.setSampler(names[i], RenderSystem.getShaderTexture(i));
            }
            return;
        }

        Map<String, Object> map = this.samplerMap;
        // When the mirror switch is off, the stored array is dropped, so turning the switch back
        // on starts fresh instead of trusting stale ids.
        int[] mirror = ShaderUniformDedupe.samplerMapMirror ? createTickController$mirror : null;
        if (!ShaderUniformDedupe.samplerMapMirror) {
            createTickController$mirror = null;
        } else if (mirror == null) {
            createTickController$mirror = mirror = new int[names.length];
            // Every slot is filled with MIN_VALUE, so the first pass after creation or reset
            // writes all 12 slots.
            Arrays.fill(mirror, Integer.MIN_VALUE);
        }
        for (int i = 0; i < names.length; i++) {
            int id = RenderSystem.getShaderTexture(i);
            // If slot 0 held texture 5 on the last pass and still holds 5, the map is not touched
            // for that slot.
            if (mirror != null && mirror[i] == id) {
                continue;
            }
            Object prev = map.get(names[i]);
            // The map is written only when the stored value is not an Integer equal to id. This
            // also replaces any non-Integer sampler object in that slot.
            if (!(prev instanceof Integer p) || p != id) {
                map.put(names[i], id);
            }
            if (mirror != null) {
                mirror[i] = id;
            }
        }
        // markDirty runs on every fast-path pass, even when no slot changed.
        this.markDirty();
    }

    @Inject(method = {"setSampler", "updateLocations"}, at = @At("HEAD"), require = 0)
    private void createTickController$resetMirror(CallbackInfo ci) {
        // Both methods can change sampler state outside this fast path, so the mirror is dropped
        // and rebuilt with unknown ids on the next pass.
        createTickController$mirror = null;
    }

    // Turns the vanilla sampler loop into a no-op when the fast path already ran.
    @ModifyConstant(method = "setDefaultUniforms",
            constant = @Constant(intValue = 12),
            require = 0)
    private int createTickController$skipVanillaSamplerLoop(int original) {
        // This returns 0 only when the fast path ran during the current call; otherwise the
        // original count is kept.
        return createTickController$handled ? 0 : original;
    }
}
