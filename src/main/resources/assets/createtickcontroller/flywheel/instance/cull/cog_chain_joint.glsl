// A sphere around the joint's eight points.
void flw_transformBoundingSphere(in FlwInstance i, inout vec3 center, inout float radius) {
    vec3 c = vec3(0.0);
    for (int k = 0; k < 4; k++) {
        c += i.ptsE[k].xyz + i.ptsF[k].xyz;
    }
    c *= 0.125;
    float r = 0.0;
    for (int k = 0; k < 4; k++) {
        r = max(r, max(distance(c, i.ptsE[k].xyz), distance(c, i.ptsF[k].xyz)));
    }
    center = (i.pose * vec4(c, 1.0)).xyz;
    float scale = max(length(i.pose[0].xyz), max(length(i.pose[1].xyz), length(i.pose[2].xyz)));
    radius = (r + 0.1) * scale;
}
