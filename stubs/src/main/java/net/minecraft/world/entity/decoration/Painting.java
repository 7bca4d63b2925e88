// Stand-in for Minecraft's Painting: a painting entity.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Painting extends Entity {
    private Holder<PaintingVariant> variant;
    private Direction direction = Direction.SOUTH;

    public Painting(EntityType<? extends Painting> type, Level level) { super(type, level); }

    public Holder<PaintingVariant> getVariant() { return variant; }

    public void setVariant(Holder<PaintingVariant> v) { variant = v; }

    /**
     * Stays SOUTH here, as nothing sets it; Minecraft uses the hanging direction.
     */
    public Direction getDirection() { return direction; }
}
