/*
 * Redirects the asItem call inside ItemProviderEntry.is(Item) so that each entry remembers the
 * last non-air Item it resolved to. While thirdPartyTickFixes is enabled, the redirect returns
 * that stored Item instead of resolving again.
 */
package com.example.createtickcontroller.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

/**
 * Cacheia por instância o resultado de {@code asItem()} chamado dentro de {@code ItemProviderEntry#is(Item)}.
 */
@Pseudo
@Mixin(targets = "com.tterrag.registrate.util.entry.ItemProviderEntry", remap = false)
public abstract class WpdItemProviderEntryMixin {

    @Unique
    private net.minecraft.world.item.Item createTickController$cachedItem;

    @org.spongepowered.asm.mixin.injection.Redirect(method = "is(Lnet/minecraft/world/item/Item;)Z",
            at = @org.spongepowered.asm.mixin.injection.At(
                    value = "INVOKE",
                    target = "Lcom/tterrag/registrate/util/entry/ItemProviderEntry;asItem()Lnet/minecraft/world/item/Item;"),
            require = 0)
    private net.minecraft.world.item.Item createTickController$cachedAsItem(com.tterrag.registrate.util.entry.ItemProviderEntry<?, ?> self) {
        // Usa o valor cacheado só com a config ligada
        net.minecraft.world.item.Item cached = createTickController$cachedItem;
        // With the config off, the cached value is ignored and asItem runs each time, yet a fresh
        // non-air result still overwrites the cache.
        if (cached != null && com.example.createtickcontroller.config.TickControllerClientConfig.thirdPartyTickFixes)
            return cached;
        // Null and AirItem results are returned but not kept, so an entry without a stored Item
        // keeps resolving until a real item comes back.
        net.minecraft.world.item.Item it = self.asItem();
        // Não guarda AirItem
        if (it != null && !(it instanceof net.minecraft.world.item.AirItem))
            createTickController$cachedItem = it;
        return it;
    }
}
