// Stand-in for Catnip's SuperByteBuffer: a cached, transformable block model buffer.
package net.createmod.catnip.render;

public interface SuperByteBuffer {
}
