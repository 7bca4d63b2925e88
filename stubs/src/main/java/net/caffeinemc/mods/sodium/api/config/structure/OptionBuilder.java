// Stand-in for Sodium's OptionBuilder: any option builder.
package net.caffeinemc.mods.sodium.api.config.structure;

public interface OptionBuilder {
}
