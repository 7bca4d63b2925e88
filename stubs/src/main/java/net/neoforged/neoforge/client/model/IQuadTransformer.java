// Stand-in for NeoForge's IQuadTransformer: vertex layout offsets (in ints) of a baked quad.
package net.neoforged.neoforge.client.model;

public interface IQuadTransformer {
    int STRIDE = 8;
    int UV0 = 4;
}
