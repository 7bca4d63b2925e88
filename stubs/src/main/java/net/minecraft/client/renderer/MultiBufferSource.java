// Stand-in for Minecraft's MultiBufferSource: the per-render-type buffer provider.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SequencedMap;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, new LinkedHashMap<>());
    }

    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();
        protected RenderType lastSharedType;

        protected BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // An open builder is always reused, unlike Minecraft, which first ends it for render
            // types that cannot merge consecutive geometry.
            BufferBuilder b = startedBuilders.get(type);
            if (b != null) return b;
            if (!fixedBuffers.containsKey(type)) {
                if (lastSharedType != null) endBatch(lastSharedType);
                lastSharedType = type;
            }
            b = new BufferBuilder(fixedBuffers.getOrDefault(type, sharedBuffer), type.mode(), type.format());
            startedBuilders.put(type, b);
            return b;
        }

        public void endLastBatch() {
            if (lastSharedType != null) {
                endBatch(lastSharedType);
                lastSharedType = null;
            }
        }

        public void endBatch() {
            endLastBatch();
            for (RenderType t : fixedBuffers.keySet()) endBatch(t);
        }

        public void endBatch(RenderType type) {
            BufferBuilder b = startedBuilders.remove(type);
            if (b != null) endBatch(type, b);
            if (lastSharedType == type) lastSharedType = null;
        }

        private void endBatch(RenderType type, BufferBuilder builder) {
            // Quads are never sorted, even when sortOnUpload is set, unlike Minecraft.
            MeshData mesh = builder.build();
            if (mesh != null) type.draw(mesh);
        }
    }
}
