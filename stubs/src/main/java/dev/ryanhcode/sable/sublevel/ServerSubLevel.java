// Stand-in for Sable's ServerSubLevel: a sub-level on the server.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

public class ServerSubLevel extends SubLevel {
    public UUID getUniqueId() {
        // Always null here. Sable's gives the sub-level's id.
        return null;
    }
}
