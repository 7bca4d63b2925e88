/*
 * Each tick, while contraption render fixes are enabled and the saw-skip flag is set, this keeps
 * one instanced saw blade whose mesh matches the saw's orientation and motion state. The first
 * such tick creates and poses the blade and claims the movement context in ContraptionRenderFixes.
 * A later change of wanted partial moves the same instance into the other mesh's instancer instead
 * of recreating it. When either flag is off, and on delete, the blade is deleted and the claim
 * released. Blade meshes are baked once per partial into a reload cache and passed through
 * FlwMeshKeepAlive.retain.
 */
package com.example.createtickcontroller.client;

import com.example.createtickcontroller.client.flw.FlwMeshKeepAlive;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.kinetics.saw.SawActorVisual;
import com.simibubi.create.content.kinetics.saw.SawBlock;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.ModelUtil;
import dev.engine_room.flywheel.lib.model.baked.BakedModelBuilder;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;

import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.math.VecHelper;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Saw actor visual that, once {@link ContraptionRenderFixes#sawSkipLive()} is set, owns an
 * instanced blade and claims the context's blade in {@link ContraptionRenderFixes}.
 */
public class ContraptionSawActorVisual extends SawActorVisual {

    /**
     * Blade meshes, one per partial, baked with the cutout-mipped material.
     */
    private static final RendererReloadCache<PartialModel, Model> BLADE_MODELS =
            new RendererReloadCache<>(p -> new BakedModelBuilder(p.get())
                    .materialFunc((rt, shaded, ao) -> ModelUtil.getMaterial(RenderType.cutoutMipped(), shaded, ao))
                    .build());

    /**
     * A null blade means there is no instance and no claim; tick and removeBlade change blade and
     * the claim together.
     */
    private TransformedInstance blade;
    /**
     * The partial behind the blade's current instancer, compared by identity to detect a switch
     * between the active and inactive meshes.
     */
    private PartialModel bladePartial;

    public ContraptionSawActorVisual(VisualizationContext visualizationContext, VirtualRenderWorld simulationWorld,
            MovementContext movementContext) {
        super(visualizationContext, simulationWorld, movementContext);
    }

    @Override
    public void tick() {
        super.tick();
        // Both flags are re-read every tick, so turning the config off removes an existing blade
        // on the next tick.
        if (ContraptionRenderFixes.enabled() && ContraptionRenderFixes.sawSkipLive()) {
            PartialModel wanted = pick();
            if (blade == null) {
                blade = instancerProvider.instancer(InstanceTypes.TRANSFORMED,
                        FlwMeshKeepAlive.retain(BLADE_MODELS.get(wanted))).createInstance();
                bladePartial = wanted;
                // Posing happens only at creation; a later partial switch keeps the transform and
                // light set here.
                pose();
                // The claim is made only after an instance exists, so a claimed context always has
                // a blade of ours.
                ContraptionRenderFixes.claimSawBlade(context);
            } else if (wanted != bladePartial) {
                // Move the existing instance into the new model's instancer.
                instancerProvider.instancer(InstanceTypes.TRANSFORMED, FlwMeshKeepAlive.retain(BLADE_MODELS.get(wanted)))
                        .stealInstance(blade);
                bladePartial = wanted;
                blade.setChanged();
            }
        } else {
            // Feature off or no saw contraption seen ⇒ drop our blade.
            removeBlade();
        }
    }

    private void pose() {
        BlockState state = context.state;
        Direction facing = state.getValue(SawBlock.FACING);
        blade.setIdentityTransform()
                .translate(context.localPos)
                .center()
                .rotateYDegrees(AngleHelper.horizontalAngle(facing))
                .rotateXDegrees(AngleHelper.verticalAngle(facing));
        if (!SawBlock.isHorizontal(state)) {
            // Vertical saws get an extra 90 degree roll when AXIS_ALONG_FIRST_COORDINATE is true,
            // and none otherwise.
            blade.rotateZDegrees(state.getValue(SawBlock.AXIS_ALONG_FIRST_COORDINATE) ? 90.0f : 0.0f);
        }
        blade.uncenter();
        // Block light is sampled once here, with sky light 0, and is not refreshed on later ticks.
        blade.light(localBlockLight(), 0);
        blade.setChanged();
    }

    /** Chooses the active or inactive blade partial from the saw's facing and motion state;
     *  falls back to inactive if that state can't be read. */
    private PartialModel pick() {
        BlockState state = context.state;
        boolean animate = false;
        // Any failure while reading rotation, motion or animation speed leaves animate false,
        // which selects the inactive partial.
        try {
            Direction facing = state.getValue(SawBlock.FACING);
            Vec3 facingVec = context.rotation.apply(Vec3.atLowerCornerOf(facing.getNormal()));
            Direction closestToFacing = Direction.getNearest(facingVec.x, facingVec.y, facingVec.z);
            boolean horizontal = closestToFacing.getAxis().isHorizontal();
            boolean backwards = VecHelper.isVecPointingTowards(context.relativeMotion, facing.getOpposite());
            boolean moving = context.getAnimationSpeed() != 0;
            boolean stalled = context.contraption != null && context.contraption.stalled;
            // Because && binds tighter than ||, a stalled saw animates only if its rotated facing
            // is horizontal, while a saw that is not stalled animates when it moves and is not
            // pointing backwards. For example, an unstalled saw moving backwards, or one with
            // animation speed 0, gets the inactive blade.
            animate = stalled && horizontal || !stalled && !backwards && moving;
        } catch (Throwable ignored) {}
        // The horizontal/vertical choice uses the unrotated block state, whereas animate used the
        // rotated facing.
        if (SawBlock.isHorizontal(state)) {
            return animate ? AllPartialModels.SAW_BLADE_HORIZONTAL_ACTIVE
                    : AllPartialModels.SAW_BLADE_HORIZONTAL_INACTIVE;
        }
        return animate ? AllPartialModels.SAW_BLADE_VERTICAL_ACTIVE : AllPartialModels.SAW_BLADE_VERTICAL_INACTIVE;
    }

    private void removeBlade() {
        if (blade == null) return;
        // The claim is released before the instance is deleted, so isSawBladeClaimed stops
        // reporting ownership together with the blade going away.
        ContraptionRenderFixes.unclaimSawBlade(context);
        blade.delete();
        blade = null;
        bladePartial = null;
    }

    @Override
    protected void _delete() {
        super._delete();
        // Deleting the visual releases the claim even when no tick ever saw the flags turn off.
        removeBlade();
    }
}
