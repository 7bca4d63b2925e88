// Stand-in for Flywheel's ModelUtil: picks a material for a render type.
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.material.Material;
import net.minecraft.client.renderer.RenderType;

public final class ModelUtil {
    /**
     * Always null here; Flywheel maps known render types to materials.
     */
    public static Material getMaterial(RenderType renderType, boolean shaded, boolean ambientOcclusion) {
        return null;
    }

    public static Material getItemMaterial(RenderType renderType) {
        return null;
    }
}
