// Stand-in for Create's GlobalRailwayManager: the server's trains (Create.RAILWAYS).
package com.simibubi.create.content.trains;

import com.simibubi.create.content.trains.entity.Train;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GlobalRailwayManager {
    public Map<UUID, Train> trains = new HashMap<>();
}
