package com.example.createtickcontroller.util;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * Cache d'un tag sérialisé, réutilisable tant que la pile source n'a pas changé.
 */
public final class ChainPackageTagCache {

    private ChainPackageTagCache() {}

    /** Réussites et échecs du cache. */
    public static final StripedCounter HITS = new StripedCounter();
    /**
     * Counters for reuse successes and failures.
     */
    public static final StripedCounter MISSES = new StripedCounter();

    /**
     * Un tag mémorisé pour une pile, avec ce qui permet de vérifier par identité
     * que la pile n'a pas changé depuis.
     */
    public static final class Entry {
        final ItemStack source;
        final int count;
        final Object patch;
        final HolderLookup.Provider registries;
        final Tag tag;
        final ItemStack keepAlive;

        public Entry(ItemStack source, int count, Object patch,
                     HolderLookup.Provider registries,
                     Tag tag,
                     ItemStack keepAlive) {
            this.source = source;
            this.count = count;
            this.patch = patch;
            this.registries = registries;
            this.tag = tag;
            this.keepAlive = keepAlive;
        }

        /** Copie du tag si pile, nombre, patch et registres sont les mêmes (par identité), sinon {@code null}. */
        public Tag reuse(ItemStack stack, Object currentPatch,
                         HolderLookup.Provider regs) {
            // All checks use identity. Count is checked separately because the same stack object
            // can change its count.
            if (source != stack) return null;
            if (count != stack.getCount()) return null;
            if (patch != currentPatch) return null;
            if (registries != regs) return null;
            // A copy is returned so callers cannot alter the cached tag.
            return tag.copy();
        }
    }
}
