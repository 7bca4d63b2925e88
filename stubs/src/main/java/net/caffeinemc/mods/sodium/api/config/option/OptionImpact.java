// Stand-in for Sodium's OptionImpact: how costly an option is.
package net.caffeinemc.mods.sodium.api.config.option;

public enum OptionImpact {
    LOW, MEDIUM, HIGH
}
