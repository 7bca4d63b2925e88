/*
 * Reads Create's trains into TrainRaw records spread over several server ticks, so that no single
 * pass walks every train at once. start snapshots the train map, step reads PER_STEP trains per
 * call, and finish publishes the list. none clears everything when no station was seen. Between
 * calls, queue, next and out hold the pass in progress, while result keeps the last completed
 * list.
 */
package com.example.createtickcontroller.logistics;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.logistics.LogisticsModel.TrainRaw;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.schedule.destination.DeliverPackagesInstruction;
import com.simibubi.create.content.trains.schedule.destination.DestinationInstruction;
import com.simibubi.create.content.trains.schedule.destination.FetchPackagesInstruction;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The train view of one extractor pass (server thread): for each of Create's trains, the station
 * name filters its schedule travels to, the station it stands at, and whether its schedule handles
 * packages. Read in bounded steps; an unchanged list keeps the previous instance, so the evaluation's
 * train index is reused.
 */
final class LogisticsTrains {
    /** Trains read per step. */
    static final int PER_STEP = 16;

    /**
     * Non-null only while a pass is in progress; step treats null as finished.
     */
    private List<Train> queue = null;
    private int next = 0;
    private ArrayList<TrainRaw> out = null;
    private List<TrainRaw> result = null;
    /**
     * Kept per instance, so at most one warning is logged for the lifetime of this object.
     */
    private boolean errorLogged = false;

    /** No station seen this pass: the train view is reset and {@link #result} is null (unknown). */
    void none() {
        queue = null;
        out = null;
        result = null;
    }

    /** Snapshots the trains; false when there is nothing to read (the result is then empty). */
    boolean start() {
        List<Train> trains;
        try {
            // Copied so that trains added or removed while the pass spans several ticks do not
            // disturb the walk.
            trains = new ArrayList<>(Create.RAILWAYS.trains.values());
        } catch (RuntimeException e) {
            // A failed snapshot counts as no trains, and the pass still completes with an empty
            // result.
            logOnce(e);
            trains = List.of();
        }
        queue = trains;
        next = 0;
        out = new ArrayList<>(trains.size());
        if (trains.isEmpty()) {
            // An empty pass finishes at once, so a caller that gets false can read result without
            // calling step.
            finish();
            return false;
        }
        return true;
    }

    /** Reads up to {@link #PER_STEP} trains; true once every train is read. */
    boolean step() {
        if (queue == null) return true;
        // For example, 40 trains take three calls, reading indices 0-15, 16-31 and 32-39; only the
        // third call returns true.
        int end = Math.min(queue.size(), next + PER_STEP);
        for (; next < end; next++) {
            TrainRaw t = read(queue.get(next));
            if (t != null) out.add(t);
        }
        if (next < queue.size()) return false;
        finish();
        return true;
    }

    /** The completed list, or null when unknown. */
    List<TrainRaw> result() {
        return result;
    }

    private void finish() {
        List<TrainRaw> l = List.copyOf(out);
        // An equal list keeps the old instance, which lets the evaluation reuse its train index. A
        // null result, as left by none, never equals and is always replaced.
        if (!l.equals(result)) result = l;
        // Dropping the queue makes any further step call report finished without reading again.
        queue = null;
        out = null;
    }

    private TrainRaw read(Train train) {
        try {
            GlobalStation at = train.getCurrentStation();
            // at is null when the train is not standing at a station.
            UUID atId = at == null ? null : at.id;
            List<String> dest = new ArrayList<>();
            boolean pkg = false;
            ScheduleRuntime rt = train.runtime;
            Schedule s = rt == null ? null : rt.getSchedule();
            if (s != null && s.entries != null) {
                for (ScheduleEntry e : s.entries) {
                    // Only non-blank filters are kept. Package deliver or fetch instructions set
                    // the flag instead of adding a destination.
                    if (e.instruction instanceof DestinationInstruction d) {
                        String f = d.getFilter();
                        if (f != null && !f.isBlank()) dest.add(f);
                    } else if (e.instruction instanceof DeliverPackagesInstruction
                            || e.instruction instanceof FetchPackagesInstruction) {
                        pkg = true;
                    }
                }
            }
            // The destination list is an immutable copy, so the equals check in finish compares
            // stable contents.
            return new TrainRaw(List.copyOf(dest), atId, pkg);
        } catch (RuntimeException e) {
            // A train that cannot be read is left out.
            logOnce(e);
            return null;
        }
    }

    private void logOnce(RuntimeException e) {
        if (errorLogged) return;
        errorLogged = true;
        CreateTickController.LOGGER.warn("[CTC] Logistics view: a train could not be read (ignored, logged once): {}",
                e.toString());
    }
}
