// Stand-in for Create's Create: the mod class, here its global logistics and railway managers.
package com.simibubi.create;

import com.simibubi.create.content.logistics.packagerLink.GlobalLogisticsManager;
import com.simibubi.create.content.trains.GlobalRailwayManager;

public class Create {
    public static final GlobalLogisticsManager LOGISTICS = new GlobalLogisticsManager();
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();
}
