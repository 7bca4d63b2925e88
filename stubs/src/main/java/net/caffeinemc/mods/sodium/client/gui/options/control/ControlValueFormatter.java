// Stand-in for Sodium's ControlValueFormatter: formats a slider value (0.5 API).
package net.caffeinemc.mods.sodium.client.gui.options.control;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface ControlValueFormatter {
    Component format(int value);
}
