// Stand-in for Create's AllSpriteShifts: the sprite shifts the mod's visuals use.
package com.simibubi.create;

import net.createmod.catnip.render.SpriteShiftEntry;

public class AllSpriteShifts {
    public static final SpriteShiftEntry CRAFTER_THINGIES = new SpriteShiftEntry();
    public static final SpriteShiftEntry FACTORY_PANEL_CONNECTIONS = new SpriteShiftEntry();
}
