// Stand-in for Create's LogisticsNetwork: one logistics frequency and its links.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.GlobalPos;

public class LogisticsNetwork {
    public UUID id;
    public UUID owner;
    public boolean locked;
    public Set<GlobalPos> totalLinks = new HashSet<>();
    public Set<GlobalPos> loadedLinks = new HashSet<>();
    public RequestPromiseQueue panelPromises = new RequestPromiseQueue();

    public LogisticsNetwork(UUID id) {
        this.id = id;
    }
}
