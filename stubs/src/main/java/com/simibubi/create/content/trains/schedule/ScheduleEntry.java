// Stand-in for Create's ScheduleEntry: one schedule step and its instruction.
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;

public class ScheduleEntry {
    public ScheduleInstruction instruction;

    public ScheduleEntry(ScheduleInstruction instruction) {
        this.instruction = instruction;
    }
}
