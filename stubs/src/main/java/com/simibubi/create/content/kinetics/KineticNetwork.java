// Stand-in for Create's KineticNetwork: a stress network whose updates the mod coalesces.
package com.simibubi.create.content.kinetics;

public class KineticNetwork {
    public int stressUpdates;
    public int capacityUpdates;

    /**
     * These methods only count calls, while Create's recalculate the network's stress and
     * capacity.
     */
    public void updateStress() {
        stressUpdates++;
    }

    public void updateCapacity() {
        capacityUpdates++;
    }
}
