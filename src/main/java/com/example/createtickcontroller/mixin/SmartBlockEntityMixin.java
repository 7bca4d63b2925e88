/*
 * Puts Create's smart block entities that no other mixin gates under the tick controller. At the
 * head of each tick the entity is classified, and types in the exclusion check are left to their
 * own gates. The rest are registered with the manager once per instance. Then, unless the
 * manager's fast path applies, each is asked whether it may tick at its packed block position, and
 * a no cancels the tick. The classification is cached in a byte when the fast-path config is on,
 * and redone on every tick otherwise.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.util.CtcTypeName;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects into SmartBlockEntity.tick() to register Create BEs not gated elsewhere with the
 * controller and to cancel their tick() when the controller says they should not tick.
 */
@Mixin(SmartBlockEntity.class)
public abstract class SmartBlockEntityMixin extends net.minecraft.world.level.block.entity.BlockEntity
        implements CtcTypeName {

    // Satisfy the BlockEntity super-ctor; this abstract base is never instantiated.
    private SmartBlockEntityMixin() {
        // Extending BlockEntity is what lets the hook below call getLevel and getBlockPos directly
        // on the target.
        super(null, null, null);
    }

    /**
     * Set after the first trackEntity call so each instance registers only once. The flag lives on
     * the instance, so a new instance at the same position registers again.
     */
    @Unique
    private boolean createTickController$tracked = false;

    // Cached on first use.
    @Unique private String createTickController$typeName;
    @Override
    public String createTickController$typeName() {
        // The name is computed from the runtime class, so each subclass gets its own name rather
        // than SmartBlockEntity's. The field is read into a local so the null check and the return
        // use the same value.
        String n = createTickController$typeName;
        if (n == null) {
            createTickController$typeName = n =
                    TickControllerManager.simpleName(this.getClass());
        }
        return n;
    }

    /** Gate-fastpath: 0 unknown, 1 gated by this mixin, 2 gated elsewhere. Computed once. */
    @Unique private byte createTickController$gateRole;

    /** True when another mixin already gates THIS instance's tick (so this mixin
     *  skips it). */
    @Unique
    private boolean createTickController$gatedElsewhere() {
        // Matching uses instanceof, so subclasses of any listed type are excluded too, and the
        // chain stops at the first match. A type gated by another mixin must also be listed here,
        // or this mixin would gate it as well.
        if (((Object) this) instanceof com.simibubi.create.content.kinetics.base.KineticBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.logistics.funnel.FunnelBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.logistics.chute.ChuteBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.logistics.tunnel.BeltTunnelBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.logistics.tunnel.BrassTunnelBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.logistics.packager.PackagerBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.logistics.packagePort.frogport.FrogportBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.logistics.packagePort.postbox.PostboxBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.processing.basin.BasinBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.redstone.deskBell.DeskBellBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.redstone.nixieTube.NixieTubeBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.redstone.smartObserver.SmartObserverBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.redstone.displayLink.LinkWithBulbBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.redstone.link.controller.LecternControllerBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.redstone.analogLever.AnalogLeverBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.redstone.diodes.BrassDiodeBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.contraptions.chassis.StickerBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.trains.display.FlapDisplayBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.trains.observer.TrackObserverBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.trains.track.TrackBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.trains.station.StationBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.trains.signal.SignalBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.equipment.armor.BacktankBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.equipment.toolbox.ToolboxBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.equipment.bell.AbstractBellBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.decoration.placard.PlacardBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.decoration.steamWhistle.WhistleBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.fluids.drain.ItemDrainBlockEntity) return true;
        if (((Object) this) instanceof com.simibubi.create.content.fluids.tank.FluidTankBlockEntity) return true;
        return false;
    }

    @Inject(method = "tick",
        at = @At("HEAD"), cancellable = true, remap = false)
    private void createTickController$onTick(CallbackInfo ci) {
        // Block entities gated by another mixin are left alone here.
        boolean elsewhere;
        // With the config on, the instanceof chain runs once per instance. For example, a
        // FluidTankBlockEntity starts at role 0, the chain returns true, the role becomes 2, and
        // every later tick just reads the byte. An unlisted subclass gets role 1. With the config
        // off, the chain runs on every tick.
        if (TickControllerConfig.beTickGateFastPath) {
            byte role = createTickController$gateRole;
            if (role == 0) {
                role = createTickController$gatedElsewhere() ? (byte) 2 : (byte) 1;
                createTickController$gateRole = role;
            }
            elsewhere = (role == 2);
        } else {
            elsewhere = createTickController$gatedElsewhere();
        }
        // Excluded entities return before registration, so this mixin never tracks them.
        if (elsewhere) return;
        SmartBlockEntity self = (SmartBlockEntity) (Object) this;

        // Registration comes before the level checks, so it also happens on client-side instances
        // and on instances whose level is still null.
        if (!this.createTickController$tracked) {
            TickControllerManager.trackEntity(self);
            this.createTickController$tracked = true;
        }

        // Fast path: when it applies, the tick runs without the per-position check.
        if (TickControllerManager.gateFastPath()) return;

        net.minecraft.world.level.Level level = this.getLevel();
        // With no level, or on the client, the tick always runs. Only server ticks reach the
        // per-position check.
        if (level == null || level.isClientSide()) return;

        // BlockPos.asLong packs x, y and z into a single long, which is the position key passed to
        // shouldTick.
        long posHash = this.getBlockPos().asLong();
        // Cancelling at HEAD skips the whole tick body for this tick only. The entity is asked
        // again on its next tick.
        if (!TickControllerManager.shouldTick(self, posHash)) {
            ci.cancel();
        }
    }
}
