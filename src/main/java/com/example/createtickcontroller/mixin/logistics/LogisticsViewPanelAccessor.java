/*
 * Mixin generates both getters from the named FactoryPanelBehaviour fields, so a panel cast to
 * this interface returns their current values. remap = false keeps the field names unmapped.
 */
package com.example.createtickcontroller.mixin.logistics;

import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the panel's last reported storage level and promise count.
 */
@Mixin(value = FactoryPanelBehaviour.class, remap = false)
public interface LogisticsViewPanelAccessor {

    @Accessor(value = "lastReportedLevelInStorage", remap = false)
    int createTickController$viewLastReportedLevelInStorage();

    @Accessor(value = "lastReportedPromises", remap = false)
    int createTickController$viewLastReportedPromises();
}
