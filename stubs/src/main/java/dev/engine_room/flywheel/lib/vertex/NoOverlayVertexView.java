// Stand-in for Flywheel's NoOverlayVertexView: the 31-byte vertex view without overlay.
package dev.engine_room.flywheel.lib.vertex;

public class NoOverlayVertexView extends AbstractVertexView {
    @Override
    public long stride() {
        return 31;
    }
}
