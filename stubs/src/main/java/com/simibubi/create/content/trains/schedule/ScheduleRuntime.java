// Stand-in for Create's ScheduleRuntime: the schedule a train is running.
package com.simibubi.create.content.trains.schedule;

public class ScheduleRuntime {
    private Schedule schedule;

    /**
     * The auto flag is ignored in this stub.
     */
    public void setSchedule(Schedule schedule, boolean auto) {
        this.schedule = schedule;
    }

    public Schedule getSchedule() {
        return schedule;
    }
}
