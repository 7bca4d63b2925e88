// Stand-in for Create's RenderTypes: Create's render types (the chain conveyor's chain).
package com.simibubi.create.foundation.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class RenderTypes {
    /**
     * Always null in this stub; Create's returns a render type.
     */
    public static RenderType chain(ResourceLocation texture) {
        return null;
    }
}
