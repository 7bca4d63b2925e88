/*
 * Builds and caches the mesh for chain sections from three parts: a fixed material bound to the
 * chain texture, a 32-vertex quad mesh generated from meshVertex, and a SimpleModel that pairs
 * them. model() builds the mesh on its first successful call under a class lock. buildMesh writes
 * the vertices through a BufferBuilder and converts the result with ItemMeshCache.toMesh. radius
 * and meshVertex are package-visible.
 */
package com.example.createtickcontroller.client.flw;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorRenderer;

import dev.engine_room.flywheel.api.material.CardinalLightingMode;
import dev.engine_room.flywheel.api.material.DepthTest;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.material.WriteMask;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.material.CutoutShaders;
import dev.engine_room.flywheel.lib.material.FogShaders;
import dev.engine_room.flywheel.lib.material.LightShaders;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.material.SimpleMaterialShaders;
import dev.engine_room.flywheel.lib.model.SimpleModel;
import dev.engine_room.flywheel.lib.model.SimpleQuadMesh;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Lazily builds the chain-link mesh: two crossed quads per variant (near radius
 * 0.09375, far radius 0.0625), textured with the chain conveyor's chain texture.
 */
public final class ChainLinkModels {
    /**
     * The material is opaque, uses half cutout and back-face culling, and has light, overlay and
     * ambient occlusion turned off.
     */
    public static final Material MATERIAL = SimpleMaterial.builder()
            .shaders(new SimpleMaterialShaders(
                    ResourceLocation.fromNamespaceAndPath("flywheel", "material/default.vert"),
                    ResourceLocation.fromNamespaceAndPath("createtickcontroller", "material/chain_link.frag")))
            .fog(FogShaders.LINEAR)
            .cutout(CutoutShaders.HALF)
            .light(LightShaders.FLAT)
            .texture(ChainConveyorRenderer.CHAIN_LOCATION)
            .blur(false)
            .mipmap(true)
            .backfaceCulling(true)
            .polygonOffset(false)
            .depthTest(DepthTest.LEQUAL)
            .transparency(Transparency.OPAQUE)
            .writeMask(WriteMask.COLOR_DEPTH)
            .useOverlay(false)
            .useLight(false)
            .cardinalLightingMode(CardinalLightingMode.OFF)
            .ambientOcclusion(false)
            .build();

    /**
     * Volatile so that the unsynchronized fast-path read in model() sees a fully built model
     * published by another thread.
     */
    @Nullable
    private static volatile Model model;

    private ChainLinkModels() {
    }

    /** Built on first use and cached. Null if the mesh could not be built. */
    @Nullable
    public static Model model() {
        Model m = model;
        if (m != null) {
            return m;
        }
        // Double-checked: the field is read again under the lock, because another thread may have
        // built the model while this one waited.
        synchronized (ChainLinkModels.class) {
            m = model;
            if (m == null) {
                SimpleQuadMesh mesh = buildMesh();
                // A failed build is not cached, so each later call tries again.
                if (mesh == null) {
                    return null;
                }
                m = new SimpleModel(List.of(new Model.ConfiguredMesh(MATERIAL, mesh)));
                model = m;
            }
            return m;
        }
    }

    /** Chain radius of the near or far variant. */
    static float radius(boolean isFar) {
        return isFar ? 0.0625F : 0.09375F;
    }

    @Nullable
    private static SimpleQuadMesh buildMesh() {
        // Room for 32 vertices in the BLOCK format plus 64 spare bytes. The try-with-resources
        // frees the buffer once the mesh has been converted.
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(32 * DefaultVertexFormat.BLOCK.getVertexSize() + 64)) {
            BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            // 32 vertices: the near variant (0..15), then the far variant (16..31) with v shifted by 2.
            for (int i = 0; i < 32; i++) {
                // Example: i = 21 selects the far variant (i >= 16) and its vertex 5 (21 & 0xF).
                // Far vertices get v + 2, so their v lies in 2..3 instead of 0..1.
                float[] mv = meshVertex(i >= 16, i & 0xF);
                vertex(builder, mv[0], mv[1], mv[2], mv[3], mv[4] + (i >= 16 ? 2.0f : 0.0f));
            }
            MeshData data = builder.build();
            // A null result ends the build with no model.
            if (data == null) {
                return null;
            }
            try {
                return ItemMeshCache.toMesh(data, "ctc_chain_conveyor_chain");
            } finally {
                // Closed in finally so the mesh data is released whether toMesh returns or throws.
                data.close();
            }
        }
    }

    /**
     * Every vertex is white, with zero light and an up normal; only position and uv vary.
     */
    private static void vertex(BufferBuilder b, float x, float y, float z, float u, float v) {
        b.addVertex(x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setLight(0)
                .setNormal(0.0f, 1.0f, 0.0f);
    }

    /**
     * Vertex {@code i} (0..15) of a variant: quad {@code i >> 2}, corner {@code i & 3}.
     * Returns {x, y, z, u, v} with v 0 or 1 along the run.
     */
    static float[] meshVertex(boolean isFar, int i) {
        // The near variant uses u 0 to 0.1875 for quads 0-1 and, shifted by offU, 0.1875 to 0.375
        // for quads 2-3. The far variant uses u 0.1875 to 0.25 for all four quads, because its
        // offU is 0.
        float r = radius(isFar);
        float u1 = isFar ? 0.1875f : 0f;
        float u2 = isFar ? 0.25f : 0.1875f;
        float offU = isFar ? 0f : 0.1875f;
        // crossed quads around +y, as [x0, z0, x1, z1, u1, u2]
        float[][] quads = {
                {0, r, 0, -r, u1, u2},
                {0, -r, 0, r, u1, u2},
                {r, 0, -r, 0, u1 + offU, u2 + offU},
                {-r, 0, r, 0, u1 + offU, u2 + offU}
        };
        // Worked example, near variant, i = 5: quad 1 is {0, -0.09375, 0, 0.09375, 0, 0.1875}, and
        // corner 1 gives {0, 0, -0.09375, 0.1875, 1}. Corners 0 and 3 sit at y 1 with v 0, and
        // corners 1 and 2 at y 0 with v 1, so v runs along the unit-height run and u runs across
        // the quad.
        float[] q = quads[i >> 2];
        return switch (i & 3) {
            case 0 -> new float[]{q[0], 1, q[1], q[5], 0};
            case 1 -> new float[]{q[0], 0, q[1], q[5], 1};
            case 2 -> new float[]{q[2], 0, q[3], q[4], 1};
            default -> new float[]{q[2], 1, q[3], q[4], 0};
        };
    }
}
