package com.example.createtickcontroller.client.drawmerge;

import java.util.List;

/**
 * Per-shader memo stored on the {@code ShaderInstance} itself: the classified program form
 * and the shader's sampler names.
 */
public interface DrawMergeShaderDuck {
    /** 0 = not classified yet; {@link DrawMergeTypes#FORM_PLAIN}/{@link DrawMergeTypes#FORM_CHUNK} once classified,
     *  {@link DrawMergeTypes#FORM_NO} for a refused program. */
    int createTickController$dmForm();

    /**
     * Stores the classified form. A stored 0 still reads as unclassified, so the next shaderForm
     * call classifies again.
     */
    void createTickController$dmSetForm(int value);

    /** The shader's sampler names. Treat as immutable. */
    List<String> createTickController$dmSamplerNames();
}
