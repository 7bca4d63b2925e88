// Stand-in for NeoForge's FluidStack: an amount of fluid; only the empty stack is used here.
package net.neoforged.neoforge.fluids;

public class FluidStack {
    public static final FluidStack EMPTY = new FluidStack();
}
