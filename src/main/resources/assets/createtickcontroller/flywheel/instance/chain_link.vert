// One chain section (ChainLinkInstance): the mesh runs y 0..1 with v 0/1 (near variant) or 2/3
// (far variant); the variant that does not match `far` collapses to a point and draws nothing.
void flw_instanceVertex(in FlwInstance i) {
    float v = flw_vertexTexCoord.y;
    if ((v >= 1.5) != (i.far != 0)) {
        flw_vertexPos = i.pose * vec4(0.0, 0.0, 0.0, 1.0);
        return;
    }
    float y = flw_vertexPos.y;
    flw_vertexPos = i.pose * vec4(flw_vertexPos.x, y * i.len, flw_vertexPos.z, 1.0);
    flw_vertexNormal = normalize(mat3(i.pose) * flw_vertexNormal);
    flw_vertexTexCoord.y = mod(v, 2.0) < 0.5 ? i.vTop : i.vBottom;
    flw_vertexLight = vec2(y < 0.5 ? i.light1 : i.light2) / 256.0;
}
