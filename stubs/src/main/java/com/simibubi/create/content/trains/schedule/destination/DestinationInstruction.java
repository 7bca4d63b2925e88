// Stand-in for Create's DestinationInstruction: "travel to a station" with a name filter.
package com.simibubi.create.content.trains.schedule.destination;

public class DestinationInstruction extends ScheduleInstruction {
    private final String filter;

    public DestinationInstruction(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }
}
