// Stand-in for FML's VersionInfo: the Minecraft version string.
package net.neoforged.fml.loading;

public record VersionInfo(String mcVersion) {
}
