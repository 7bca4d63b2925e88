/*
 * Gates the server tick of Create kinetic block entities through TickControllerManager. At the
 * head of tick, the hook first decides whether the instance is one of the listed subclasses, which
 * it leaves alone. When TickControllerConfig.beTickGateFastPath is set, that answer is cached in a
 * byte field. Every other instance is registered with the manager on its first tick. The hook then
 * lets the tick run if the manager's fast path is on, if there is no level, or on the client.
 * Otherwise it cancels the tick when shouldTick refuses the entity at its position.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.simibubi.create.content.contraptions.bearing.ClockworkBearingBlockEntity;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import com.simibubi.create.content.contraptions.bearing.WindmillBearingBlockEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorPulleyBlockEntity;
import com.simibubi.create.content.contraptions.gantry.GantryCarriageBlockEntity;
import com.simibubi.create.content.contraptions.piston.LinearActuatorBlockEntity;
import com.simibubi.create.content.contraptions.pulley.PulleyBlockEntity;
import com.simibubi.create.content.equipment.armor.BacktankBlockEntity;
import com.simibubi.create.content.fluids.hosePulley.HosePulleyBlockEntity;
import com.simibubi.create.content.fluids.pipes.valve.FluidValveBlockEntity;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;
import com.simibubi.create.content.fluids.spout.SpoutBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainDrive.ChainGearshiftBlockEntity;
import com.simibubi.create.content.kinetics.clock.CuckooClockBlockEntity;
import com.simibubi.create.content.kinetics.crafter.MechanicalCrafterBlockEntity;
import com.simibubi.create.content.kinetics.crank.HandCrankBlockEntity;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlockEntity;
import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;
import com.simibubi.create.content.kinetics.fan.EncasedFanBlockEntity;
import com.simibubi.create.content.kinetics.fan.NozzleBlockEntity;
import com.simibubi.create.content.kinetics.flywheel.FlywheelBlockEntity;
import com.simibubi.create.content.kinetics.gauge.GaugeBlockEntity;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;
import com.simibubi.create.content.kinetics.millstone.MillstoneBlockEntity;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.kinetics.steamEngine.PoweredShaftBlockEntity;
import com.simibubi.create.content.kinetics.steamEngine.SteamEngineBlockEntity;
import com.simibubi.create.content.kinetics.transmission.sequencer.SequencedGearshiftBlockEntity;
import com.simibubi.create.content.logistics.depot.EjectorBlockEntity;
import com.simibubi.create.content.processing.basin.BasinOperatingBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into Create's {@link KineticBlockEntity}, the base class for
 * Create's rotation block entities.
 *
 * <p>Injects at the head of {@code tick()}: tracks the block entity with the
 * {@link TickControllerManager} and cancels the tick on the server when the
 * manager decides it should not run. Subclasses listed in
 * {@code kineticGatedElsewhere} are left alone here.</p>
 */
@Mixin(KineticBlockEntity.class)
public abstract class KineticBlockEntityMixin extends BlockEntity {

    /**
     * Mixin never calls this constructor. It exists only so the class can extend BlockEntity and
     * compile, which is why it passes null arguments.
     */
    private KineticBlockEntityMixin() {
        super(null, null, null);
    }

    /**
     * Per-instance flag that makes trackEntity run once per block entity. Nothing in this class
     * clears it.
     */
    @Unique private boolean createTickController$tracked = false;

    /**
     * Cached result of the gating classification.
     * 0 = not classified yet, 1 = gated here, 2 = gated elsewhere.
     */
    @Unique private byte createTickController$kineticGateRole;

