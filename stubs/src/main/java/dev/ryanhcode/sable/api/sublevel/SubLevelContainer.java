// Stand-in for Sable's SubLevelContainer: a level's sub-levels.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.List;

public class SubLevelContainer {
    public List<SubLevel> getAllSubLevels() {
        // Always empty here, unlike Sable's, so loops over sub-levels never run.
        return List.of();
    }
}
