/*
 * Checks that KineticStressCoalescer defers network recalculations. Marking a network calls
 * nothing on it. A flush then calls each marked network once, capacity before stress, and
 * isFlushing reads true during those calls.
 */
package com.example.createtickcontroller.kinetics;

import static org.junit.jupiter.api.Assertions.*;

import com.simibubi.create.content.kinetics.KineticNetwork;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class KineticStressCoalescerTest {
    @Test
    void markedNetworkIsUpdatedOnceAtFlushCapacityFirst() {
        List<String> calls = new ArrayList<>();
        // Each override logs the isFlushing value it sees at the moment of the call, so one list
        // shows both the call order and the flush state.
        KineticNetwork net = new KineticNetwork() {
            @Override public void updateStress() { calls.add("stress " + KineticStressCoalescer.isFlushing()); }
            @Override public void updateCapacity() { calls.add("capacity " + KineticStressCoalescer.isFlushing()); }
        };
        try {
            KineticStressCoalescer.markStressDirty(net);
            KineticStressCoalescer.markStressDirty(net);
            KineticStressCoalescer.markCapacityDirty(net);
            assertTrue(calls.isEmpty());
            KineticStressCoalescer.flush();
            // The flush's own calls see isFlushing, so the hook lets them run.
            assertEquals(List.of("capacity true", "stress true"), calls);
            assertFalse(KineticStressCoalescer.isFlushing());
            // A second flush with nothing marked must add no calls, which shows that a flush
            // empties the marked set.
            KineticStressCoalescer.flush();
            assertEquals(2, calls.size());
        } finally {
            KineticStressCoalescer.clear();
        }
    }
}
