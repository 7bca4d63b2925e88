/*
 * Hands the whole packager-to-request multimap to LogisticsFlows at the start of
 * performPackageRequests, before the manager acts on any request, while LogisticsFlows.active is
 * set. The handler is static to match the static target method. require = 0 lets the game load
 * even if the injection point is not found, and a throwable goes to LogisticsFlows.logOnce instead
 * of the manager.
 */
package com.example.createtickcontroller.mixin.logistics;

import com.example.createtickcontroller.logistics.LogisticsFlows;
import com.google.common.collect.Multimap;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagingRequest;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LogisticsManager.class, remap = false)
public abstract class LogisticsFlowManagerMixin {

    /** @see LogisticsFlows#requests */
    @Inject(method = "performPackageRequests", at = @At("HEAD"), require = 0)
    private static void createTickController$flowRequests(Multimap<PackagerBlockEntity, PackagingRequest> available,
                                                          CallbackInfo ci) {
        if (!LogisticsFlows.active) return;
        try {
            LogisticsFlows.requests(available);
        } catch (Throwable t) {
            LogisticsFlows.logOnce(t);
        }
    }
}
