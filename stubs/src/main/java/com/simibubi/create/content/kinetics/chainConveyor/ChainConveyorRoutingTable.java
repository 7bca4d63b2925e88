// Stand-in for Create's ChainConveyorRoutingTable: a chain conveyor's routes to package ports.
package com.simibubi.create.content.kinetics.chainConveyor;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import org.apache.commons.lang3.mutable.MutableInt;

public class ChainConveyorRoutingTable {
    public static final int ENTRY_TIMEOUT = 100;

    public record RoutingTableEntry(String port, int distance, BlockPos nextConnection, MutableInt timeout,
                                    boolean endOfRoute) {
    }

    public List<RoutingTableEntry> entriesByDistance = new ArrayList<>();
    public boolean changed;

    public void tick() {
        entriesByDistance.forEach(e -> e.timeout().decrement());
        changed |= entriesByDistance.removeIf(e -> e.timeout().intValue() <= 0);
    }

    public void receivePortInfo(String filter, BlockPos connection) {
        insert(new RoutingTableEntry(filter, 0, connection, new MutableInt(ENTRY_TIMEOUT), true));
    }

    public void advertiseTo(BlockPos connection, ChainConveyorRoutingTable other) {
        for (RoutingTableEntry e : entriesByDistance) {
            if (connection.equals(e.nextConnection())) continue;
            other.insert(new RoutingTableEntry(e.port(), e.distance() + 1, connection.multiply(-1),
                    new MutableInt(ENTRY_TIMEOUT), false));
        }
    }

    // Replaces an entry for the same port and connection, else adds it, keeping the list sorted by distance.
    public void insert(RoutingTableEntry entry) {
        entriesByDistance.removeIf(e -> e.port().equals(entry.port()) && e.nextConnection().equals(entry.nextConnection()));
        int i = 0;
        while (i < entriesByDistance.size() && entriesByDistance.get(i).distance() <= entry.distance()) i++;
        entriesByDistance.add(i, entry);
        changed = true;
    }
}
