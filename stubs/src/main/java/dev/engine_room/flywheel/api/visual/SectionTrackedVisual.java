// Stand-in for Flywheel's SectionTrackedVisual: a visual told which sections it depends on.
package dev.engine_room.flywheel.api.visual;

import it.unimi.dsi.fastutil.longs.LongSet;

public interface SectionTrackedVisual extends Visual {
    void setSectionCollector(SectionCollector sectionCollector);

    interface SectionCollector {
        void sections(LongSet sections);
    }
}
