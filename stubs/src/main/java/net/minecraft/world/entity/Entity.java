// Stand-in for Minecraft's Entity: an entity with position, level and id.
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity implements EntityAccess {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final EntityType<?> type;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private boolean removed;
    public int tickCount;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float xRotO;
    public float yRotO;
    private float yRot;
    private float xRot;
    private int remainingFireTicks;
    private boolean invisible;
    private boolean addedToLevel;
    private Vec3 deltaMovement = Vec3.ZERO;
    public float fallDistance;
    protected final SynchedEntityData entityData = new SynchedEntityData();
    protected boolean firstTick = true;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public Vec3 position() { return position; }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    public void setPos(Vec3 v) { position = v; }

    public BlockPos blockPosition() { return BlockPos.containing(position); }

    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }

    /**
     * Always a 0.6 by 1.8 box at the feet; Minecraft keeps a box sized by the entity's dimensions.
     */
    public AABB getBoundingBox() { return new AABB(position.x - 0.3, position.y, position.z - 0.3, position.x + 0.3, position.y + 1.8, position.z + 0.3); }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }

    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }

    public boolean isRemoved() { return removed; }

    public boolean isAlive() { return !removed; }

    public void discard() { remove(RemovalReason.DISCARDED); }

    /**
     * Riding is not modelled: no vehicle and no passengers, so isVehicle is always false.
     */
    public boolean isPassenger() { return false; }

    public Entity getVehicle() { return null; }

    public List<Entity> getPassengers() { return List.of(); }

    /**
     * Does nothing here; Minecraft's tick runs baseTick for fire, portals and fluids.
     */
    public void tick() {}

    public float getYRot() { return yRot; }

    public void setYRot(float v) { yRot = v; }

    public float getXRot() { return xRot; }

    public void setXRot(float v) { xRot = v; }

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void setRemainingFireTicks(int t) { remainingFireTicks = t; }

    public void extinguishFire() { remainingFireTicks = 0; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean v) { invisible = v; }

    public int getBlockX() { return blockPosition().getX(); }

    public int getBlockY() { return blockPosition().getY(); }

    public int getBlockZ() { return blockPosition().getZ(); }

    public boolean isAddedToLevel() { return addedToLevel; }

    public void setAddedToLevel(boolean v) { addedToLevel = v; }

    /**
     * Only flags removal; Minecraft also notifies the level's entity callbacks.
     */
    public void remove(RemovalReason reason) { removed = true; }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }

    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    /**
     * Fixed player eye height for every entity; Minecraft takes it from the entity's dimensions.
     */
    public float getEyeHeight() { return 1.62F; }

    public double getEyeY() { return getY() + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick + getEyeHeight(), zo + (getZ() - zo) * partialTick);
    }

    public Component getName() {
        ResourceLocation id = type == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Uses the type id's path as literal text; Minecraft uses the type's translated name.
        return Component.literal(id == null ? getClass().getSimpleName() : id.getPath());
    }

    public Component getDisplayName() { return getName(); }

    public SynchedEntityData getEntityData() { return entityData; }

    public boolean isVehicle() { return !getPassengers().isEmpty(); }

    public boolean isOnFire() { return remainingFireTicks > 0; }
}
