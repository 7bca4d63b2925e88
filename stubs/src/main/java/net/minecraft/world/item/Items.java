// Stand-in for Minecraft's Items: the vanilla items the code refers to.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new AirItem();
    /**
     * A plain Item here, where Minecraft's compass is a CompassItem.
     */
    public static final Item COMPASS = new Item();
    public static final Item RECOVERY_COMPASS = new Item();
    public static final Item CLOCK = new Item();
    public static final Item PLAYER_HEAD = new Item();
    public static final Item FILLED_MAP = new MapItem();

    private Items() {}
}
