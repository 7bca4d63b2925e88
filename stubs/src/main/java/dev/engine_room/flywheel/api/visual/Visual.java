// Stand-in for Flywheel's Visual: the base of every visual the mod builds.
package dev.engine_room.flywheel.api.visual;

public interface Visual {
    void update(float partialTick);

    void delete();
}
