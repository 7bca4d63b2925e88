// Stand-in for Sodium's ModOptionsBuilder: a mod's option pages.
package net.caffeinemc.mods.sodium.api.config.structure;

public interface ModOptionsBuilder {
    ModOptionsBuilder addPage(OptionPageBuilder page);
}
