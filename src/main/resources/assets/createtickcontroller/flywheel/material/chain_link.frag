// The chain material has useLight(false): the per-vertex lightmap is applied here.
void flw_materialFragment() {
    flw_fragColor *= texture(flw_lightTex, clamp(flw_fragLight, 0.5 / 16.0, 15.5 / 16.0));
}
