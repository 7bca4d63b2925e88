package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.IrisShadowCompat;
import com.example.createtickcontroller.client.irisbatch.MapDigraphDuck;
import com.example.createtickcontroller.client.irisbatch.IrisBatchOptInSwitches;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Frame-spanning cache of the translucency render order returned by
 * GraphTranslucencyRenderOrderManager.getRenderOrder.
 *
 * <p>The DAG is snapshotted in HEAD, before the sort runs, and the sort's result is stored at RETURN. On a later
 * call the pre-sort DAG is compared against that snapshot (vertex/edge identities and edge weights); on a match a
 * fresh copy of the cached order is returned and the sort is skipped. Any unknown map shape or mismatch falls back to
 * the real sort.</p>
 *
 * <p>Gated by {@link IrisBatchOptInSwitches#renderOrderCache} and {@link IrisBatchOptInSwitches#renderOrderReady()}; bypassed while
 * {@link IrisShadowCompat#isShaderPackInUse()} is true. Whenever the cache is not used, the cached order is dropped so
 * the next use performs the real sort.</p>
 */
@Pseudo
@Mixin(targets = "net.irisshaders.batchedentityrendering.impl.ordering.GraphTranslucencyRenderOrderManager", remap = false)
public abstract class IrisBatchRenderOrderCacheMixin {

    @Shadow @Final private EnumMap<?, ?> types; // TransparencyType -> DAG

    @Unique private Object[] createTickController$refs = new Object[256];
    @Unique private int[] createTickController$ints = new int[256];
    @Unique private int createTickController$nRefs, createTickController$nInts;
    @Unique private List<Object> createTickController$order;  // the cached result (defensive copies in/out)
    @Unique private boolean createTickController$store;

    @Inject(method = "getRenderOrder", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$cachedOrder(CallbackInfoReturnable<List> cir) {
        createTickController$store = false;
        if (!IrisBatchOptInSwitches.renderOrderCache || !IrisBatchOptInSwitches.renderOrderReady()) {
            createTickController$order = null;  // drop the cached order while the switch is off
            return;
        }
        if (IrisShadowCompat.isShaderPackInUse()) {
            createTickController$order = null;
            return;
        }
        List<Object> c = createTickController$order;
        if (c != null && createTickController$matches()) {
            IrisBatchOptInSwitches.orderHits++;
            // Skip the sort and return a copy of the cached order.
            cir.setReturnValue(new ArrayList<>(c));
            return;
        }
        IrisBatchOptInSwitches.orderMisses++;
        createTickController$order = null;                    // never replay a stale match
        createTickController$store = createTickController$snapshot();
    }

    @Inject(method = "getRenderOrder", at = @At("RETURN"), require = 0)
    private void createTickController$storeOrder(CallbackInfoReturnable<List> cir) {
        if (!createTickController$store) return;
        createTickController$store = false;
        List<?> r = cir.getReturnValue();
        if (r != null) createTickController$order = new ArrayList<>(r);
    }

    /**
     * @return true if this edge map is of a type the snapshot knows how to traverse.
     */
    @Unique
    private static boolean createTickController$knownEdgeMap(Object m) {
        Class<?> c = m.getClass();
        return c == Object2IntLinkedOpenHashMap.class || c == Object2IntMaps.EmptyMap.class;
    }

    @Unique
    private boolean createTickController$snapshot() {
        /*
         * Walk the same order the sort does (types EnumMap, vertexMap LinkedHashMap, edge map) and capture the DAG-map
         * identities + edge CONTENT. A shape we don't recognize fails the snapshot, so nothing is cached this call.
         */
        createTickController$nRefs = 0; createTickController$nInts = 0;
        EnumMap<?, ?> t = this.types;
        if (t == null) return false;
        createTickController$putInt(t.size());
        for (Object d : t.values()) {
            if (!(d instanceof MapDigraphDuck md)) return false;
            Map<Object, Object> vm = md.createTickController$vertexMap();
            if (vm == null || vm.getClass() != LinkedHashMap.class) return false;
            createTickController$putInt(vm.size());
            for (Map.Entry<Object, Object> e : vm.entrySet()) {
                Object edges = e.getValue();
                if (edges == null || !createTickController$knownEdgeMap(edges)) return false;
                Object2IntMap<?> em = (Object2IntMap<?>) edges;
                createTickController$putRef(e.getKey());
                createTickController$putInt(em.size());
                for (Object2IntMap.Entry<?> te : Object2IntMaps.fastIterable(em))
                    { createTickController$putRef(te.getKey()); createTickController$putInt(te.getIntValue()); }
            }
        }
        return true;
    }

    /**
     * Walks the DAG in snapshot order and bails the instant a value differs.
     * @return true if the current DAG exactly matches the recorded snapshot.
     */
    @Unique
    private boolean createTickController$matches() {
        Object[] refs = createTickController$refs; int[] ints = createTickController$ints;
        int nr = createTickController$nRefs, ni = createTickController$nInts, r = 0, i = 0;
        EnumMap<?, ?> t = this.types;
        if (t == null || i >= ni || ints[i++] != t.size()) return false;
        for (Object d : t.values()) {
            if (!(d instanceof MapDigraphDuck md)) return false;
            Map<Object, Object> vm = md.createTickController$vertexMap();
            if (vm == null || vm.getClass() != LinkedHashMap.class || i >= ni || ints[i++] != vm.size()) return false;
            for (Map.Entry<Object, Object> e : vm.entrySet()) {
                Object edges = e.getValue();
                if (edges == null || !createTickController$knownEdgeMap(edges)) return false;
                Object2IntMap<?> em = (Object2IntMap<?>) edges;
                if (r >= nr || refs[r++] != e.getKey() || i >= ni || ints[i++] != em.size()) return false;
                for (Object2IntMap.Entry<?> te : Object2IntMaps.fastIterable(em))
                    if (r >= nr || refs[r++] != te.getKey() || i >= ni || ints[i++] != te.getIntValue()) return false;
            }
        }
        return r == nr && i == ni;
    }

    @Unique
    private void createTickController$putRef(Object o) {
        if (createTickController$nRefs == createTickController$refs.length) createTickController$refs = Arrays.copyOf(createTickController$refs, createTickController$refs.length * 2);
        createTickController$refs[createTickController$nRefs++] = o;
    }
    @Unique
    private void createTickController$putInt(int v) {
        if (createTickController$nInts == createTickController$ints.length) createTickController$ints = Arrays.copyOf(createTickController$ints, createTickController$ints.length * 2);
        createTickController$ints[createTickController$nInts++] = v;
    }
}
