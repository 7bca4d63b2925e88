/*
 * Defines the Flywheel instance type for one cogwheel chain joint, with its own cull and vertex
 * shaders. A visual fills the public fields, and write packs them into the instance buffer
 * following the layout declared in TYPE. The three matrices take 64 bytes each, then the light as
 * two shorts and two floats, 204 bytes in all. Each point array holds four xyz points, which are
 * stored as the columns of a 4x4 matrix.
 */
package com.example.createtickcontroller.client.flw;

import dev.engine_room.flywheel.api.instance.InstanceHandle;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.layout.FloatRepr;
import dev.engine_room.flywheel.api.layout.IntegerRepr;
import dev.engine_room.flywheel.api.layout.LayoutBuilder;
import dev.engine_room.flywheel.lib.instance.AbstractInstance;
import dev.engine_room.flywheel.lib.instance.SimpleInstanceType;
import dev.engine_room.flywheel.lib.util.ExtraMemoryOps;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

// Per-instance data for one chain joint, laid out to match cog_chain_joint.vert, with its own cull shader
public final class CogChainJointInstance extends AbstractInstance {
    public static final InstanceType<CogChainJointInstance> TYPE =
            SimpleInstanceType.builder(CogChainJointInstance::new)
                    .cullShader(ResourceLocation.fromNamespaceAndPath("createtickcontroller", "instance/cull/cog_chain_joint.glsl"))
                    .vertexShader(ResourceLocation.fromNamespaceAndPath("createtickcontroller", "instance/cog_chain_joint.vert"))
                    .layout(LayoutBuilder.create()
                            .matrix("pose", FloatRepr.FLOAT, 4)
                            .matrix("ptsE", FloatRepr.FLOAT, 4)
                            .matrix("ptsF", FloatRepr.FLOAT, 4)
                            .vector("light", IntegerRepr.SHORT, 2)
                            .scalar("vTop", FloatRepr.FLOAT)
                            .scalar("vBottom", FloatRepr.FLOAT)
                            .build())
                    .writer(CogChainJointInstance::write)
                    .build();

    public final Matrix4f pose = new Matrix4f();
    /**
     * Four points as consecutive xyz triples: entries 0..2 are point 0 and entries 9..11 are point
     * 3.
     */
    public final float[] ptsE = new float[12];
    public final float[] ptsF = new float[12];
    /**
     * Packed light; put2x16 stores it as the two shorts of the light vector.
     */
    public int light;
    public float vTop, vBottom;

    public CogChainJointInstance(InstanceType<?> type, InstanceHandle handle) {
        super(type, handle);
    }

    /**
     * Point k fills the 16-byte column at offset 16k. Example: for k = 1, p[3], p[4] and p[5] go
     * to bytes 16, 20 and 24, and w = 1.0 goes to byte 28.
     */
    private static void putPoints(long ptr, float[] p) {
        for (int k = 0; k < 4; ++k) {
            long column = ptr + 16L * k;
            MemoryUtil.memPutFloat(column, p[3 * k]);
            MemoryUtil.memPutFloat(column + 4, p[3 * k + 1]);
            MemoryUtil.memPutFloat(column + 8, p[3 * k + 2]);
            MemoryUtil.memPutFloat(column + 12, 1.0F); // homogeneous w
        }
    }

    /**
     * These offsets must follow the order and sizes of the layout in TYPE: 64 + 64 + 64 bytes of
     * matrices, 4 of light and 4 + 4 of floats; reordering the layout means changing every offset
     * after the change.
     */
    private static void write(long ptr, CogChainJointInstance instance) {
        ExtraMemoryOps.putMatrix4f(ptr, instance.pose); // offset 0
        putPoints(ptr + 64, instance.ptsE);             // offset 64
        putPoints(ptr + 128, instance.ptsF);            // offset 128
        ExtraMemoryOps.put2x16(ptr + 192, instance.light); // vector<short,2> at offset 192, align 4
        MemoryUtil.memPutFloat(ptr + 196, instance.vTop);
        MemoryUtil.memPutFloat(ptr + 200, instance.vBottom);
    }
}
