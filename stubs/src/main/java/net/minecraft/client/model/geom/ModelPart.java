// Stand-in for Minecraft's ModelPart: a model part with cubes and children.
package net.minecraft.client.model.geom;

import java.util.Map;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1;
    public float yScale = 1;
    public float zScale = 1;
    public boolean visible = true;
    public boolean skipDraw;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) {
        this.children = children;
    }

    /**
     * Gives null for an unknown name, unlike Minecraft, which throws.
     */
    public ModelPart getChild(String name) {
        return children.get(name);
    }
}
