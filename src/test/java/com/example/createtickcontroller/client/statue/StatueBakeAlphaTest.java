/*
 * Checks that a failed alpha check on a statue quad leaves a mask that a later sweep drops once
 * its texture location resolves to a different texture. The test installs a Minecraft with its own
 * TextureManager through the shared reflection helper. Reset clears StatueBakeAlpha and the static
 * instance after each test.
 */
package com.example.createtickcontroller.client.statue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.createtickcontroller.client.PlayerLayerCullTest;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StatueBakeAlphaTest {
    @AfterEach
    void reset() throws Exception {
        StatueBakeAlpha.clear();
        PlayerLayerCullTest.set(Minecraft.class, null, "instance", null);
    }

    @Test
    void sweepDropsAMaskWhoseLocationNowResolvesToAnotherTexture() throws Exception {
        Minecraft mc = new Minecraft();
        TextureManager tm = new TextureManager();
        PlayerLayerCullTest.set(Minecraft.class, mc, "textureManager", tm);
        PlayerLayerCullTest.set(Minecraft.class, null, "instance", mc);
        ResourceLocation loc = ResourceLocation.withDefaultNamespace("textures/entity/statue.png");
        // Without a GL context the texture has no id, so the readback fails before any GL call.
        tm.register(loc, new AbstractTexture() {
            @Override
            public int getId() {
                throw new IllegalStateException("no GL context");
            }
        });
        // The info only needs its texture location set for this check.
        StatueBakeTypes.Info info = new StatueBakeTypes.Info(null, 0);
        info.texture = loc;
        // Four vertices in the BLOCK vertex format, with every byte set to 0xFF.
        byte[] quad = new byte[4 * DefaultVertexFormat.BLOCK.getVertexSize()];
        Arrays.fill(quad, (byte) -1);
        // The check reports the failure reason as the string "readback".
        assertEquals("readback", StatueBakeAlpha.check(info, quad, 4, DefaultVertexFormat.BLOCK));
        // Registers a new texture object under the same location, so the location now resolves to
        // a different texture than when the mask was made.
        tm.register(loc, new AbstractTexture() { });
        // Sweep returns the locations whose masks it dropped, which here is only the re-registered
        // location.
        assertEquals(Set.of(loc), StatueBakeAlpha.sweep(64));
    }
}
