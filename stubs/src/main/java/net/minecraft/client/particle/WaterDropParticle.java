// Stand-in for Minecraft's WaterDropParticle: the rain splash particle.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class WaterDropParticle extends TextureSheetParticle {
    protected WaterDropParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public void move(double dx, double dy, double dz) {
    }
}
