// Stand-in for NeoForge's NeoForgeRenderTypes: NeoForge's extra item render types (none exist without a renderer).
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;

public enum NeoForgeRenderTypes {
    ITEM_LAYERED_SOLID, ITEM_LAYERED_CUTOUT, ITEM_LAYERED_CUTOUT_MIPPED, ITEM_LAYERED_TRANSLUCENT, ITEM_UNSORTED_TRANSLUCENT;

    /**
     * Always null here, while NeoForge returns the matching render type.
     */
    public RenderType get() { return null; }
}
