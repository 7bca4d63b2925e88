// Stand-in for Sodium's VertexBufferWriter: bulk vertex writes into a vertex consumer.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import org.lwjgl.system.MemoryStack;

public interface VertexBufferWriter {
    // Sodium is absent here: no consumer supports bulk writes.
    static VertexBufferWriter tryOf(VertexConsumer consumer) {
        return consumer instanceof VertexBufferWriter writer ? writer : null;
    }

    void push(MemoryStack stack, long ptr, int count, VertexFormat format);
}
