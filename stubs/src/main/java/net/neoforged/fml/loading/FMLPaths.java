// Stand-in for FML's FMLPaths: the game folder and the folders under it, rooted where the host says.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private static Path root = Path.of("").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public static void loadAbsolutePaths(Path rootPath) { root = rootPath.toAbsolutePath().normalize(); }

    public Path get() { return relative.isEmpty() ? root : root.resolve(relative); }
}
