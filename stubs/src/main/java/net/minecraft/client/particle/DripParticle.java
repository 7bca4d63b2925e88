// Stand-in for Minecraft's DripParticle: a dripping liquid particle.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class DripParticle extends TextureSheetParticle {
    DripParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }
}
