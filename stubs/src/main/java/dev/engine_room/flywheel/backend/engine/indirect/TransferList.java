// Stand-in for Flywheel's TransferList: the pending copies of a staging buffer.
package dev.engine_room.flywheel.backend.engine.indirect;

public class TransferList {
    /**
     * Always true here; Flywheel reports whether copies are pending.
     */
    public boolean isEmpty() {
        return true;
    }

    public void reset() {
    }
}
