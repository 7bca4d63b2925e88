// Stand-in for FML's ModConfig: one registered config (type, spec, owner, file name) and its loaded file.
package net.neoforged.fml.config;

import java.util.Locale;
import net.neoforged.fml.ModContainer;

public class ModConfig {
    public enum Type {
        /**
         * Only these two types exist here; NeoForge also has COMMON and STARTUP configs.
         */
        CLIENT, SERVER;

        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    IConfigSpec.ILoadedConfig loadedConfig;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }
    public IConfigSpec getSpec() { return spec; }
    public String getModId() { return container.getModId(); }
    public ModContainer getContainer() { return container; }
    public String getFileName() { return fileName; }
    public IConfigSpec.ILoadedConfig getLoadedConfig() { return loadedConfig; }
}
