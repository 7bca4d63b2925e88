package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.ShaderUniformDedupe;
import com.example.createtickcontroller.client.SpriteMarkStampDuck;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.caffeinemc.mods.sodium.api.texture.SpriteUtil;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Внутри {@code RenderSectionManager.tickVisibleRenders()} каждый спрайт
 * помечается через {@code SpriteUtil.markSpriteActive(sprite)} не больше одного
 * раза за вызов, если {@link ShaderUniformDedupe#spriteMarkDedupe} включён.
 * Каждый спрайт несёт stamp последнего вызова, в котором он был помечен
 * (см. {@code SpriteMarkStampMixin} + duck {@code SpriteMarkStampDuck}).
 * Вызовы {@code markSpriteActive} вне {@code tickVisibleRenders} идут
 * ванильным путём.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public abstract class SodiumSpriteMarkDedupeMixin {

    @Inject(
            method = "tickVisibleRenders()V",
            at = @At("HEAD"),
            require = 0
    )
    private void createTickController$newMarkCall(final CallbackInfo ci) {
        // The call id skips 0 on wraparound: 0 is the stamp of a sprite never marked, so id 0
        // would skip every fresh sprite.
        long c = ShaderUniformDedupe.spriteMarkCall + 1L;
        if (c == 0L) c = 1L;
        ShaderUniformDedupe.spriteMarkCall = c;
        // Deduplication is limited to marks made while this flag is set; if tickVisibleRenders
        // throws, it stays set until the next call.
        ShaderUniformDedupe.spriteMarkInCall = true;
    }

    @Inject(
            method = "tickVisibleRenders()V",
            at = @At("RETURN"),
            require = 0
    )
    private void createTickController$endMarkCall(final CallbackInfo ci) {
        ShaderUniformDedupe.spriteMarkInCall = false;
    }

    @WrapOperation(
            method = "tickVisibleRenders()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/api/texture/SpriteUtil;markSpriteActive("
                            + "Lnet/minecraft/client/renderer/texture/TextureAtlasSprite;)V"
            ),
            require = 0
    )
    private void createTickController$markOnce(
            final SpriteUtil util,
            final TextureAtlasSprite sprite,
            final Operation<Void> original
    ) {
        // Disabled dedupe, a mark outside tickVisibleRenders, or a null sprite all go straight to
        // the original call.
        if (!ShaderUniformDedupe.spriteMarkDedupe || !ShaderUniformDedupe.spriteMarkInCall || sprite == null) {
            original.call(util, sprite);
            return;
        }
        // The cast holds because SpriteMarkStampMixin adds the stamp to every TextureAtlasSprite.
        final SpriteMarkStampDuck duck = (SpriteMarkStampDuck) sprite;
        final long stamp = ShaderUniformDedupe.spriteMarkCall;
        if (duck.createTickController$markStamp() == stamp) {
            // Спрайт уже помечен в текущем вызове tickVisibleRenders.
            ShaderUniformDedupe.statSpriteSkipped++;
            return;
        }
        // Первая встреча спрайта в этом вызове — запускаем ванильный mark, потом
        // ставим штамп, чтобы последующие вызовы пропускались.
        ShaderUniformDedupe.statSpriteMarked++;
        original.call(util, sprite);
        // The stamp is set only after the original mark returns; if that call throws, the sprite
        // stays unstamped and is marked again.
        duck.createTickController$setMarkStamp(stamp);
    }
}
