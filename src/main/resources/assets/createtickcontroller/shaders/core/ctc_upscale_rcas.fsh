#version 150

// FSR 1 RCAS: robust contrast-adaptive sharpening of the output-sized EASU result.
uniform sampler2D InSampler;
uniform ivec2 OutSize;
// exp2(-stops): 1.0 is the strongest sharpening.
uniform float Sharpness;

out vec4 fragColor;

// Largest negative lobe RCAS allows (0.25 - 1/16).
const float RCAS_LIMIT = 0.1875;

vec3 tap(ivec2 p) {
    return texelFetch(InSampler, clamp(p, ivec2(0), OutSize - 1), 0).rgb;
}

void main() {
    ivec2 ip = ivec2(gl_FragCoord.xy);
    vec3 b = tap(ip + ivec2(0, -1));
    vec3 d = tap(ip + ivec2(-1, 0));
    vec3 e = tap(ip);
    vec3 f = tap(ip + ivec2(1, 0));
    vec3 h = tap(ip + ivec2(0, 1));
    vec3 mn4 = min(min(b, d), min(f, h));
    vec3 mx4 = max(max(b, d), max(f, h));
    // The lobe that keeps the ring of four inside 0..1 after sharpening.
    vec3 hitMin = mn4 / max(4.0 * mx4, vec3(1.0e-5));
    vec3 hitMax = (1.0 - mx4) / min(4.0 * mn4 - 4.0, vec3(-1.0e-5));
    vec3 lobeRGB = max(-hitMin, hitMax);
    float lobe = max(-RCAS_LIMIT, min(max(lobeRGB.r, max(lobeRGB.g, lobeRGB.b)), 0.0)) * Sharpness;
    vec3 c = (lobe * (b + d + f + h) + e) / (4.0 * lobe + 1.0);
    fragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
}
