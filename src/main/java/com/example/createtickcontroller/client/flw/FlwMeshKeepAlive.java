package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.config.TickControllerClientConfig;

import dev.engine_room.flywheel.api.event.EndClientResourceReloadEvent;
import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.Effect;
import dev.engine_room.flywheel.api.visual.EffectVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Keeps the models kept by {@link ItemMeshCache} and the externally retained
 * models alive by holding one hidden instance per model.
 *
 * <p>Each hidden instance is translated to y = {@value #HIDDEN_Y} and scaled
 * to 0, with light 0. Order-independent models are not kept. */
public final class FlwMeshKeepAlive implements Effect {
    /** Baseline y for the hidden instances. */
    private static final float HIDDEN_Y = -100000f;

    /** Externally retained models. */
    private static final Set<Model> RETAINED = ConcurrentHashMap.newKeySet();
    /** Bumped on every change to {@link #RETAINED}. */
    private static final AtomicInteger RETAINED_VERSION = new AtomicInteger();

    /**
     * The manager and effect currently attached. They are touched only by attach, which runs from
     * the client tick listener.
     */
    private static VisualizationManager addedManager;
    private static FlwMeshKeepAlive addedEffect;

    private final ClientLevel level;

    private FlwMeshKeepAlive(ClientLevel level) {
        this.level = level;
    }

    /** Attaches on every client tick and clears the retained set after a
     * resource reload. */
    public static void register(IEventBus modEventBus) {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> attach());
        modEventBus.addListener(EndClientResourceReloadEvent.class, e -> clearRetained());
    }

    public static boolean enabled() {
        return TickControllerClientConfig.flywheelItems && TickControllerClientConfig.flywheelMeshKeepAlive;
    }

    /** Registers {@code model} for keep-alive (no-op for {@code null},
     * already retained and order-independent models) and returns it. */
    public static Model retain(Model model) {
        // The contains check comes first, so an already retained model skips the mesh scan. The
        // version bumps only on a real add.
        if (model != null && !RETAINED.contains(model) && !usesOrderIndependent(model) && RETAINED.add(model)) {
            RETAINED_VERSION.incrementAndGet();
        }
        return model;
    }

    /** Drops {@code model} from the keep-alive set. */
    public static void release(Model model) {
        // An unknown or null model bumps nothing, so releasing it causes no resync.
        if (model != null && RETAINED.remove(model)) RETAINED_VERSION.incrementAndGet();
    }

    /** Does {@code model} draw through any order-independent material?
     * Models whose meshes cannot be read count as order-independent. */
    public static boolean usesOrderIndependent(Model model) {
        // Any runtime failure while reading meshes counts as order-independent, so such models are
        // never retained.
        try {
            for (Model.ConfiguredMesh m : model.meshes()) {
                if (m.material().transparency() == Transparency.ORDER_INDEPENDENT) return true;
            }
        } catch (RuntimeException ex) {
            return true;
        }
        return false;
    }

    private static void clearRetained() {
        // Skips the bump on an empty set, so a reload with nothing retained forces no resync.
        if (!RETAINED.isEmpty()) {
            RETAINED.clear();
            RETAINED_VERSION.incrementAndGet();
        }
    }

    /** Attaches the single keep-alive effect to the current manager, moving it
     * whenever the manager changes; removal from the old manager is
     * best-effort. */
    private static void attach() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        VisualizationManager vm = null;
        // With no level, or with the feature off, vm stays null and any attached effect is removed
        // below.
        if (level != null && enabled()) {
            try {
                vm = VisualizationManager.get(level);
            } catch (Throwable ignored) {
                vm = null;
            }
        }
        // Same manager, or still none, so there is nothing to move. This runs every tick.
        if (vm == addedManager) return;
        if (addedManager != null && addedEffect != null) {
            try {
                // Failures here are ignored, and tracking is dropped either way.
                addedManager.effects().queueRemove(addedEffect);
            } catch (Throwable ignored) {
            }
        }
        addedManager = null;
        addedEffect = null;
        if (vm != null) {
            // A fresh effect per manager, bound to the level seen this tick.
            FlwMeshKeepAlive effect = new FlwMeshKeepAlive(level);
            vm.effects().queueAdd(effect);
            addedManager = vm;
            addedEffect = effect;
        }
    }

    @Override
    public LevelAccessor level() {
        return level;
    }

    @Override
    public EffectVisual<?> visualize(VisualizationContext ctx, float partialTick) {
        // Each visualization gets its own visual and its own instance map.
        return new KeepAliveVisual(ctx.instancerProvider());
    }

    private static final class KeepAliveVisual implements EffectVisual<FlwMeshKeepAlive>, SimpleDynamicVisual {
        private final InstancerProvider instancers;
        /** Kept models -> their hidden instances, identity-keyed. */
        private final Map<Model, TransformedInstance> live = new IdentityHashMap<>();
        /**
         * Reused across resyncs and emptied after each use.
         */
        private final ArrayList<Model> scratch = new ArrayList<>();
        // Start the version tokens at MIN_VALUE so the first beginFrame syncs.
        private int seenItems = Integer.MIN_VALUE;
        private int seenRetained = Integer.MIN_VALUE;
        /**
         * Set by delete. Afterwards beginFrame returns at once, so no instance is created after
         * deletion.
         */
        private boolean deleted;

        KeepAliveVisual(InstancerProvider instancers) {
            this.instancers = instancers;
        }

        @Override
        public synchronized void beginFrame(DynamicVisual.Context ctx) {
            if (deleted) return;
            int items = ItemMeshCache.keepVersion();
            int retained = RETAINED_VERSION.get();
            // Resyncs only when either source's version changed since the last sync.
            if (items == seenItems && retained == seenRetained) return;
            seenItems = items;
            seenRetained = retained;
            scratch.clear();
            ItemMeshCache.collectKeptModels(scratch);
            // A model in both sources appears twice here. The identity set below keeps it once.
            scratch.addAll(RETAINED);
            // Wanted = all kept models, minus order-independent ones not yet live.
            Set<Model> wanted = Collections.newSetFromMap(new IdentityHashMap<>(scratch.size() * 2));
            for (Model model : scratch) {
                // Models already live skip the order-independent check, so they are not rescanned
                // on every resync.
                if (live.containsKey(model) || !usesOrderIndependent(model)) wanted.add(model);
            }
            scratch.clear();
            // Stale instances are deleted before new ones are created.
            Iterator<Map.Entry<Model, TransformedInstance>> it = live.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Model, TransformedInstance> e = it.next();
                if (!wanted.contains(e.getKey())) {
                    e.getValue().delete();
                    it.remove();
                }
            }
            for (Model model : wanted) {
                if (live.containsKey(model)) continue;
                TransformedInstance instance;
                try {
                    instance = instancers.instancer(InstanceTypes.TRANSFORMED, model).createInstance();
                } catch (RuntimeException ex) {
                    continue;
                }
                // Hidden: moved far below and scaled to zero, unlit.
                instance.setIdentityTransform().translate(0, HIDDEN_Y, 0).scale(0, 0, 0);
                instance.light(0);
                // Marks the instance changed so the hidden transform and zero light take effect.
                instance.setChanged();
                live.put(model, instance);
            }
        }

        @Override
        public void update(float partialTick) {
        }

        @Override
        public synchronized void delete() {
            // Set first, so any later beginFrame does nothing.
            deleted = true;
            for (TransformedInstance instance : live.values()) instance.delete();
            live.clear();
        }
    }
}
