// Stand-in for Create's LogisticallyLinkedBehaviour: ties a block to a logistics network.
package com.simibubi.create.content.logistics.packagerLink;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LogisticallyLinkedBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<LogisticallyLinkedBehaviour> TYPE = new BehaviourType<>();
    // Links kept alive this session, by network (what getAllPresent answers from).
    private static final Map<UUID, List<LogisticallyLinkedBehaviour>> LINKS = new ConcurrentHashMap<>();

    public enum RequestType {
        RESTOCK, REDSTONE, PLAYER
    }

    public UUID freqId;
    public int redstonePower;
    private boolean global;

    public LogisticallyLinkedBehaviour(SmartBlockEntity be, UUID freqId) {
        super(be);
        this.freqId = freqId;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    /**
     * Appends on every call and never removes, so the same link can be listed twice; Create holds
     * links in a cache whose entries expire.
     */
    public static void keepAlive(LogisticallyLinkedBehaviour behaviour) {
        if (behaviour.freqId != null) LINKS.computeIfAbsent(behaviour.freqId, k -> new ArrayList<>()).add(behaviour);
    }

    /**
     * sortByPriority is ignored: the copy keeps the order in which keepAlive added the links.
     */
    public static Collection<LogisticallyLinkedBehaviour> getAllPresent(UUID freq, boolean sortByPriority) {
        List<LogisticallyLinkedBehaviour> l = LINKS.get(freq);
        return l == null ? List.of() : new ArrayList<>(l);
    }
}
