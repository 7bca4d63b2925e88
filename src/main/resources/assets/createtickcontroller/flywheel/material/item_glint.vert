// Vanilla's item glint texturing (scale 8, 10 degree tilt, scroll periods 110 and 30 at the
// default glint speed 0.5), on Flywheel's clock.
void flw_materialVertex() {
    float p = flw_renderSeconds * 8.0 * 0.5;
    flw_vertexTexCoord = mat2(0.98480775, 0.17364817, -0.17364817, 0.98480775) * (flw_vertexTexCoord * 8.0)
            + vec2(-p / 110.0, p / 30.0);
}
