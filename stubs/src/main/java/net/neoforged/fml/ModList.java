// Stand-in for FML's ModList: the loaded mods (every constructed ModContainer) and their files.
package net.neoforged.fml;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.neoforged.neoforgespi.language.IModFileInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();
    private final List<IModFileInfo> modFiles = new CopyOnWriteArrayList<>();

    public static ModList get() { return INSTANCE; }

    /**
     * A repeated id replaces the earlier container; FML refuses duplicate mod ids while loading.
     */
    void add(ModContainer container) { containers.put(container.getModId(), container); }

    public boolean isLoaded(String modId) { return containers.containsKey(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public List<IModFileInfo> getModFiles() { return modFiles; }
}
