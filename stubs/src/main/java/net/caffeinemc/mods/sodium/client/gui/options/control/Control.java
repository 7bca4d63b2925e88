// Stand-in for Sodium's Control: the widget of an option (0.5 API).
package net.caffeinemc.mods.sodium.client.gui.options.control;

public interface Control<T> {
}
