// Stand-in for Create's LogisticsManager: network summaries and package requests.
package com.simibubi.create.content.logistics.packagerLink;

import com.google.common.cache.Cache;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.foundation.utility.TickBasedCache;
import java.util.UUID;

public class LogisticsManager {
    public static final Cache<UUID, InventorySummary> SUMMARIES = new TickBasedCache<>(20, true);
}
