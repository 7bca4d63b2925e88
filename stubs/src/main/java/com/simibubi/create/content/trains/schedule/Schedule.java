// Stand-in for Create's Schedule: a train schedule's entries.
package com.simibubi.create.content.trains.schedule;

import java.util.ArrayList;
import java.util.List;

public class Schedule {
    public List<ScheduleEntry> entries = new ArrayList<>();
}
