// Stand-in for Create's Train: a train, its schedule runtime and the station it stands at.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.station.GlobalStation;
import java.util.UUID;

public class Train {
    public UUID id;
    public ScheduleRuntime runtime = new ScheduleRuntime();
    public GlobalStation currentStation;

    public Train(UUID id) {
        this.id = id;
    }

    public GlobalStation getCurrentStation() {
        return currentStation;
    }
}
