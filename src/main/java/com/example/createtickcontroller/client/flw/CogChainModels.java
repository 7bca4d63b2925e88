package com.example.createtickcontroller.client.flw;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.SimpleModel;
import dev.engine_room.flywheel.lib.model.SimpleQuadMesh;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The cogwheel chain joint, as an engine model.
 *
 * <p>The mesh is four quads whose vertices carry only an index in x and sprite coordinates; the sweep along the chain is done on the GPU by
 * {@code cog_chain_joint.vert}.
 *
 * <p>Returns null on any failure to build the mesh.
 */
public final class CogChainModels {
    /**
     * Volatile, so a thread that reads a non-null model on the unlocked fast path sees it fully
     * built.
     */
    private static volatile Model joint;

    private CogChainModels() {
    }

    /**
     * The joint model, built once; null if its mesh could not be built.
     */
    public static @Nullable Model joint() {
        Model m = joint;
        if (m != null) return m;
        synchronized (CogChainModels.class) {
            m = joint;
            if (m != null) return m;
            SimpleQuadMesh mesh = buildMesh();
            // A failed build caches nothing, so the next call tries again.
            if (mesh == null) return null;
            m = new SimpleModel(List.of(new Model.ConfiguredMesh(ChainLinkModels.MATERIAL, mesh)));
            joint = m;
            return m;
        }
    }

    // Vertex i of the four joint quads as {x, u, v}: x is read by the vertex shader, u and v are the sprite coordinates
    // @formatter:off
    static float[] jointVertex(int i) {
        // Example: i = 5 gives quad 1, v0 = 0, e = 3, corner 1, so the vertex is {7, 0, 1}.
        int q = i >> 2;                      // quad 0..3
        float v0 = q % 2 == 1 ? 0 : 0.1875f; // odd quads take the first slice of the sprite, even quads the second
        // e is the quad two steps on, so corners 0 and 1 use the opposite quad's indices; x runs
        // 0..3 for the first index group and 4..7 for the second.
        int e = (q + 2) % 4;
        return switch (i & 3) {
            case 0  -> new float[]{e,     v0,         0};
            case 1  -> new float[]{4 + e, v0,         1};
            case 2  -> new float[]{4 + q, v0 + 0.1875f, 1};
            default -> new float[]{q,     v0 + 0.1875f, 0};
        };
    }
    // @formatter:on

    private static @Nullable SimpleQuadMesh buildMesh() {
        // Room for 16 block-format vertices plus 64 bytes of slack.
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(16 * DefaultVertexFormat.BLOCK.getVertexSize() + 64)) {
            // Only x of the position is set; the normal points up
            BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            // 16 vertices are four quads of four corners each.
            for (int i = 0; i < 16; ++i) {
                float[] v = jointVertex(i);
                builder.addVertex(v[0], 0, 0).setColor(255, 255, 255, 255).setUv(v[1], v[2]).setLight(0).setNormal(0, 1, 0);
            }
            MeshData data = builder.build();
            // A null result counts as a failed build.
            if (data == null) return null;
            // The mesh data is closed once it has been converted, even if the conversion throws.
            try (data) {
                return ItemMeshCache.toMesh(data, "ctc_bnb_cogwheel_chain_joint");
            }
        }
    }
}
