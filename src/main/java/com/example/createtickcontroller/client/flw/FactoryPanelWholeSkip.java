package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;
import com.simibubi.create.content.redstone.link.LinkBehaviour;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * The whole-panel skip: decides whether a factory panel has nothing left for the
 * CPU renderer to draw, and provides a probe that reports when it drew anyway.
 */
public final class FactoryPanelWholeSkip {

    private FactoryPanelWholeSkip() {}

    /**
     * True when every part of the panel is on the GPU: the panel area is claimed, there is
     * no link behaviour, and the bulbs and paths of every active behaviour are either on the
     * GPU or have nothing to show.
     */
    public static boolean nothingOnCpu(FactoryPanelBlockEntity be) {
        // Any missing precondition keeps the CPU renderer drawing.
        if (be == null || !TickControllerClientConfig.flywheelItems || !TickControllerClientConfig.flywheelItemsFilters) return false;
        if (!(be instanceof FlwGpuFiltersHolder filters)) return false;
        // Panel area: claimed state, else the GPU filter flag.
        if (filters.createTickController$filterVisualState() != 4 && !filters.createTickController$gpuFilters()) return false;
        // A link behaviour is drawn by the CPU.
        if (be.getBehaviour(LinkBehaviour.TYPE) != null) return false;
        // The && binds first: bulbs count only when the parts visual is enabled and either holder
        // reports them on the GPU.
        boolean bulbs = GpuPartsVisual.enabled() && (be instanceof GpuPartsHolder p && p.createTickController$gpuParts()
                || be instanceof GpuPathHolder pb && pb.createTickController$gpuBulbs());
        boolean paths = GpuFactoryPathVisual.enabled() && be instanceof GpuPathHolder pp && pp.createTickController$gpuPaths();
        // With bulbs and paths both on the GPU, the behaviours need not be inspected.
        if (bulbs && paths) return true;
        // Otherwise every active behaviour must have nothing to draw on the part that stays on the CPU.
        for (FactoryPanelBehaviour b : be.panels.values()) {
            if (!b.isActive()) continue;
            if (!bulbs && b.getAmount() > 0) return false;
            if (!paths && (!b.targetedBy.isEmpty() || !b.targetedByLinks.isEmpty())) return false;
        }
        return true;
    }

    /**
     * Captures the CPU shading for the panel once any active behaviour shows an amount or is
     * targeted by a path or link.
     */
    public static void captureShading(FactoryPanelBlockEntity be) {
        for (FactoryPanelBehaviour b : be.panels.values()) {
            if (!b.isActive()) continue;
            // Captures at most once per call, on the first active behaviour with something to
            // draw.
            if (b.getAmount() > 0 || !b.targetedBy.isEmpty() || !b.targetedByLinks.isEmpty()) {
                GpuCpuShading.capture(be);
                return;
            }
        }
    }

    /**
     * A {@link MultiBufferSource} wrapper that records up to four buffer requests made while
     * every part was reported on the GPU, and hands them to the self-check in {@link #report()}.
     */
    public static final class Probe implements MultiBufferSource {
        public final FactoryPanelBlockEntity be;
        private final MultiBufferSource delegate;
        private final List<String> drawn = new ArrayList<>();

        public Probe(FactoryPanelBlockEntity be, MultiBufferSource delegate) {
            this.be = be;
            this.delegate = delegate;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Only the first four requests are recorded, keeping the report bounded; the request
            // still goes through so drawing is unchanged.
            if (this.drawn.size() < 4) this.drawn.add("drew " + renderType + " although every part was reported on the GPU");
            return this.delegate.getBuffer(renderType);
        }

        public void report() {
            // Reports the list even when it is empty.
            GpuSelfCheck.PANEL_SKIP.report(this.be.getBlockPos(), this.drawn);
        }
    }
}
