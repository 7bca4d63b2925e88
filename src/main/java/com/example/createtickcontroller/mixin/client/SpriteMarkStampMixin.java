package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.SpriteMarkStampDuck;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Per-sprite stamp. Хранит {@code spriteMarkCall} последнего вызова, в котором
 * этот спрайт был помечен активным, чтобы
 * {@link com.example.createtickcontroller.mixin.client.SodiumSpriteMarkDedupeMixin}
 * мог пропускать повторные {@code markSpriteActive} в том же вызове.
 */
@Mixin(TextureAtlasSprite.class)
public abstract class SpriteMarkStampMixin implements SpriteMarkStampDuck {

    /**
     * Starts at 0, a value spriteMarkCall never takes, so an unmarked sprite never matches the
     * current call.
     */
    @Unique
    private long createTickController$markStamp;

    @Override
    public long createTickController$markStamp() {
        return createTickController$markStamp;
    }

    @Override
    public void createTickController$setMarkStamp(final long stamp) {
        createTickController$markStamp = stamp;
    }
}
