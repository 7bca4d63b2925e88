// Stand-in for Create's FactoryPanelBehaviour: one factory gauge, its target, links and state.
package com.simibubi.create.content.logistics.factoryBoard;

import com.simibubi.create.content.logistics.packagerLink.RequestPromiseQueue;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class FactoryPanelBehaviour extends FilteringBehaviour {
    public static final BehaviourType<FactoryPanelBehaviour> TOP_LEFT = new BehaviourType<>();
    public static final BehaviourType<FactoryPanelBehaviour> TOP_RIGHT = new BehaviourType<>();
    public static final BehaviourType<FactoryPanelBehaviour> BOTTOM_LEFT = new BehaviourType<>();
    public static final BehaviourType<FactoryPanelBehaviour> BOTTOM_RIGHT = new BehaviourType<>();

    public FactoryPanelBlock.PanelSlot slot;
    public UUID network;
    public Map<FactoryPanelPosition, FactoryPanelConnection> targetedBy = new HashMap<>();
    public Map<BlockPos, FactoryPanelConnection> targetedByLinks = new HashMap<>();
    public boolean active;
    public int count;
    public boolean upTo = true;
    public boolean satisfied;
    public boolean promisedSatisfied;
    public boolean waitingForNetwork;
    public boolean redstonePowered;
    public String recipeAddress = "";
    public int promiseClearingInterval = -1;
    public RequestPromiseQueue restockerPromises = new RequestPromiseQueue();
    public LerpedFloat bulb = LerpedFloat.linear();
    private int timer;
    private int lastReportedUnloadedLinks;
    private int lastReportedLevelInStorage;
    private int lastReportedPromises;

    public FactoryPanelBehaviour(SmartBlockEntity be, FactoryPanelBlock.PanelSlot slot) {
        super(be, null);
        this.slot = slot;
    }

    /**
     * Always returns null in this stub, unlike Create, which looks up the support behaviour on the
     * block entity at the connection's source position.
     */
    public static FactoryPanelSupportBehaviour linkAt(Level level, FactoryPanelConnection connection) {
        return null;
    }

    @Override
    public BehaviourType<?> getType() {
        return switch (slot) {
            case TOP_LEFT -> TOP_LEFT;
            case TOP_RIGHT -> TOP_RIGHT;
            case BOTTOM_LEFT -> BOTTOM_LEFT;
            case BOTTOM_RIGHT -> BOTTOM_RIGHT;
        };
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public FactoryPanelPosition getPanelPosition() {
        return new FactoryPanelPosition(getPos(), slot);
    }

    public int getAmount() {
        return count;
    }

    public boolean isMissingAddress() {
        return false;
    }

    public int getIngredientStatusColor() {
        return 0x888898;
    }

    /**
     * Empty here, while Create's version is where the gauge checks its stock and sends its
     * requests.
     */
    public void tickRequests() {
    }

    public int getPromised() {
        return lastReportedPromises;
    }
}
