/*
 * Runs a tint object through one full frame of overlay hooks and then two cache-mode frames,
 * checking that the overlay cache stays on when the tint has two faces. The tint is a dynamic
 * proxy that answers each duck accessor by method name with fixed data. Because the overlay state
 * and the client config are static, reset leaves the world and restores culling after each test.
 */
package com.example.createtickcontroller.client;

import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.lang.reflect.Proxy;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LightworksOverlaysTest {
    @AfterEach
    void reset() {
        LightworksOverlays.leaveWorld();
        // The test switches culling off, so it is put back to true here for the tests that follow.
        TickControllerClientConfig.lightworksOverlayCulling = true;
    }

    @Test
    void tintWithTwoFacesKeepsTheCacheOn() {
        System.setProperty("createtickcontroller.lightworks.tint", "");
        TickControllerClientConfig.lightworksOverlayCache = true;
        TickControllerClientConfig.lightworksOverlayCulling = false;
        Vec3 cam = new Vec3(0.5, 70.0, 0.5);
        // Two faces of four corners (x, y, z) each.
        byte[] sides = {(byte) Direction.UP.ordinal(), (byte) Direction.EAST.ordinal()};
        // Corners hold 24 floats: 2 faces times 4 corners times 3 coordinates. The face sides give
        // one direction byte per face. Any accessor not listed answers null.
        Object tint = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {LightworksTintDuck.class},
                (p, m, a) -> switch (m.getName()) {
                    case "ctc$lwFaces" -> 2;
                    case "ctc$lwCorners" -> new float[24];
                    case "ctc$lwFaceSides" -> sides;
                    case "ctc$lwFrameCamera" -> cam;
                    case "ctc$lwFramePose" -> new Matrix4f();
                    case "ctc$lwVersion" -> 1L;
                    case "ctc$lwOnVehicle", "ctc$lwBrightens" -> false;
                    case "ctc$lwFrameShown" -> true;
                    case "ctc$lwOriginX", "ctc$lwOriginY", "ctc$lwOriginZ" -> 0.0;
                    case "ctc$lwStrength", "ctc$lwSkyExposure", "ctc$lwRed", "ctc$lwGreen", "ctc$lwBlue" -> 1f;
                    default -> null;
                });
        // A wrapped operation that does nothing and returns null, passed wherever a hook needs
        // one.
        Operation<Void> none = args -> null;
        // A first frame drawn through fires every hook once.
        LightworksOverlays.frameStart(1f, cam, List.of());
        LightworksOverlays.pose(new Matrix4f());
        LightworksOverlays.prepare(tint, cam, 0f, args -> true);
        LightworksOverlays.afterRelight(0f, none, List.of());
        // Walks every pass from PASS_TINT to PASS_DIRECT inclusive, so each draw hook runs once.
        for (int pass = LightworksOverlays.PASS_TINT; pass <= LightworksOverlays.PASS_DIRECT; pass++) {
            LightworksOverlays.drawNow(null, c -> { }, pass, none);
        }
        // The next frame is in cache mode and computes the tint's face mask.
        LightworksOverlays.frameStart(1f, cam, List.of(tint));
        LightworksOverlays.afterRelight(0f, none, List.of(tint));
        LightworksOverlays.frameStart(1f, cam, List.of(tint));
        Matrix4f pose = new Matrix4f();
        // The assertion treats getting back the same matrix from pose as a sign that the cache was
        // turned off.
        assertNotSame(pose, LightworksOverlays.pose(pose), "the overlay cache was disabled");
    }
}
