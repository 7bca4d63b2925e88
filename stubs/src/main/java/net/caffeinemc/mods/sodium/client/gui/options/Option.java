// Stand-in for Sodium's Option: one option (0.5 API).
package net.caffeinemc.mods.sodium.client.gui.options;

public interface Option<T> {
}
