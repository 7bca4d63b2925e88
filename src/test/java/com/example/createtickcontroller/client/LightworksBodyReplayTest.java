/*
 * Checks LightworksBodyReplay on a moving head lamp: the first headBegin draws normally, the
 * second captures the quads the head draw emits, and the third replays them. The Lamp keeps the
 * replay object through the holder interface. The buffer source records every quad it receives so
 * the test can compare what arrived. The case covered is a draw that keeps writing into a buffer
 * after its pose changes, so the capture must keep quads from both poses.
 */
package com.example.createtickcontroller.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.goldskinmc.lightworks.render.MountFrame;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LightworksBodyReplayTest {
    /**
     * Block entity storing whatever replay object the code under test hands it, and returning it
     * on request.
     */
    static final class Lamp extends BlockEntity implements LightworksBodyReplayHolder {
        Object replay;

        Lamp() {
            super(null, new BlockPos(1, 2, 3), null);
        }

        @Override
        public Object createTickController$lwBodyReplay() {
            return replay;
        }

        @Override
        public void createTickController$setLwBodyReplay(Object r) {
            replay = r;
        }
    }

    /** Buffer source whose consumers list every quad that reaches them. */
    static MultiBufferSource target(List<BakedQuad> drawn) {
        // Only putBulkData records anything; the vertex setters return this and discard their
        // input.
        VertexConsumer vc = new VertexConsumer() {
            public VertexConsumer addVertex(float x, float y, float z) { return this; }
            public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            public VertexConsumer setUv(float u, float v) { return this; }
            public VertexConsumer setUv1(int u, int v) { return this; }
            public VertexConsumer setUv2(int u, int v) { return this; }
            public VertexConsumer setNormal(float x, float y, float z) { return this; }

            @Override
            public void putBulkData(PoseStack.Pose pose, BakedQuad q, float r, float g, float b, float a, int light, int overlay) {
                drawn.add(q);
            }
        };
        // Every render type gets the same consumer, so all quads land in one list in draw order.
        return type -> vc;
    }

    static BakedQuad quad(Direction d) {
        // Zeroed vertex data with tint -1 and the given face; quads are compared by identity, so
        // their contents do not matter.
        return new BakedQuad(new int[32], -1, d, null, false, false);
    }

    /**
     * Read when the test instance is created and written back after each test.
     */
    final boolean replayOn = TickControllerClientConfig.lightworksBodyReplay;
    final boolean debug = TickControllerClientConfig.flywheelGpuDebug;

    @AfterEach
    void reset() throws Exception {
        TickControllerClientConfig.lightworksBodyReplay = replayOn;
        TickControllerClientConfig.flywheelGpuDebug = debug;
        // Clears the Minecraft singleton and the render thread that the test installs.
        PlayerLayerCullTest.set(Minecraft.class, null, "instance", null);
        PlayerLayerCullTest.set(RenderSystem.class, null, "renderThread", null);
    }

    @Test
    void headWhoseTiltedSegmentReusesTheYokeBufferReplaysAllQuads() throws Exception {
        TickControllerClientConfig.lightworksBodyReplay = true;
        TickControllerClientConfig.flywheelGpuDebug = false;
        PlayerLayerCullTest.set(RenderSystem.class, null, "renderThread", Thread.currentThread());
        Minecraft mc = new Minecraft();
        mc.level = new ClientLevel(Level.OVERWORLD) { };
        PlayerLayerCullTest.set(Minecraft.class, null, "instance", mc);
        Lamp lamp = new Lamp();
        lamp.setLevel(mc.level);
        Object type = new Object();
        Direction facing = Direction.NORTH;
        float yaw = 30f, tilt = 15f, bright = -1f;
        BakedQuad yoke = quad(Direction.UP), arm = quad(Direction.EAST), head = quad(Direction.SOUTH);
        PoseStack ps = new PoseStack();
        List<BakedQuad> drawn = new ArrayList<>();
        MultiBufferSource real = target(drawn);

        // Same lamp, pose and parameters on every call; the first returns ORIGINAL and the second
        // CAPTURE.
        assertEquals(LightworksBodyReplay.ORIGINAL,
                LightworksBodyReplay.headBegin(lamp, ps, real, type, facing, yaw, tilt, 0xFFFFFF, bright, 0xF000F0));
        assertEquals(LightworksBodyReplay.CAPTURE,
                LightworksBodyReplay.headBegin(lamp, ps, real, type, facing, yaw, tilt, 0xFFFFFF, bright, 0xF000F0));
        // The head draw as Lightworks does it: the second solid buffer, opened in the yoke pose,
        // also takes the first quad of the tilted pose.
        MultiBufferSource src = LightworksBodyReplay.captureSource(real);
        ps.pushPose();
        MountFrame.enter(ps, facing);
        MountFrame.yaw(ps, yaw);
        ps.pushPose();
        MountFrame.toCorner(ps);
        src.getBuffer(RenderType.cutout()).putBulkData(ps.last(), yoke, 1f, 1f, 1f, 1f, 0xF000F0, 0);
        // This consumer is obtained under the yoke pose and reused after the tilt, so the head
        // quad is written through a buffer opened in another pose.
        VertexConsumer second = src.getBuffer(RenderType.cutout());
        second.putBulkData(ps.last(), arm, 1f, 1f, 1f, 1f, 0xF000F0, 0);
        ps.popPose();
        MountFrame.tilt(ps, tilt);
        MountFrame.toCorner(ps);
        second.putBulkData(ps.last(), head, 1f, 1f, 1f, 1f, 0xF000F0, 0);
        ps.popPose();
        LightworksBodyReplay.captureEnd(ps, true);
        // All three quads, including the one written after the tilt, arrive in their original
        // order.
        assertEquals(List.of(yoke, arm, head), drawn);

        drawn.clear();
        // The third call returns DONE and sends the captured quads straight to the real source
        // without running the head draw.
        assertEquals(LightworksBodyReplay.DONE,
                LightworksBodyReplay.headBegin(lamp, ps, real, type, facing, yaw, tilt, 0xFFFFFF, bright, 0xF000F0));
        assertEquals(List.of(yoke, arm, head), drawn);
    }
}
