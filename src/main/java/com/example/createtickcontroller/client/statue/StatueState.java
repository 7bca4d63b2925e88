package com.example.createtickcontroller.client.statue;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.resources.ResourceLocation;

/** Everything kept against one statue. The mixin only ever sees Objects. */
final class StatueState {
    Object skinKey;
    /** The manager the lookup behind {@code skin} came from. */
    SkinManager skinManager;
    Optional<PlayerSkin> skin;
    long skinCheckedNanos;

    Object rtModel;
    ResourceLocation rtTexture;
    RenderType rtType;
    int rtHits;

    /**
     * Only the first keyInts entries of key and the first refCount entries of refs are in use.
     */
    int[] key = new int[0];
    int keyInts;
    Object[] refs = new Object[0];
    int refCount;
    boolean keyValid;
    int[] snap;
    int snapVertices, snapBytes;
    VertexFormat snapFormat;

    long nextCheckNanos;
    long blockedUntilNanos;

    Object bake, replay;
    int[] lightsBake, lightsReplay;

    /** Returns the state stored on the statue, creating it on first use. */
    static StatueState of(Object statue) {
        if (statue instanceof StrawStatueHolder holder) {
            Object state = holder.createTickController$statueState();
            if (state instanceof StatueState s) return s;
            StatueState s = new StatueState();
            holder.createTickController$setStatueState(s);
            return s;
        }
        DecoStateHolder deco = (DecoStateHolder) statue;
        if (deco.createTickController$decoState() instanceof StatueState s) return s;
        StatueState s = new StatueState();
        deco.createTickController$setDecoState(s);
        return s;
    }
}
