// Stand-in for Create's FactoryPanelConnection: an arrow from one gauge (or link) to another.
package com.simibubi.create.content.logistics.factoryBoard;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class FactoryPanelConnection {
    public FactoryPanelPosition from;
    public int amount;
    public boolean success;
    public int arrowBendMode = -1;
    public List<Direction> path = new ArrayList<>();

    public FactoryPanelConnection(FactoryPanelPosition from, int amount) {
        this.from = from;
        this.amount = amount;
    }

    /**
     * Ignores all three arguments and returns the stored list, while Create works out the arrow
     * path from the two gauge positions.
     */
    public List<Direction> getPath(Level level, BlockState state, FactoryPanelPosition to) {
        return path;
    }
}
