// Stand-in for FML's FMLLoader: version information of the running game.
package net.neoforged.fml.loading;

public class FMLLoader {
    /**
     * A fixed value here, not read from the running game as the real loader does.
     */
    private static final VersionInfo VERSION_INFO = new VersionInfo("1.21.1");

    public static VersionInfo versionInfo() { return VERSION_INFO; }
}
