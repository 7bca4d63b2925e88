package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.compat.CoasterCartSyncDedupe;
import com.example.createtickcontroller.compat.CoasterScanCache;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.silvergold.simulatedcoasters.track.cart.CoasterCartPlotScan;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Coaster train link-sync dedupe. {@code CoasterCartTrainLinkConstraint#onCartRemoved}
 * calls {@code CoasterCartTrainLinkSync.broadcastCart}; this suppresses the
 * broadcast when {@link CoasterCartSyncDedupe} reports it as redundant.
 *
 * <p>{@code require=0}: a signature change skips the injection.</p>
 */
@Mixin(targets = "dev.silvergold.simulatedcoasters.track.cart.CoasterCartTrainLinkConstraint", remap = false)
public abstract class CoasterCartLinkSyncMixin {

    /**
     * This is the cart block's id. It is resolved on each check-mode call.
     */
    @Unique private static final ResourceLocation createTickController$CART =
            ResourceLocation.fromNamespaceAndPath("simulatedcoasters", "coaster_cart");

    /** Skips {@code broadcastCart} only when a quiet-path plot is known,
     * {@link CoasterCartSyncDedupe#shouldSend} says no, and the optional
     * check mode does not object. Otherwise the original call runs. */
    @WrapOperation(
            method = "onCartRemoved",
            at = @At(value = "INVOKE",
                    target = "Ldev/silvergold/simulatedcoasters/track/cart/CoasterCartTrainLinkSync;broadcastCart("
                            + "Lnet/minecraft/server/level/ServerLevel;Ljava/util/UUID;"
                            + "Ldev/ryanhcode/sable/sublevel/ServerSubLevel;)V"),
            require = 0)
    private static void createTickController$dedupeCartSync(
            ServerLevel level,
            UUID id,
            ServerSubLevel remainingSubLevel,
            Operation<Void> original) {
        // With no level there is no plot, and the broadcast always runs. The second argument is
        // true only when there is no remaining sub-level.
        Object plotObj = (level == null)
                ? null
                : CoasterCartSyncDedupe.quietPathPlot(id, remainingSubLevel == null);
        // The order matters. shouldSend is asked only once a plot is known, and the check-mode
        // scan runs only when shouldSend would skip. The server tick count is passed as the time
        // input.
        if (plotObj == null
                || CoasterCartSyncDedupe.shouldSend(level.getServer().getTickCount(), id, plotObj)
                || createTickController$checkFails(id, plotObj)) {
            // The original runs with the unchanged arguments.
            original.call(level, id, remainingSubLevel);
        }
    }

    /**
     * In check mode, runs an uncached {@code scanBearingCells} on the plot and
     * returns {@code true} if {@link CoasterCartSyncDedupe#checkSkip} rejects
     * the skip, so the broadcast must run.
     */
    @Unique
    private static boolean createTickController$checkFails(UUID id, Object plotObj) {
        // Outside check mode, or for a plot that is not a LevelPlot, the skip stands.
        if (!CoasterCartSyncDedupe.checkNow() || !(plotObj instanceof LevelPlot plot)) {
            return false;
        }
        Block cart = BuiltInRegistries.BLOCK.get(createTickController$CART);
        // The scan goes through CoasterScanCache.uncached because scanBearingCells itself is
        // wrapped by CoasterPlotScanMixin into CoasterScanCache.scan.
        CoasterCartPlotScan.BearingScanResult scan = CoasterScanCache.uncached(
                () -> CoasterCartPlotScan.scanBearingCells(plot, cart));
        // A null scan passes a null representative to checkSkip.
        return CoasterCartSyncDedupe.checkSkip(id, scan == null ? null : scan.representative());
    }
}
