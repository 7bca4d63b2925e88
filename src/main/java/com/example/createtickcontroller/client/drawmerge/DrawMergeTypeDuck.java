package com.example.createtickcontroller.client.drawmerge;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * The per-{@link net.minecraft.client.renderer.RenderType} memo, stored on the RenderType
 * so classification costs one field read instead of a map lookup. Staleness is tracked by
 * the generation it was stored at.
 */
public interface DrawMergeTypeDuck {
    /** Packed classification flags for this type under the generation it was stored at. */
    int createTickController$dmFlags();

    /**
     * Generation the memo was stored at: DrawMergeTypes.generation shifted left one bit, low bit
     * set when shader transparency was on.
     */
    int createTickController$dmGen();

    /** The shader to bind; only meaningful while stored at the current generation —
     *  callers read {@link #createTickController$dmFlags()} first. */
    ShaderInstance createTickController$dmShader();

    /**
     * Flags, generation and shader are written together. The shader is null for a refused type.
     */
    void createTickController$dmSet(int flags, int gen, ShaderInstance shader);

    /** Cached display name. */
    String createTickController$dmName();

    void createTickController$dmSetName(String name);
}
