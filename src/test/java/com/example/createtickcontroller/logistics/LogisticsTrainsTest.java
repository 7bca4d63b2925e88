/*
 * Checks that LogisticsTrains reads Create's train list in steps. start reports whether there is
 * anything to read, and each step handles at most PER_STEP trains and returns true when finished.
 * result gives one TrainRaw per train, and after none it is null, meaning unknown.
 */
package com.example.createtickcontroller.logistics;

import static org.junit.jupiter.api.Assertions.*;

import com.example.createtickcontroller.logistics.LogisticsModel.TrainRaw;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.destination.DeliverPackagesInstruction;
import com.simibubi.create.content.trains.schedule.destination.DestinationInstruction;
import com.simibubi.create.content.trains.station.GlobalStation;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class LogisticsTrainsTest {
    @Test
    void readsSchedulesInBoundedStepsAndNoneMeansUnknown() {
        LogisticsTrains t = new LogisticsTrains();
        // With no trains registered, start returns false and result is an empty list, not null.
        assertFalse(t.start());
        assertEquals(List.of(), t.result());
        try {
            Train a = new Train(UUID.randomUUID());
            Schedule s = new Schedule();
            s.entries.add(new ScheduleEntry(new DestinationInstruction("Gare*")));
            s.entries.add(new ScheduleEntry(new DeliverPackagesInstruction()));
            a.runtime.setSchedule(s, false);
            a.currentStation = new GlobalStation(UUID.randomUUID(), "Gare Nord");
            Create.RAILWAYS.trains.put(a.id, a);
            // These PER_STEP trains plus train a make PER_STEP + 1, so the first step cannot
            // finish and a second step is needed.
            for (int i = 0; i < LogisticsTrains.PER_STEP; i++) {
                Train b = new Train(UUID.randomUUID());
                Create.RAILWAYS.trains.put(b.id, b);
            }
            assertTrue(t.start());
            assertFalse(t.step());
            assertTrue(t.step());
            List<TrainRaw> r = t.result();
            assertEquals(LogisticsTrains.PER_STEP + 1, r.size());
            // Train a keeps only its destination filter and not the delivery entry, together with
            // its current station's id and a true flag. Trains without a schedule give an empty
            // list, a null station and false.
            assertTrue(r.contains(new TrainRaw(List.of("Gare*"), a.currentStation.id, true)));
            assertTrue(r.contains(new TrainRaw(List.of(), null, false)));
            t.none();
            assertNull(t.result());
        } finally {
            // Create.RAILWAYS is static, so the trains are removed even when an assertion fails.
            Create.RAILWAYS.trains.clear();
        }
    }
}
