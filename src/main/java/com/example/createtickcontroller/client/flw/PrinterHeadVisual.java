/*
 * Draws three printer head parts of Create Enchantment Industry as Flywheel instances that move up
 * and down with a progress value read from the block entity. register() must run first: it checks
 * the mod version, loads the three partial models and the processingTicks handle through
 * reflection, and installs HeadsVisualizer only if nothing else visualizes the printer. Each
 * frame, beginFrame either hides the parts or turns processingTicks into progress and re-poses the
 * parts when that value changes. The GPU heads flag on the block entity is raised when the parts
 * are shown and cleared on hide and on delete.
 */
package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.logging.LogUtils;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.BlockEntityVisualizer;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.ModelUtil;
import dev.engine_room.flywheel.lib.model.baked.BakedModelBuilder;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.ModList;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.slf4j.Logger;

/**
 * Flywheel visual for the Create Enchantment Industry printer head: the nozzle top (3/32 * progress up), nozzle bottom (6/32 * progress up) and the piston (progress/2 down), where progress is a trapezoid
 * over processingTicks.
 */
public class PrinterHeadVisual extends AbstractBlockEntityVisual<SmartBlockEntity> implements SimpleDynamicVisual {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final ResourceLocation PRINTER = ResourceLocation.fromNamespaceAndPath("create_enchantment_industry", "printer");

    private static final String PARTIALS = "plus.dragons.createenchantmentindustry.client.model.CEIPartialModels";
    private static final String BLOCK_ENTITY = "plus.dragons.createenchantmentindustry.common.fluids.printer.PrinterBlockEntity";
    private static final String CEI = "create_enchantment_industry";

    /**
     * Bakes each partial once with a solid material, whatever render type the model asks for.
     */
    private static final RendererReloadCache<PartialModel, Model> SOLID_PARTIALS = new RendererReloadCache<>(partial -> new BakedModelBuilder(partial.get())
            .materialFunc((renderType, shaded, ao) -> ModelUtil.getMaterial(RenderType.solid(), shaded, ao)).build());

    /**
     * Static fields filled by register(); the visualizer is installed only after all three are
     * non-null, so the constructor can use them.
     */
    private static PartialModel nozzleTop;
    private static PartialModel nozzleBottom;
    private static PartialModel piston;
    /**
     * Adapted to (Object)int so currentProgress can call invokeExact with an Object argument and
     * read an int.
     */
    private static MethodHandle processingTicks;

    private final FlwGpuFiltersHolder holder;
    private final boolean inSubLevel;
    private final TransformedInstance top;
    private final TransformedInstance bottom;
    private final TransformedInstance pistonInstance;

    /**
     * NaN never equals any progress, so the first pose after construction or hide() always runs.
     */
    private float posedProgress = Float.NaN;
    private boolean onGpu;

    public PrinterHeadVisual(VisualizationContext context, SmartBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
        // The cast holds because HeadsVisualizer builds this visual only for block entities that
        // implement FlwGpuFiltersHolder.
        this.holder = (FlwGpuFiltersHolder) blockEntity;
        this.inSubLevel = FlwSable.isInSubLevel(level, pos);
        this.top = instancerProvider().instancer(InstanceTypes.TRANSFORMED, FlwMeshKeepAlive.retain(SOLID_PARTIALS.get(nozzleTop))).createInstance();
        this.bottom = instancerProvider().instancer(InstanceTypes.TRANSFORMED, FlwMeshKeepAlive.retain(SOLID_PARTIALS.get(nozzleBottom))).createInstance();
        this.pistonInstance = instancerProvider().instancer(InstanceTypes.TRANSFORMED, FlwMeshKeepAlive.retain(SOLID_PARTIALS.get(piston))).createInstance();
        // The parts start with zero transforms and the flag starts false until beginFrame first
        // shows them.
        hide();
    }

    /**
     * Active only for CEI 2.4.x; for other versions, an unrecognized layout, or a printer that already has a Flywheel visualizer, the heads stay on the CPU.
     */
    public static boolean register() {
        ArtifactVersion version = ModList.get().getModContainerById(CEI).map(c -> c.getModInfo().getVersion()).orElse(null);
        if (version == null)
            return false;
        // For example, 2.4.3 passes, while 2.5.0 and 3.4.0 return false.
        if (version.getMajorVersion() != 2 || version.getMinorVersion() != 4) {
            LOGGER.info("[CTC] Create Enchantment Industry {} is not 2.4.x - printer heads stay on the CPU", version);
            return false;
        }

        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(PRINTER);
        if (type == null)
            return false;
        try {
            Class<?> partials = Class.forName(PARTIALS);
            nozzleTop = (PartialModel) partials.getField("PRINTER_NOZZLE_TOP").get(null);
            nozzleBottom = (PartialModel) partials.getField("PRINTER_NOZZLE_BOTTOM").get(null);
            piston = (PartialModel) partials.getField("PRINTER_PISTON").get(null);
            Class<?> be = Class.forName(BLOCK_ENTITY);
            processingTicks = MethodHandles.publicLookup().unreflectGetter(be.getField("processingTicks")).asType(MethodType.methodType(int.class, Object.class));
            // This check runs after the handle is bound, so a null field still leaves the
            // visualizer uninstalled.
            if (nozzleTop == null || nozzleBottom == null || piston == null)
                return false;
        } catch (Throwable t) {
            LOGGER.warn("[CTC] Create Enchantment Industry printer layout not recognized - printer heads stay on the CPU", t);
            return false;
        }

        // The visualizer is installed only when no other visualizer is registered for the type.
        if (VisualizerRegistry.getVisualizer(type) != null) {
            LOGGER.warn("[CTC] The CEI printer already has a Flywheel visualizer - GPU printer heads disabled");
            return false;
        }
        install(type);
        return true;
    }

