package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.ParticleFastPaths;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.particle.WaterDropParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * {@link WaterDropParticle} de respingo de chuva otimizada: sem colisão de bloco e, quando há chão
 * ({@code rainSurface == 1}), a gota pousa no Y de spawn em vez de consultar a física.
 */
@Mixin(WaterDropParticle.class)
public abstract class WaterDropParticleFastMixin extends TextureSheetParticle {

    /**
     * Set only at construction when rainSurface returns 1. While false, the move wrapper passes
     * every call through unchanged.
     */
    @Unique
    private boolean createTickController$hasFloor;
    /**
     * Once true, every later move is zeroed and onGround is forced true each tick.
     */
    @Unique
    private boolean createTickController$landed;
    @Unique
    private double createTickController$floorY;

    protected WaterDropParticleFastMixin(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Inject(method = "<init>(Lnet/minecraft/client/multiplayer/ClientLevel;DDD)V", at = @At("TAIL"), require = 0)
    private void createTickController$noCollision(ClientLevel level, double x, double y, double z, CallbackInfo ci) {
        // Só afeta partículas criadas com a flag spawningRainSplash ligada
        if (!ParticleFastPaths.spawningRainSplash) return;
        int surface = ParticleFastPaths.rainSurface(this.level, this.x, this.y, this.z);
        if (surface == ParticleFastPaths.SURFACE_NONE) return; // Comportamento vanilla intacto

        // Applies to every surface other than SURFACE_NONE; only SURFACE_SOLID also gets a floor to land on.
        this.hasPhysics = false; // Sem colisão de bloco
        if (surface == ParticleFastPaths.SURFACE_SOLID) {
            // Chão no Y de spawn: a gota pousa ali
            this.createTickController$hasFloor = true;
            this.createTickController$floorY = this.y;
        }
    }

    @WrapOperation(require = 0, method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/particle/WaterDropParticle;move(DDD)V"))
    private void createTickController$floor(WaterDropParticle self, double dx, double dy, double dz, Operation<Void> original) {
        if (!this.createTickController$hasFloor) {
            original.call(self, dx, dy, dz); // Vanilla puro
            return;
        }
        if (this.createTickController$landed) {
            original.call(self, 0.0D, 0.0D, 0.0D);
            this.onGround = true;
            return;
        }
        double floor = this.createTickController$floorY;
        // Lands only on the first downward step that starts at or above floorY and would end below
        // it. With y=64.1, dy=-0.3 and floor=64.0, it moves by -0.1 instead.
        if (dy < 0.0D && this.y >= floor && this.y + dy < floor) {
            // Primeiro tick que cruza floorY descendo: para exatamente em floorY e marca como pousada
            original.call(self, dx, floor - this.y, dz);
            // Snaps back to floorY if the shortened move still left the particle below it.
            if (this.y < floor) {
                this.setPos(this.x, floor, this.z);
            }
            this.onGround = true;
            this.createTickController$landed = true;
        } else {
            original.call(self, dx, dy, dz);
        }
    }
}
