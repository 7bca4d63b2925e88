package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.xaero.XaeroRadarFastPath;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Xaero's Minimap radar: its {@code Entity.isInvisibleTo(Player)} checks go through
 * {@link XaeroRadarFastPath}. CtcMixinPlugin applies it only on Xaero's Minimap 26.6.0 and
 * records that it applied in {@code createtickcontroller.xaeroRadarMixinApplied}.
 */
@Pseudo
@Mixin(targets = "xaero.hud.minimap.radar.state.RadarStateUpdater", remap = false)
public abstract class XaeroRadarInvisibleMixin {

    @WrapOperation(method = "*", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;isInvisibleTo(Lnet/minecraft/world/entity/player/Player;)Z"),
            require = 0)
    private static boolean createTickController$radarInvisible(Entity target, Player player, Operation<Boolean> original) {
        return XaeroRadarFastPath.isInvisibleTo(target, player, original);
    }
}
