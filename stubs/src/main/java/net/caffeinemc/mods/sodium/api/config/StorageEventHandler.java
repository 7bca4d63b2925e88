// Stand-in for Sodium's StorageEventHandler: runs after options are applied.
package net.caffeinemc.mods.sodium.api.config;

@FunctionalInterface
public interface StorageEventHandler {
    void afterSave();
}
