// Stand-in for Sodium's OptionStorage: the data behind a page of options (0.5 API).
package net.caffeinemc.mods.sodium.client.gui.options.storage;

public interface OptionStorage<T> {
    T getData();

    void save();
}
