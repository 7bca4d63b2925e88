// Stand-in for Flywheel's FullVertexView: the 36-byte vertex view with overlay.
package dev.engine_room.flywheel.lib.vertex;

public class FullVertexView extends AbstractVertexView {
    // The per-vertex setters write nothing here.
    public void x(int index, float x) {
    }

    public void y(int index, float y) {
    }

    public void z(int index, float z) {
    }

    public void r(int index, float r) {
    }

    public void g(int index, float g) {
    }

    public void b(int index, float b) {
    }

    public void a(int index, float a) {
    }

    public void u(int index, float u) {
    }

    public void v(int index, float v) {
    }

    public void overlay(int index, int overlay) {
    }

    public void light(int index, int light) {
    }

    public void normalX(int index, float normalX) {
    }

    public void normalY(int index, float normalY) {
    }

    public void normalZ(int index, float normalZ) {
    }

    @Override
    public long stride() {
        return 36;
    }
}
