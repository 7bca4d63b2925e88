package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.util.ChainPackageTagCache;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorPackage;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Caches the {@code ItemStack.saveOptional} tag of a chain package's held item.
 *
 * <p>{@code ChainConveyorPackage.write} calls {@code stack.saveOptional(registries)}
 * on the package's item on every save. This keeps a per-package memo
 * ({@link ChainPackageTagCache.Entry}) keyed on the stack's component patch and
 * reuses the stored tag when the entry accepts it. Gated by
 * {@code chainConveyorItemTagCache}.</p>
 *
 * <p>{@code require=0} so a signature change skips this injection.</p>
 */
@Mixin(value = ChainConveyorPackage.class, remap = false)
public abstract class ChainConveyorPackageTagCacheMixin {

    /**
     * A null entry means there is no memo. The memo is cleared every time the cache is bypassed,
     * so an entry is never reused after the flag or the stack state has changed in between.
     */
    @Unique private ChainPackageTagCache.Entry createTickController$itemTag;

    @WrapOperation(
            method = "write(Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/CompoundTag;",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/item/ItemStack;saveOptional(Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/Tag;"),
            require = 0)
    private Tag createTickController$cachedItemTag(
            ItemStack stack, HolderLookup.Provider registries, Operation<Tag> original) {

        // Empty stacks and stacks whose components are not a PatchedDataComponentMap always take
        // the original call.
        if (!TickControllerConfig.chainConveyorItemTagCache
                || stack == null || stack.isEmpty()
                || !(stack.getComponents() instanceof PatchedDataComponentMap components)) {
            createTickController$itemTag = null;
            return original.call(stack, registries);
        }

        ChainPackageTagCache.Entry e = createTickController$itemTag;
        if (e != null) {
            // A null result means the entry rejected this stack, patch or registries, and the call
            // falls through to the miss path.
            Tag reused = e.reuse(stack, ((PatchedDataComponentMapAccessor) components).createTickController$patch(), registries);
            if (reused != null) {
                ChainPackageTagCache.HITS.inc();
                return reused;
            }
        }

        // Miss: recompute and refresh the memo with a deep copy of the tag and
        // a copy of the stack.
        ChainPackageTagCache.MISSES.inc();
        // The caller receives the fresh tag, and the memo keeps its own copy. Changes the caller
        // makes to the returned tag therefore do not reach the memo.
        Tag tag = original.call(stack, registries);
        ItemStack keepAlive = stack.copy();
        Object armedPatch = ((PatchedDataComponentMapAccessor) components).createTickController$patch();
        // The stack, count, patch object and registries are the inputs that reuse checks against
        // on later saves.
        createTickController$itemTag = new ChainPackageTagCache.Entry(
                stack, stack.getCount(), armedPatch, registries, tag.copy(), keepAlive);
        return tag;
    }
}
