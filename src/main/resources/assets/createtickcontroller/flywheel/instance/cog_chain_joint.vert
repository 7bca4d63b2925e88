// One cogwheel chain joint (CogChainJointInstance): mesh x is the point index k, taken from the
// columns of ptsE (k < 4) or ptsF (k >= 4); v 0/1 picks vTop/vBottom.
void flw_instanceVertex(in FlwInstance i) {
    int k = int(flw_vertexPos.x + 0.5);
    vec3 p = k < 4 ? i.ptsE[k].xyz : i.ptsF[k - 4].xyz;
    flw_vertexPos = i.pose * vec4(p, 1.0);
    flw_vertexNormal = normalize(mat3(i.pose) * flw_vertexNormal);
    flw_vertexTexCoord.y = mod(flw_vertexTexCoord.y, 2.0) < 0.5 ? i.vTop : i.vBottom;
    flw_vertexLight = vec2(i.light) / 256.0;
}
