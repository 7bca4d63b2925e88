// Stand-in for Minecraft's StringRepresentable: a value with a serialized name (Create's enums in block states).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
