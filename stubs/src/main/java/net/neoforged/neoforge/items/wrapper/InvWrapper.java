// Stand-in for NeoForge's InvWrapper: a vanilla Container seen as an item inventory (the container itself is not read here).
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    public InvWrapper(Container inv) { this.inv = inv; }

    public Container getInv() { return inv; }
}
