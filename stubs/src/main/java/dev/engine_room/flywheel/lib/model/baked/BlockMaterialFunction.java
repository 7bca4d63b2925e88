// Stand-in for Flywheel's BlockMaterialFunction: the material for a baked quad's render type.
package dev.engine_room.flywheel.lib.model.baked;

import dev.engine_room.flywheel.api.material.Material;
import net.minecraft.client.renderer.RenderType;

public interface BlockMaterialFunction {
    Material apply(RenderType renderType, boolean shaded, boolean ambientOcclusion);
}
