// Stand-in for Create's DeliverPackagesInstruction: a train step that delivers packages.
package com.simibubi.create.content.trains.schedule.destination;

public class DeliverPackagesInstruction extends ScheduleInstruction {
}
