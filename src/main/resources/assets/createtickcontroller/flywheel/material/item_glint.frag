// The glint texture at vanilla's default glint strength 0.75; blending, cutout and fog fade
// come from the material.
void flw_materialFragment() {
    flw_fragColor.rgb *= 0.75;
}
