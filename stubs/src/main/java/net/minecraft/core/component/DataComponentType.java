// Stand-in for Minecraft's DataComponentType: the type of an item data component.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
