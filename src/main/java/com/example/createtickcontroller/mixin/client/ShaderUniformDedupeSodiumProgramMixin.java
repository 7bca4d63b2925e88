package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.ShaderUniformDedupe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sodium GlProgram.bind()/unbind() 绕过 ShaderInstance 直接切换程序：在此关窗，
 * 并把 {@code currentProgram} 置为无效哨兵。
 *
 * <p>Sodium 不在场时 Pseudo + require=0 不生效。</p>
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gl.shader.GlProgram", remap = false)
public abstract class ShaderUniformDedupeSodiumProgramMixin {

    @Inject(method = {"bind()V", "unbind()V"}, at = @At("HEAD"), require = 0)
    private void createTickController$rawProgramBind(CallbackInfo ci) {
        // PROGRAM_UNKNOWN matches no GL program id, so openWindow refuses until currentProgram is set to
        // a real program again.
        ShaderUniformDedupe.window = null;
        ShaderUniformDedupe.currentProgram = ShaderUniformDedupe.PROGRAM_UNKNOWN;
    }
}
