// Stand-in for Flywheel's AbstractBlockEntityVisual: the base of block entity visuals.
package dev.engine_room.flywheel.lib.visual;

import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visual.LightUpdatedVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.FrustumIntersection;

// BlockEntityVisual<BlockEntity>: the mod returns visuals of a narrower type where BlockEntityVisual<? super T> is asked for.
public abstract class AbstractBlockEntityVisual<T extends BlockEntity> extends AbstractVisual implements BlockEntityVisual<BlockEntity>, LightUpdatedVisual {
    protected final T blockEntity;
    protected final BlockPos pos;
    protected final BlockPos visualPos;
    protected final BlockState blockState;
    protected SectionCollector lightSections;

    public AbstractBlockEntityVisual(VisualizationContext ctx, T blockEntity, float partialTick) {
        super(ctx, blockEntity.getLevel(), partialTick);
        this.blockEntity = blockEntity;
        this.pos = blockEntity.getBlockPos();
        // Equals pos here. Flywheel's subtracts the render origin, so positions built from
        // visualPos in this stub stay in level coordinates.
        this.visualPos = pos;
        this.blockState = blockEntity.getBlockState();
    }

    @Override
    public void setSectionCollector(SectionCollector sectionCollector) {
        this.lightSections = sectionCollector;
        lightSections.sections(LongSet.of(SectionPos.asLong(pos)));
    }

    public BlockPos getVisualPosition() {
        return visualPos;
    }

    public boolean isVisible(FrustumIntersection frustum) {
        float x = visualPos.getX(), y = visualPos.getY(), z = visualPos.getZ();
        return frustum == null || frustum.testAab(x, y, z, x + 1, y + 1, z + 1);
    }

    // No level light is read here: full brightness.
    protected int computePackedLight() {
        return 0xF000F0;
    }

    protected void relight(BlockPos pos, FlatLit... instances) {
        // The pos argument is ignored here. Flywheel's reads the level light at pos.
        relight(computePackedLight(), instances);
    }

    protected void relight(FlatLit... instances) {
        relight(pos, instances);
    }
}
