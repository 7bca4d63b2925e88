// A sphere around the stretched section: y 0..len, chain radius at most 0.09375.
void flw_transformBoundingSphere(in FlwInstance i, inout vec3 center, inout float radius) {
    center = (i.pose * vec4(0.0, 0.5 * i.len, 0.0, 1.0)).xyz;
    float scale = max(length(i.pose[0].xyz), max(length(i.pose[1].xyz), length(i.pose[2].xyz)));
    radius = (0.5 * abs(i.len) + 0.1) * scale;
}
