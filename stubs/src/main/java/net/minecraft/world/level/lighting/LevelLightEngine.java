// Stand-in for Minecraft's LevelLightEngine: a level's light engine.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    /**
     * Always gives the dummy listener, which reads 0 light, whereas Minecraft's engine returns its
     * block or sky layer engine.
     */
    public LayerLightEventListener getLayerListener(LightLayer layer) { return LayerLightEventListener.DummyLightLayerEventListener.INSTANCE; }
}
