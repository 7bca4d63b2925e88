// Stand-in for FML's LoadingModList: the mod files found at load time (none unless the host adds some).
package net.neoforged.fml.loading;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();
    private final List<ModFileInfo> modFiles = new CopyOnWriteArrayList<>();

    public static LoadingModList get() { return INSTANCE; }

    public List<ModFileInfo> getModFiles() { return modFiles; }

    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo f : modFiles) {
            if (f.getMods().stream().anyMatch(m -> m.getModId().equals(modId))) return f;
        }
        return null;
    }
}
