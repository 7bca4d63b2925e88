// Stand-in for Create's GlobalLogisticsManager: the server's logistics networks (Create.LOGISTICS).
package com.simibubi.create.content.logistics.packagerLink;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GlobalLogisticsManager {
    public Map<UUID, LogisticsNetwork> logisticsNetworks = new HashMap<>();

    public boolean hasQueuedPromises(UUID networkId) {
        LogisticsNetwork n = logisticsNetworks.get(networkId);
        return n != null && !n.panelPromises.isEmpty();
    }
}