    private static <T extends net.minecraft.world.level.block.entity.BlockEntity> void install(BlockEntityType<T> type) {
        FilterAttachingVisualizer.installWith(type, new HeadsVisualizer());
    }

    /**
     * The animation as f(ticks): 0 before tick 0, 0->1 over ticks 0-5, 1 until tick 45, 1->0 until tick 50, then 0; evaluated at processingTicks - partialTick.
     */
    static float progress(float ticks) {
        // Worked values: at 2.5 ticks progress is 0.5, from 5 to 45 it is 1, at 47.5 it is
        // (50-47.5)/5 = 0.5, and from 50 on it is 0.
        if (ticks < 0)
            return 0;
        if (ticks < 5)
            return Mth.lerp(ticks / 5, 0, 1);
        if (ticks < 45)
            return 1;
        if (ticks < 50)
            return Mth.lerp((50 - ticks) / 5, 0, 1);
        return 0;
    }

    private float currentProgress(float partialTick) {
        int ticks;
        try {
            ticks = (int) processingTicks.invokeExact((Object) blockEntity);
        } catch (Throwable t) {
            // Any read failure uses -1, and -1 minus partialTick is negative, which gives progress
            // 0.
            ticks = -1;
        }
        return progress(ticks - partialTick);
    }

    @Override
    public void beginFrame(DynamicVisual.Context ctx) {
        // Turning off either setting hides the parts only if they are shown, so hide() does not
        // run again on every frame.
        if (!TickControllerClientConfig.flywheelItems || !TickControllerClientConfig.flywheelPrinterHeads) {
            if (onGpu)
                hide();
            return;
        }
        // When the skip hook is not ready for this position, camera and sub-level state, the parts
        // are hidden in the same way as when the settings are off.
        if (!FlwCpuSkipHook.PRINTER_HEADS.ready(pos, ctx.camera().getPosition(), inSubLevel)) {
            if (onGpu)
                hide();
            return;
        }
        float progress = currentProgress(ctx.partialTick());
        // Transforms are rewritten only on the first frame shown or when progress changed; an
        // exact float compare is enough here because an equal value gives an equal pose.
        if (!onGpu || progress != posedProgress)
            pose(progress);
        if (!onGpu) {
            // The flag is set only when the parts go from hidden to shown.
            onGpu = true;
            holder.createTickController$setGpuHeads(true);
        }
    }

    private void pose(float progress) {
        posedProgress = progress;
        // At progress 1, the top rises 3/32 = 0.09375, the bottom rises 6/32 = 0.1875 and the
        // piston drops 0.5.
        float step = 3 * progress / 32;
        top.setIdentityTransform().translate(getVisualPosition()).translate(0, step, 0).setChanged();
        bottom.setIdentityTransform().translate(getVisualPosition()).translate(0, progress * 2 * 3 / 32, 0).setChanged();
        pistonInstance.setIdentityTransform().translate(getVisualPosition()).translate(0, -(progress / 2), 0).setChanged();
    }

    private void hide() {
        onGpu = false;
        holder.createTickController$setGpuHeads(false);
        // A zero transform collapses each instance so it draws nothing, and posedProgress is reset
        // so the next show re-poses the parts.
        top.setZeroTransform().setChanged();
        bottom.setZeroTransform().setChanged();
        pistonInstance.setZeroTransform().setChanged();
        posedProgress = Float.NaN;
    }

    @Override
    public void updateLight(float partialTick) {
        relight(top, bottom, pistonInstance);
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        consumer.accept(top);
        consumer.accept(bottom);
        consumer.accept(pistonInstance);
    }

    @Override
    protected void _delete() {
        // Deleted with the visual: a stale flag must not keep hiding the renderer's heads.
        holder.createTickController$setGpuHeads(false);
        top.delete();
        bottom.delete();
        pistonInstance.delete();
    }

    private static final class HeadsVisualizer implements BlockEntityVisualizer<net.minecraft.world.level.block.entity.BlockEntity> {
        @Override
        public BlockEntityVisual<? super net.minecraft.world.level.block.entity.BlockEntity> createVisual(VisualizationContext ctx, net.minecraft.world.level.block.entity.BlockEntity be,
                float partialTick) {
            // A real visual is made only for a non-virtual SmartBlockEntity that implements
            // FlwGpuFiltersHolder and sits in the client's current level; any other block entity
            // gets a NoopVisual.
            if (be instanceof SmartBlockEntity sbe && be instanceof FlwGpuFiltersHolder && !sbe.isVirtual() && be.getLevel() != null
                    && be.getLevel() == Minecraft.getInstance().level)
                return castVisual(new PrinterHeadVisual(ctx, sbe, partialTick));
            return new FilterAttachingVisualizer.NoopVisual();
        }

        @Override
        public boolean skipVanillaRender(net.minecraft.world.level.block.entity.BlockEntity be) {
            // The vanilla renderer is never skipped here; the flag on the holder decides whether
            // that renderer hides its heads.
            return false;
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        private static BlockEntityVisual<? super net.minecraft.world.level.block.entity.BlockEntity> castVisual(BlockEntityVisual<?> visual) {
            // Unchecked raw cast so the visual fits the wildcard return type of createVisual.
            return (BlockEntityVisual) visual;
        }
    }
}
