// Stand-in for Create's ItemDrainRenderer: the item drain renderer the mod hooks.
package com.simibubi.create.content.fluids.drain;

/**
 * This class is empty and is not a block entity renderer, as Create's is.
 */
public class ItemDrainRenderer {}
