// Stand-in for Create's FetchPackagesInstruction: a train step that picks up packages.
package com.simibubi.create.content.trains.schedule.destination;

public class FetchPackagesInstruction extends ScheduleInstruction {
}
