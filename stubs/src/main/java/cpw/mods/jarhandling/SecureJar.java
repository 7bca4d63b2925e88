// Stand-in for cpw's SecureJar: a mod jar seen as a file system root.
package cpw.mods.jarhandling;

import java.nio.file.Path;

public interface SecureJar {
    Path getRootPath();
}
