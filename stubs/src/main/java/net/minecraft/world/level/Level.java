// Stand-in for Minecraft's Level: a world: dimension key, game time, blocks, block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected long gameTime;
    private final List<TickingBlockEntity> blockEntityTickers = new ArrayList<>();
    private final TickRateManager tickRateManager = new TickRateManager();
    private BlockPos sharedSpawnPos = BlockPos.ZERO;
    private final WorldBorder worldBorder = new WorldBorder();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    public long getGameTime() { return gameTime; }

    /**
     * Always null and air here, even where a chunk holds data; Minecraft's Level reads both from
     * the loaded chunk.
     */
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return null; }

    @Override
    public BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }

    @Override
    public LevelLightEngine getLightEngine() { return null; }

    @Override
    public void close() {}

    public boolean isLoaded(BlockPos pos) { return getChunkSource() != null && getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /**
     * Null here, so isLoaded is false and every getChunk call gives null; a Minecraft level always
     * has a chunk source.
     */
    public ChunkSource getChunkSource() { return null; }

    public LevelChunk getChunk(int x, int z) { return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, true); }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return getChunkSource() == null ? null : getChunkSource().getChunk(x, z, status, load);
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public BlockGetter getChunkForCollisions(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, false); }

    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    public void addBlockEntityTicker(TickingBlockEntity ticker) { blockEntityTickers.add(ticker); }

    public TickRateManager tickRateManager() { return tickRateManager; }

    public boolean shouldTickBlocksAt(long chunkPos) { return true; }

    public boolean shouldTickBlocksAt(BlockPos pos) { return shouldTickBlocksAt(ChunkPos.asLong(pos)); }

    /**
     * Always the column's bottom here; Minecraft returns the position just above the top block
     * that matches the heightmap.
     */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getMinBuildHeight(), pos.getZ()); }

    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }

    public float getSkyDarken(float partialTick) { return 0.0F; }

    public Entity getEntity(int id) { return null; }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) { return new ArrayList<>(); }

    /**
     * Adds nothing here, so every entity query comes back empty; Minecraft searches the level's
     * entity sections.
     */
    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter, List<? super T> out, int max) {}

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        getEntities(test, box, filter, out, Integer.MAX_VALUE);
        return out;
    }

    public WorldBorder getWorldBorder() { return worldBorder; }
}
