package com.example.createtickcontroller.client.statue;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
    private static void set(Object o, String name, Object v) throws Exception {
        java.lang.reflect.Field f = Minecraft.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    @AfterEach
    void reset() throws Exception {
        StatueBakeAlpha.clear();
        set(null, "instance", null);
    }

    @Test
    void sweepDropsAMaskWhoseLocationNowResolvesToAnotherTexture() throws Exception {
        Minecraft mc = new Minecraft();
        TextureManager tm = new TextureManager();
        set(mc, "textureManager", tm);
        set(null, "instance", mc);
        ResourceLocation loc = ResourceLocation.withDefaultNamespace("textures/entity/statue.png");
        // Without a GL context the texture has no id, so the readback fails before any GL call.
        tm.register(loc, new AbstractTexture() {
            @Override
            public int getId() {
                throw new IllegalStateException("no GL context");
            }
        });
        StatueBakeTypes.Info info = new StatueBakeTypes.Info(null, 0);
        info.texture = loc;
        byte[] quad = new byte[4 * DefaultVertexFormat.BLOCK.getVertexSize()];
        Arrays.fill(quad, (byte) -1);
        assertEquals("readback", StatueBakeAlpha.check(info, quad, 4, DefaultVertexFormat.BLOCK));
        tm.register(loc, new AbstractTexture() { });
        assertEquals(Set.of(loc), StatueBakeAlpha.sweep(64));
    }
}
