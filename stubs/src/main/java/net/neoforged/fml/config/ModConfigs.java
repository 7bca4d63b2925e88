// Stand-in for FML's ModConfigs: the registered configs, and the host's loading of them from a config folder.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.config.ModConfigEvent;

public final class ModConfigs {
    private static final List<ModConfig> CONFIGS = new CopyOnWriteArrayList<>();

    private ModConfigs() {}

    public static ModConfig register(ModConfig config) {
        CONFIGS.add(config);
        return config;
    }

    /** Drops a mod's configs: a launch in a JVM that already ran one (tests) starts from none. */
    public static void unregister(String modId) {
        CONFIGS.removeIf(c -> c.getModId().equals(modId));
    }

    public static List<ModConfig> getModConfigs(String modId) {
        return CONFIGS.stream().filter(c -> c.getModId().equals(modId)).toList();
    }

    /** Opens (or creates) dir/fileName for every config of this type, corrects it, saves it and posts Loading, or Reloading when it was already loaded. */
    public static void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModConfig c : CONFIGS) {
            if (c.getType() != type) continue;
            Path file = dir.resolve(c.getFileName());
            try {
                Files.createDirectories(file.getParent());
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            CommentedFileConfig cfg = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
            cfg.load();
            if (c.getSpec().correct(cfg) > 0 || !Files.exists(file)) cfg.save();
            boolean reload = c.loadedConfig != null;
            c.loadedConfig = new IConfigSpec.ILoadedConfig() {
                public CommentedConfig config() { return cfg; }
                public void save() { cfg.save(); }
            };
            c.getSpec().acceptConfig(c.loadedConfig);
            IEventBus bus = c.getContainer().getEventBus();
            if (bus != null) bus.post(reload ? new ModConfigEvent.Reloading(c) : new ModConfigEvent.Loading(c));
        }
    }
}
