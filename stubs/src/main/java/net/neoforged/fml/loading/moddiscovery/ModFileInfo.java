// Stand-in for FML's ModFileInfo: a mod file and the mods it declares.
package net.neoforged.fml.loading.moddiscovery;

import java.util.List;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

public class ModFileInfo implements IModFileInfo {
    private final IModFile file;
    private final List<IModInfo> mods;

    /**
     * Mods come as given; FML reads them from file metadata.
     */
    public ModFileInfo(IModFile file, List<IModInfo> mods) {
        this.file = file;
        this.mods = mods;
    }

    @Override
    public IModFile getFile() { return file; }

    @Override
    public List<IModInfo> getMods() { return mods; }
}
