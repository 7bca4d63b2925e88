// Stand-in for Sodium's OptionImpact: how costly an option is (0.5 API).
package net.caffeinemc.mods.sodium.client.gui.options;

public enum OptionImpact {
    LOW, MEDIUM, HIGH
}
