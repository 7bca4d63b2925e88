// Stand-in for Catnip's ShadeSeparatingSuperByteBuffer: a buffer whose template the mod reads by reflection.
package net.createmod.catnip.render;

public class ShadeSeparatingSuperByteBuffer implements SuperByteBuffer {
    private final TemplateMesh template;
    private final int[] shadeSwapVertices;
    private final boolean invertFakeDiffuseNormal;

    public ShadeSeparatingSuperByteBuffer(TemplateMesh template, int[] shadeSwapVertices, boolean invertFakeDiffuseNormal) {
        this.template = template;
        this.shadeSwapVertices = shadeSwapVertices;
        this.invertFakeDiffuseNormal = invertFakeDiffuseNormal;
    }
}
