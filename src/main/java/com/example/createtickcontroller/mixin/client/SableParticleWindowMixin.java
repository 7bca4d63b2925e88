/*
 * Wraps each ParticleEngine tick between SableParticleQuery.enter and exit, marking the span in
 * which SableParticleQueryMixin may filter queries.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.SableParticleQuery;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;

/**
 * 查询层包络过滤的窗口：把 ParticleEngine 的整次 tick 包进
 * {@link SableParticleQuery#enter()} / {@link SableParticleQuery#exit()}。
 *
 * <p>try-finally 保证 tick 内抛异常时窗口也会关闭。
 */
@Mixin(ParticleEngine.class)
public abstract class SableParticleWindowMixin {

    @WrapMethod(method = "tick", require = 0)
    private void createTickController$sableParticleWindow(Operation<Void> original) {
        // enter is called before the try, so exit only runs once the window has actually been
        // opened.
        SableParticleQuery.enter();
        try {
            original.call();
        } finally {
            SableParticleQuery.exit();
        }
    }
}
