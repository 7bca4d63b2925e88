// Stand-in for Minecraft's EntityDataAccessor: the id of one synced entity data slot.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {
}
