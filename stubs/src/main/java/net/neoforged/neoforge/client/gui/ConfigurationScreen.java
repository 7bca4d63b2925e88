// Stand-in for NeoForge's ConfigurationScreen: NeoForge's generic config editing screen.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

/**
 * Draws nothing, unlike NeoForge's screen, which lists the mod's config options.
 */
public class ConfigurationScreen extends Screen {
    protected final ModContainer mod;
    protected final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.empty());
        this.mod = mod;
        this.parent = parent;
    }
}
