package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.AmbientSoundsCaches;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Ambient Sounds: routes the biome-area checks in
 * {@code AmbientCondition.value} through the memo in
 * {@link AmbientSoundsCaches}.
 *
 * <p>{@code require = 0}: a missing target leaves the plain
 * {@code checkBiome} call in place.</p>
 */
@Pseudo
@Mixin(targets = "team.creative.ambientsounds.condition.AmbientCondition", remap = false)
public abstract class AmbientConditionBiomeMemoMixin {

  @Redirect(
      method = "value(Lteam/creative/ambientsounds/environment/AmbientEnvironment;)Lteam/creative/ambientsounds/condition/AmbientSelection;",
      at = @At(value = "INVOKE", target = "Lteam/creative/ambientsounds/environment/BiomeEnvironment$BiomeArea;checkBiome([Lteam/creative/ambientsounds/condition/BiomeCondition;)Z"),
      require = 0, remap = false)
  private boolean createTickController$memoCheckBiome(@Coerce final Object area, @Coerce final Object[] conditions) {
    return AmbientSoundsCaches.checkBiome(area, conditions);
  }
}
