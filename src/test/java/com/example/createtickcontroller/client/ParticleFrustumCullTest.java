/*
 * Checks that ParticleFastPaths.cullVerdict gives a verdict only for a particle keeping the
 * standard render box and a frustum of exactly the Frustum class, and returns null otherwise.
 */
package com.example.createtickcontroller.client;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class ParticleFrustumCullTest {
    @Test
    void cullVerdictOnlyForVanillaBoxesAndThePlainFrustum() {
        double inf = Double.POSITIVE_INFINITY;
        // Placed at infinity, yet the plain frustum still yields VISIBLE.
        Particle plain = new Particle(null, inf, inf, inf) { };
        Particle custom = new Particle(null, inf, inf, inf) {
            @Override
            public AABB getRenderBoundingBox(float partialTicks) {
                return getBoundingBox();
            }
        };
        assertSame(ParticleFastPaths.VISIBLE, ParticleFastPaths.cullVerdict(plain, 0f, new Frustum()));
        // A Frustum subclass or a particle overriding getRenderBoundingBox each make the verdict
        // null.
        assertNull(ParticleFastPaths.cullVerdict(plain, 0f, new Frustum() { }));
        assertNull(ParticleFastPaths.cullVerdict(custom, 0f, new Frustum()));
    }
}
