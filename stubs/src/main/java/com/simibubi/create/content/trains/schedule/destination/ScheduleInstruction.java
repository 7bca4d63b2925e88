// Stand-in for Create's ScheduleInstruction: what a schedule step tells the train to do.
package com.simibubi.create.content.trains.schedule.destination;

public abstract class ScheduleInstruction {
}
