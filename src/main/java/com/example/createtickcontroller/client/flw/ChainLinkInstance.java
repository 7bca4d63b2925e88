/*
 * Defines the GPU instance type for one chain section: a layout of per-instance attributes, the
 * cull and vertex shaders that read them, and a writer that copies each instance's public fields
 * into the instance buffer. Callers set the fields on an instance, and the writer then serializes
 * them in layout order.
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

/**
 * One chain section instance: a pose matrix plus the per-section data the pose can't
 * carry. {@code vTop} and {@code vBottom} are the section's chain-texture v at its
 * two ends; {@code far} selects the far chain variant.
 */
public final class ChainLinkInstance extends AbstractInstance {
    public static final InstanceType<ChainLinkInstance> TYPE = SimpleInstanceType.builder(ChainLinkInstance::new)
            .cullShader(ResourceLocation.fromNamespaceAndPath("createtickcontroller",
                    "instance/cull/chain_link.glsl"))
            .vertexShader(ResourceLocation.fromNamespaceAndPath("createtickcontroller",
                    "instance/chain_link.vert"))
            .layout(LayoutBuilder.create()
                    .matrix("pose", FloatRepr.FLOAT, 4)
                    .vector("light1", IntegerRepr.SHORT, 2)
                    .vector("light2", IntegerRepr.SHORT, 2)
                    .scalar("len", FloatRepr.FLOAT)
                    .scalar("vTop", FloatRepr.FLOAT)
                    .scalar("vBottom", FloatRepr.FLOAT)
                    .scalar("far", IntegerRepr.INT)
                    .build())
            .writer((ptr, i) -> {
                // Byte offsets follow the layout order: the 4x4 float pose fills bytes 0-63, the
                // two packed light vectors take 4 bytes each at 64 and 68, then come three floats
                // at 72, 76 and 80 and the int at 84, 88 bytes in all. The layout and these
                // offsets must be changed together.
                ExtraMemoryOps.putMatrix4f(ptr, i.pose);
                ExtraMemoryOps.put2x16(ptr + 64, i.light1);
                ExtraMemoryOps.put2x16(ptr + 68, i.light2);
                MemoryUtil.memPutFloat(ptr + 72, i.len);
                MemoryUtil.memPutFloat(ptr + 76, i.vTop);
                MemoryUtil.memPutFloat(ptr + 80, i.vBottom);
                MemoryUtil.memPutInt(ptr + 84, i.far);
            })
            .build();

    public final Matrix4f pose = new Matrix4f();
    /** Two packed 16-bit values each. */
    public int light1;
    public int light2;
    /**
     * With these defaults a section has length 1 and texture v running from 0 at the top to 1 at
     * the bottom.
     */
    public float len = 1f;
    public float vTop;
    public float vBottom = 1f;
    /** Non-zero selects the far chain variant. */
    public int far;

    /**
     * Instances are created through the type's factory, ChainLinkInstance::new, which passes in
     * the type and the handle.
     */
    public ChainLinkInstance(InstanceType<?> type, InstanceHandle handle) {
        super(type, handle);
    }
}
