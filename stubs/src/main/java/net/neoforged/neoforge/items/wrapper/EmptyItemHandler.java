// Stand-in for NeoForge's EmptyItemHandler: the shared inventory with no slots.
package net.neoforged.neoforge.items.wrapper;

import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class EmptyItemHandler implements IItemHandlerModifiable {
    public static final EmptyItemHandler INSTANCE = new EmptyItemHandler();
}
