// Stand-in for NeoForge SPI's IModFile: a mod jar, its name and resources.
package net.neoforged.neoforgespi.locating;

import cpw.mods.jarhandling.SecureJar;
import java.nio.file.Path;

public interface IModFile {
    Path findResource(String... pathName);

    SecureJar getSecureJar();

    String getFileName();
}
