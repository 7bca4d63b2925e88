/*
 * Cancels renderSignText at its start from the sign's position and the glow flag of the text being
 * drawn. Each call handles one side (isFrontText), so the glow flag is read from that side's own
 * SignText.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.DetailDistanceCull;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.SignRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.SignText;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sign text (sign and hanging sign) is not drawn beyond the sign text distance; the sign itself
 * still renders.
 */
@Mixin(SignRenderer.class)
public abstract class DetailDistanceSignMixin {

    @Inject(method = "renderSignText", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$hideFarText(BlockPos pos, SignText text, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight, int lineHeight, int maxLineWidth, boolean isFrontText, CallbackInfo ci) {
        // The glow flag is passed separately, so signTextHidden can treat glowing text differently
        // from plain text.
        if (DetailDistanceCull.signTextHidden(pos, text.hasGlowingText())) ci.cancel();
    }
}
