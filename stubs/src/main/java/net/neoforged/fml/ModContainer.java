// Stand-in for FML's ModContainer: the mod's id, version and bus as given by the host; keeps its configs and extension points.
package net.neoforged.fml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModContainer {
    private final String modId;
    private final IModInfo modInfo;
    private final IEventBus eventBus;
    private final Map<Class<?>, Object> extensionPoints = new ConcurrentHashMap<>();

    /** Also enters the container into {@link ModList}. */
    public ModContainer(String modId, String version, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
        ArtifactVersion v = new DefaultArtifactVersion(version);
        this.modInfo = new IModInfo() {
            public String getModId() { return modId; }
            public ArtifactVersion getVersion() { return v; }
        };
        ModList.get().add(this);
    }

    public String getModId() { return modId; }

    public IModInfo getModInfo() { return modInfo; }

    public IEventBus getEventBus() { return eventBus; }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        ModConfigs.register(new ModConfig(type, spec, this, fileName));
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public <T> java.util.Optional<T> getCustomExtension(Class<T> point) {
        return java.util.Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }
}
