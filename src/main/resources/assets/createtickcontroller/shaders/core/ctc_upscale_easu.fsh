#version 150

// FSR 1 EASU: edge-adaptive spatial upsampling. Twelve taps around the input position are
// weighted by a Lanczos-like kernel stretched along the local edge direction, and the result is
// clamped to the four nearest input pixels.
uniform sampler2D InSampler;
uniform ivec2 InSize;
uniform ivec2 OutSize;

out vec4 fragColor;

vec3 tap(ivec2 p) {
    return texelFetch(InSampler, clamp(p, ivec2(0), InSize - 1), 0).rgb;
}

// Luma times two: 0.5 red + 1.0 green + 0.5 blue.
float luma(vec3 c) {
    return c.b * 0.5 + (c.r * 0.5 + c.g);
}

// Direction and length contribution of one of the four nearest pixels (lC), from its four
// neighbours above (lA), left (lB), right (lD) and below (lE), weighted by w.
void setF(inout vec2 dir, inout float len, float w, float lA, float lB, float lC, float lD, float lE) {
    float dc = lD - lC;
    float cb = lC - lB;
    float lenX = max(abs(dc), abs(cb));
    lenX = lenX > 0.0 ? 1.0 / lenX : 0.0;
    float dirX = lD - lB;
    dir.x += dirX * w;
    lenX = clamp(abs(dirX) * lenX, 0.0, 1.0);
    len += lenX * lenX * w;
    float ec = lE - lC;
    float ca = lC - lA;
    float lenY = max(abs(ec), abs(ca));
    lenY = lenY > 0.0 ? 1.0 / lenY : 0.0;
    float dirY = lE - lA;
    dir.y += dirY * w;
    lenY = clamp(abs(dirY) * lenY, 0.0, 1.0);
    len += lenY * lenY * w;
}

void addTap(inout vec3 aC, inout float aW, vec2 off, vec2 dir, vec2 len2, float lob, float clp, vec3 c) {
    vec2 v = vec2(off.x * dir.x + off.y * dir.y, off.x * -dir.y + off.y * dir.x) * len2;
    float d2 = min(dot(v, v), clp);
    float wB = 0.4 * d2 - 1.0;
    float wA = lob * d2 - 1.0;
    wB *= wB;
    wA *= wA;
    wB = 1.5625 * wB - 0.5625;
    float w = wB * wA;
    aC += c * w;
    aW += w;
}

void main() {
    vec2 pp = gl_FragCoord.xy * (vec2(InSize) / vec2(OutSize)) - 0.5;
    vec2 fp = floor(pp);
    pp -= fp;
    ivec2 p = ivec2(fp);
    //    b c
    //  e f g h
    //  i j k l
    //    n o
    vec3 b = tap(p + ivec2(0, -1));
    vec3 c = tap(p + ivec2(1, -1));
    vec3 e = tap(p + ivec2(-1, 0));
    vec3 f = tap(p);
    vec3 g = tap(p + ivec2(1, 0));
    vec3 h = tap(p + ivec2(2, 0));
    vec3 i = tap(p + ivec2(-1, 1));
    vec3 j = tap(p + ivec2(0, 1));
    vec3 k = tap(p + ivec2(1, 1));
    vec3 l = tap(p + ivec2(2, 1));
    vec3 n = tap(p + ivec2(0, 2));
    vec3 o = tap(p + ivec2(1, 2));
    float bL = luma(b), cL = luma(c), eL = luma(e), fL = luma(f), gL = luma(g), hL = luma(h);
    float iL = luma(i), jL = luma(j), kL = luma(k), lL = luma(l), nL = luma(n), oL = luma(o);

    vec2 dir = vec2(0.0);
    float len = 0.0;
    setF(dir, len, (1.0 - pp.x) * (1.0 - pp.y), bL, eL, fL, gL, jL);
    setF(dir, len, pp.x * (1.0 - pp.y), cL, fL, gL, hL, kL);
    setF(dir, len, (1.0 - pp.x) * pp.y, fL, iL, jL, kL, nL);
    setF(dir, len, pp.x * pp.y, gL, jL, kL, lL, oL);

    // Normalised direction; no direction at all reads as horizontal.
    float dirR = dot(dir, dir);
    if (dirR < 1.0 / 32768.0) {
        dir = vec2(1.0, 0.0);
    } else {
        dir *= inversesqrt(dirR);
    }
    len = len * 0.5;
    len *= len;
    float stretch = dot(dir, dir) / max(abs(dir.x), abs(dir.y));
    vec2 len2 = vec2(1.0 + (stretch - 1.0) * len, 1.0 - 0.5 * len);
    float lob = 0.5 + ((1.0 / 4.0 - 0.04) - 0.5) * len;
    float clp = 1.0 / lob;

    vec3 aC = vec3(0.0);
    float aW = 0.0;
    addTap(aC, aW, vec2(0.0, -1.0) - pp, dir, len2, lob, clp, b);
    addTap(aC, aW, vec2(1.0, -1.0) - pp, dir, len2, lob, clp, c);
    addTap(aC, aW, vec2(-1.0, 1.0) - pp, dir, len2, lob, clp, i);
    addTap(aC, aW, vec2(0.0, 1.0) - pp, dir, len2, lob, clp, j);
    addTap(aC, aW, vec2(0.0, 0.0) - pp, dir, len2, lob, clp, f);
    addTap(aC, aW, vec2(-1.0, 0.0) - pp, dir, len2, lob, clp, e);
    addTap(aC, aW, vec2(1.0, 1.0) - pp, dir, len2, lob, clp, k);
    addTap(aC, aW, vec2(2.0, 1.0) - pp, dir, len2, lob, clp, l);
    addTap(aC, aW, vec2(2.0, 0.0) - pp, dir, len2, lob, clp, h);
    addTap(aC, aW, vec2(1.0, 0.0) - pp, dir, len2, lob, clp, g);
    addTap(aC, aW, vec2(1.0, 2.0) - pp, dir, len2, lob, clp, o);
    addTap(aC, aW, vec2(0.0, 2.0) - pp, dir, len2, lob, clp, n);

    // Clamped to the four nearest pixels, so the kernel's negative lobes cannot ring.
    vec3 mn = min(min(f, g), min(j, k));
    vec3 mx = max(max(f, g), max(j, k));
    vec3 outC = aW != 0.0 ? aC / aW : f;
    fragColor = vec4(clamp(outC, mn, mx), 1.0);
}