    /** True when this block entity's tick is not gated by this mixin. */
    @Unique
    private boolean createTickController$kineticGatedElsewhere() {
        if ((Object) this instanceof BeltBlockEntity)              return true;
        if ((Object) this instanceof ChainConveyorBlockEntity)     return true;
        if ((Object) this instanceof DeployerBlockEntity)          return true;
        if ((Object) this instanceof SawBlockEntity)               return true;
        if ((Object) this instanceof MillstoneBlockEntity)         return true;
        if ((Object) this instanceof MechanicalCrafterBlockEntity) return true;
        // Crushing wheel controller only
        if ((Object) this instanceof CrushingWheelControllerBlockEntity) return true;
        if ((Object) this instanceof EncasedFanBlockEntity)        return true;
        if ((Object) this instanceof ArmBlockEntity)               return true;
        if ((Object) this instanceof GaugeBlockEntity)             return true;
        if ((Object) this instanceof SequencedGearshiftBlockEntity) return true;
        if ((Object) this instanceof HandCrankBlockEntity)         return true;
        if ((Object) this instanceof FlywheelBlockEntity)          return true;
        if ((Object) this instanceof SteamEngineBlockEntity)       return true;
        if ((Object) this instanceof PoweredShaftBlockEntity)      return true;
        if ((Object) this instanceof NozzleBlockEntity)            return true;
        if ((Object) this instanceof ChainGearshiftBlockEntity)    return true;
        if ((Object) this instanceof CuckooClockBlockEntity)       return true;
        if ((Object) this instanceof MechanicalMixerBlockEntity)   return true;
        if ((Object) this instanceof EjectorBlockEntity)           return true;
        if ((Object) this instanceof HosePulleyBlockEntity)        return true;
        if ((Object) this instanceof PumpBlockEntity)              return true;
        if ((Object) this instanceof SpoutBlockEntity)             return true;
        if ((Object) this instanceof FluidValveBlockEntity)        return true;
        if ((Object) this instanceof BasinOperatingBlockEntity)    return true;
        if ((Object) this instanceof PulleyBlockEntity)            return true;
        if ((Object) this instanceof WindmillBearingBlockEntity) return true;
        if ((Object) this instanceof ClockworkBearingBlockEntity) return true;
        if ((Object) this instanceof GantryCarriageBlockEntity)   return true;
        if ((Object) this instanceof MechanicalBearingBlockEntity) return true;
        if ((Object) this instanceof LinearActuatorBlockEntity)    return true;
        if ((Object) this instanceof ElevatorPulleyBlockEntity)    return true;
        if ((Object) this instanceof BacktankBlockEntity)      return true;
        // A type that passes none of the checks above is gated by the tick hook below. Any single
        // match returns true, so the order of the checks does not change the result.
        return false;
    }

    /**
     * Cancellable HEAD injection: calling ci.cancel() skips the whole original tick for that call.
     * remap = false makes Mixin look up tick by its name as written, without remapping.
     */
    @Inject(
        method      = "tick",
        at          = @At("HEAD"),
        cancellable = true,
        remap       = false
    )
    private void createTickController$onTick(CallbackInfo ci) {
        // With the fast path on, the instanceof walk runs once per instance and its result is cached;
        // otherwise it runs every tick.
        final boolean elsewhere;
        if (TickControllerConfig.beTickGateFastPath) {
            byte role = createTickController$kineticGateRole;
            // Example: on the first tick of a BeltBlockEntity the role is 0, the walk returns
            // true, the role becomes 2, and later ticks skip the walk. An unlisted type gets role
            // 1 and goes on to tracking.
            if (role == 0) {
                role = createTickController$kineticGatedElsewhere() ? (byte) 2 : (byte) 1;
                createTickController$kineticGateRole = role;
            }
            elsewhere = (role == 2);
        } else {
            // Without the fast path the cached role is neither read nor written, so the instanceof
            // walk is repeated on every tick.
            elsewhere = createTickController$kineticGatedElsewhere();
        }
        // Listed types return before tracking, so this hook never registers them with the manager
        // and never cancels their tick.
        if (elsewhere) {
            return;
        }

        // trackEntity and shouldTick take a SmartBlockEntity, so the mixin instance is cast to
        // that type.
        SmartBlockEntity self = (SmartBlockEntity)(Object)this;

        // Tracking happens before the fast-path, level and client checks, so instances on the
        // client or without a level are registered too.
        if (!createTickController$tracked) {
            TickControllerManager.trackEntity(self);
            createTickController$tracked = true;
        }

        // While the manager reports its fast path, the tick runs as usual and shouldTick is not
        // consulted.
        if (TickControllerManager.gateFastPath()) {
            return;
        }

        Level level = getLevel();
        // Gating applies only on the server. The client tick always runs unchanged.
        if (level == null || level.isClientSide()) {
            return;
        }
        // The position is packed into one long with BlockPos.asLong and passed to shouldTick
        // together with the entity.
        long posHash = getBlockPos().asLong();
        if (!TickControllerManager.shouldTick(self, posHash)) {
            // Cancelling at HEAD skips the whole original tick for this game tick. The decision is
            // made again on the next tick.
            ci.cancel();
        }
    }
}
