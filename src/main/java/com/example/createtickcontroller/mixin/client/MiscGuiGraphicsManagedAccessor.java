/*
 * Exposes GuiGraphics' private "managed" flag, so other code can read and set it through these two
 * generated methods.
 */
package com.example.createtickcontroller.mixin.client;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphics.class)
public interface MiscGuiGraphicsManagedAccessor {

    @Accessor("managed")
    boolean createTickController$isManaged();

    @Accessor("managed")
    void createTickController$setManaged(boolean managed);
}
