// Stand-in for Flywheel's AtomicBitSet: the thread-safe bit set of Flywheel's instancers.
package dev.engine_room.flywheel.backend.util;

import java.util.BitSet;

public class AtomicBitSet {
    private final BitSet bits = new BitSet();

    public synchronized void set(int index) {
        bits.set(index);
    }

    public synchronized void set(int fromIndex, int toIndex) {
        bits.set(fromIndex, toIndex);
    }

    public synchronized boolean get(int index) {
        return bits.get(index);
    }

    public synchronized void clear(int index) {
        bits.clear(index);
    }

    public synchronized int nextSetBit(int fromIndex) {
        return bits.nextSetBit(fromIndex);
    }

    public synchronized void clear() {
        bits.clear();
    }

    public synchronized boolean isEmpty() {
        return bits.isEmpty();
    }
}
