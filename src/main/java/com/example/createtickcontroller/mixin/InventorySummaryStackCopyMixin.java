/*
 * Picks which ItemStack a new InventorySummary entry wraps when add builds its BigItemStack: a
 * detached one-item copy, or the caller's stack itself.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.util.NetworkSummaryReuse;
import com.simibubi.create.content.logistics.packager.InventorySummary;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * {@code inventorySummaryStackCopy}: a new stock summary entry keeps a one-item copy instead of
 * the live slot stack, which a later extraction would turn into air. With the option off the
 * live stack is stored, and {@link NetworkSummaryReuse} is told so.
 */
@Mixin(value = InventorySummary.class, remap = false)
public abstract class InventorySummaryStackCopyMixin {

    /**
     * Index 0 is the stack argument of the BigItemStack constructor. Its count argument is not
     * touched, so the entry's amount still comes from add.
     */
    @ModifyArg(method = "add(Lnet/minecraft/world/item/ItemStack;I)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/content/logistics/BigItemStack;<init>(Lnet/minecraft/world/item/ItemStack;I)V"),
            index = 0, require = 0)
    private ItemStack createTickController$copyEntryStack(ItemStack stack) {
        // The count is forced to 1 because the entry's own count, not the stack's, carries the
        // amount.
        if (TickControllerConfig.inventorySummaryStackCopy) return stack.copyWithCount(1);
        // Reported once for each entry created without a copy.
        NetworkSummaryReuse.entryStoredWithoutCopy();
        return stack;
    }
}
