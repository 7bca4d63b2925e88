package com.example.createtickcontroller.client;

import com.goldskinmc.lightworks.beam.BeamFrame;
import com.goldskinmc.lightworks.beam.ConeFalloff;
import com.goldskinmc.lightworks.light.BeamTrace;
import com.goldskinmc.lightworks.light.ClientBeam;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LightworksBeams {
    private static final Logger LOG = LoggerFactory.getLogger("createtickcontroller");
    public static final int RIM = 24;

    // Upper bound of quads per beam: rim quads, torn wedges, fringe quads and the cap.
    private static final int MAX_CALLS = RIM * 3 + 1;

    // How each corner's alpha is computed at draw time; the quad interpolates between its corners.
    private static final byte K_ALPHA = 0;   // alpha, times the overshoot fade under 1.1.0
    private static final byte K_SCALED = 1;  // alpha * factor, times the overshoot fade under 1.1.0
    private static final byte K_ZERO = 2;    // 0
    private static final byte K_CAP = 3;     // alpha * factor
    private static final byte K_FRINGE = 4;  // alpha * factor * w1 / w2 * overshoot fade

    // Minimum clip w for screen-space tests, and the sine below which a triangle is too thin to cull.
    private static final double CULL_W_MIN = 0.1;
    private static final double CULL_SIN = 0.02;

    // Set once the fast path failed; the mod then draws its beams itself.
    private static boolean disabled;

    // Tangent of a 10 degree half angle.
    public static final double NARROW_SPREAD = Math.tan(Math.toRadians(10.0D));

    // The sky's brightness mapped to 0..1; 0 without a level.
    public static float daylight() {
        ClientLevel level = Minecraft.getInstance().level;
        // A sky darkening of 0.2 or less maps to 0; 0.6 gives (0.6 - 0.2) / 0.8 = 0.5.
        return level == null ? 0f : Mth.clamp((level.getSkyDarken(1f) - 0.2f) / 0.8f, 0f, 1f);
    }

    private static int lightworksVersion = -1;

    /**
     * Detection runs once and caches 101, 110 or 0; any other version, a missing mod or a failing
     * lookup gives 0, which makes usable() false.
     */
    public static boolean v110() {
        int v = lightworksVersion;
        if (v < 0) {
            String s; try { s = ModList.get().getModContainerById("lightworks").map(c -> c.getModInfo().getVersion().toString()).orElse(null); } catch (Throwable t) { s = null; }
            lightworksVersion = v = "1.0.1".equals(s) ? 101 : "1.1.0".equals(s) ? 110 : 0;
        }
        return v == 110;
    }

    // Lifts a colour channel 30% of the way toward full.
    public static float mix(float channel) {
        // 0.5 becomes 0.65, 0 becomes 0.3, 1 stays 1.
        return channel + (1f - channel) * 0.3f;
    }

    private LightworksBeams() {
    }

    public static final class Cache {
        boolean valid;
        int lensX;
        int lensY;
        int lensZ;
        int axisX;
        int axisY;
        int axisZ;
        int lensHalf;
        ConeFalloff shape;
        final int[] rimLength = new int[LightworksBeams.RIM];
        final boolean[] rimHit = new boolean[LightworksBeams.RIM];
        boolean v110;
        boolean hintNull;
        long hint0;
        long hint1;
        long hint2;
        int sideReach;
        float narrow;
        final Vector3f lens2 = new Vector3f();
        final Vector3f[] start = LightworksBeams.vectors(LightworksBeams.RIM);
        final Vector3f[] end = LightworksBeams.vectors(LightworksBeams.RIM);
        final Vector3f[] dir = LightworksBeams.vectors(LightworksBeams.RIM);
        final Vector3f[] mid = LightworksBeams.vectors(LightworksBeams.RIM);
        final float[] len = new float[LightworksBeams.RIM];
        final float[] g = new float[LightworksBeams.RIM];
        final boolean[] torn = new boolean[LightworksBeams.RIM];
        final float[] orig = new float[LightworksBeams.RIM];
        final float[] ov = new float[LightworksBeams.RIM];
        // Fringe of each ray cut at the side reach.
        final float[] fringeG = new float[LightworksBeams.RIM];
        final float[] fringeW1 = new float[LightworksBeams.RIM];
        final Vector3f[] fringeEnd = LightworksBeams.vectors(LightworksBeams.RIM);
        final boolean[] past = new boolean[LightworksBeams.RIM];
        int calls;
        // Point indices and points of each quad's four corners.
        final int[] qi = new int[MAX_CALLS * 4];
        final Vector3f[] qa = new Vector3f[MAX_CALLS];
        final Vector3f[] qb = new Vector3f[MAX_CALLS];
        final Vector3f[] qc = new Vector3f[MAX_CALLS];
        final Vector3f[] qd = new Vector3f[MAX_CALLS];
        // Per-corner alpha kind and factors.
        final byte[] kind = new byte[MAX_CALLS * 4];
        final float[] factor = new float[MAX_CALLS * 4];
        final float[] factorOv = new float[MAX_CALLS * 4];
        final float[] factorW1 = new float[MAX_CALLS * 4];
        final float[] factorW2 = new float[MAX_CALLS * 4];
        // Front and back cross products of each quad, computed once per build.
        final float[] cross = new float[MAX_CALLS * 2 * 3];

        public boolean isValid() {
            return this.valid;
        }
    }

    // Snapshot of the beam's rim, filled on each prepare call.
    private static final float[] RIM_LENGTH = new float[LightworksBeams.RIM];
    private static final boolean[] RIM_HIT = new boolean[LightworksBeams.RIM];

    // Scratch from the render thread alone.
    private static final Vector3f SIDE = new Vector3f();
    private static final Vector3f UP = new Vector3f();
    private static final Vector3f W = new Vector3f();
    private static final Vector3f T1 = new Vector3f();
    private static final Vector3f T2 = new Vector3f();
    private static final Vector3f NORMAL = new Vector3f();
    private static final Vector3f VIEW = new Vector3f();
    private static final Vector3f[] P = LightworksBeams.vectors(4);
    private static final Vector3f[] V = LightworksBeams.vectors(4);

    // Per-point results of project(); the slots from CELL0 on hold the corners of the current cell.
    private static final int CELL0 = RIM * 4;
    private static final int POINTS = CELL0 + 4;
    private static final double[] CX = new double[POINTS];
    private static final double[] CY = new double[POINTS];
    private static final double[] CW = new double[POINTS];
    private static final double[] NX = new double[POINTS];
    private static final double[] NY = new double[POINTS];
    private static final double[] ND = new double[POINTS];  // rounding margin in normalized device units
    private static final double[] VX = new double[POINTS];
    private static final double[] VY = new double[POINTS];
    private static final double[] VZ = new double[POINTS];
    private static final double[] VM = new double[POINTS];  // magnitude bound for the far test's margin
    private static final int[] OUT = new int[POINTS];
    // clip * pose, reused per draw.
    private static final Matrix4f CLIP_POSE = new Matrix4f();

    private static Vector3f[] vectors(int n) {
        Vector3f[] out = new Vector3f[n];
        for (int i = 0; i < n; i++)
            out[i] = new Vector3f();
        return out;
    }

    public static boolean usable() {
        if (lightworksVersion < 0)
            v110();
        return !disabled && lightworksVersion > 0;
    }

    private static final Matrix4f CLIP = new Matrix4f();

    // Relative rounding margin for the clip tests.
    private static final double MARGIN = 1e-5D;

    // The current projection times model-view.
    public static Matrix4f clipMatrix() {
        // Returns the shared CLIP, overwritten on each call, so callers copy it to keep it.
        return CLIP.set(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
    }

    public static Cache prepare(LightworksBeamDuck duck, ClientBeam beam, Vector3f lens, Vector3f axis,
                                double narrowSpread, boolean v110, double[] sideHint, float sideReach) {
        try {
            Cache c = duck.ctc$lwBeamCache();
            if (c == null) {
                c = new Cache();
                duck.ctc$lwSetBeamCache(c);
            }
            // Shared static arrays, so this runs on the render thread only.
            for (int i = 0; i < RIM; i++) {
                RIM_LENGTH[i] = beam.rimLength(i);
                RIM_HIT[i] = beam.rimHit(i);
            }
            prepare(c, lens, axis, beam.lensHalf(), beam.shape(), RIM_LENGTH, RIM_HIT,
                    narrowSpread, v110, sideHint, sideReach);
            return c;
        } catch (RuntimeException | LinkageError e) {
            disabled = true;
            LOG.warn("[CTC] Lightworks beam fast path disabled (the mod draws its beams itself): {}", e.toString());
            return null;
        }
    }

    public static void prepare(Cache c, Vector3f lens, Vector3f axis, float lensHalf, ConeFalloff shape,
                               float[] rimLength, boolean[] rimHit, double narrowSpread) {
        prepare(c, lens, axis, lensHalf, shape, rimLength, rimHit, narrowSpread, false, null, 0f);
    }

    public static void prepare(Cache c, Vector3f lens, Vector3f axis, float lensHalf, ConeFalloff shape,
                               float[] rimLength, boolean[] rimHit, double narrowSpread, boolean v110, double[] sideHint, float sideReach) {
        // Cache key: every input compared by its raw bits.
        final boolean hintNull = !v110 || sideHint == null;
        // Raw bits make 0.0 and -0.0 different keys and let a NaN match itself; without v110 the
        // hint and reach are zeroed so they never force a rebuild.
        final long h0 = hintNull ? 0L : Double.doubleToRawLongBits(sideHint[0]);
        final long h1 = hintNull ? 0L : Double.doubleToRawLongBits(sideHint[1]);
        final long h2 = hintNull ? 0L : Double.doubleToRawLongBits(sideHint[2]);
        final int reach = v110 ? bits(sideReach) : 0;
        if (c.valid
                && c.shape == shape
                && c.lensX == bits(lens.x) && c.lensY == bits(lens.y) && c.lensZ == bits(lens.z)
                && c.axisX == bits(axis.x) && c.axisY == bits(axis.y) && c.axisZ == bits(axis.z)
                && c.lensHalf == bits(lensHalf)
                && c.v110 == v110 && c.hintNull == hintNull
                && c.hint0 == h0 && c.hint1 == h1 && c.hint2 == h2
                && c.sideReach == reach
                && sameRims(c, rimLength, rimHit))
            return;

        // Never let a half-built set show.
        c.valid = false;
        // If build throws, valid stays false and the next call rebuilds though the keys already
        // match.
        c.v110 = v110;
        c.hintNull = hintNull;
        c.hint0 = h0;
        c.hint1 = h1;
        c.hint2 = h2;
        c.sideReach = reach;
        c.shape = shape;
        c.lensX = bits(lens.x);
        c.lensY = bits(lens.y);
        c.lensZ = bits(lens.z);
        c.axisX = bits(axis.x);
        c.axisY = bits(axis.y);
        c.axisZ = bits(axis.z);
        c.lensHalf = bits(lensHalf);
        for (int i = 0; i < RIM; i++) {
            c.rimLength[i] = bits(rimLength[i]);
            c.rimHit[i] = rimHit[i];
        }

        build(c, lens, axis, lensHalf, shape, rimLength, rimHit, narrowSpread,
                v110, hintNull ? null : sideHint, sideReach);
        c.valid = true;
    }

    private static int bits(float f) {
        return Float.floatToRawIntBits(f);
    }

    private static boolean sameRims(Cache c, float[] rimLength, boolean[] rimHit) {
        for (int i = 0; i < RIM; i++)
            if (c.rimLength[i] != bits(rimLength[i]) || c.rimHit[i] != rimHit[i])
                return false;
        return true;
    }

    private static void build(Cache c, Vector3f lens, Vector3f axis, float lensHalf, ConeFalloff shape,
                              float[] rimLength, boolean[] rimHit, double narrowSpread,
                              boolean v110, double[] sideHint, float sideReach) {
        // The beam frame as Lightworks builds it.
        double[] side = v110 ? BeamFrame.side(axis.x, axis.y, axis.z, sideHint)
                : BeamFrame.side(axis.x, axis.y, axis.z);
        double[] up = BeamFrame.up(axis.x, axis.y, axis.z, side);
        Vector3f sideV = SIDE.set((float) side[0], (float) side[1], (float) side[2]);
        Vector3f upV = UP.set((float) up[0], (float) up[1], (float) up[2]);

        // Widening of the visible cone.
        float tan = (float) Math.tan(BeamTrace.visibleHalfAngle(shape));

        // Start just in front of the lens.
        Vector3f lens2 = c.lens2.set(axis).mul(0.01f).add(lens);

        // With narrowSpread 0.176 and tan 0.7 this is sqrt(0.252) ≈ 0.50; a wider cone gives a
        // smaller factor.
        c.narrow = (float) Math.min(1.0D, Math.sqrt(narrowSpread / tan));

        // Rim ray i: start on the lens, direction widened by the cone, length out to the rim (a little further on a hit).
        for (int i = 0; i < RIM; i++) {
            Vector3f w = W.set(sideV).mul((float) BeamFrame.rimU(i)).add(T1.set(upV).mul((float) BeamFrame.rimV(i)));
            c.start[i].set(w).mul(lensHalf).add(lens2);
            c.dir[i].set(w).mul(tan).add(axis).normalize();
            c.len[i] = rimLength[i] + (rimHit[i] ? 0.8f : 0f);
        }

        // With a side reach, rays that hit nothing are cut at the reach and fade out over the next 2.5 blocks.
        float reach = Float.MAX_VALUE;
        float fadeTo = Float.MAX_VALUE;
        boolean hasOrig = false;
        boolean cut = false;
        if (v110 && sideReach > 0f) {
            reach = sideReach;
            fadeTo = sideReach + 2.5f;
            // orig keeps every ray's full length, hit extension included, for overshoot and the
            // fringe.
            System.arraycopy(c.len, 0, c.orig, 0, RIM);
            hasOrig = true;
            for (int i = 0; i < RIM; i++)
                if (c.len[i] > reach && !rimHit[i]) {
                    c.len[i] = reach;
                    cut = true;
                }
        }

        // Ray ends, alpha at the end, and the overshoot fade.
        for (int i = 0; i < RIM; i++) {
            c.end[i].set(c.dir[i]).mul(c.len[i]).add(c.start[i]);
            c.g[i] = alphaAt(1f, shape, c.len[i]);
            // Without a positive side reach orig is not filled, so overshoot gets null and returns
            // 1.
            c.ov[i] = v110 ? overshoot(hasOrig ? c.orig : null, i, sideReach) : 1f;
        }

        c.calls = 0;
        for (int i = 0; i < RIM; i++) {
            // Ray RIM - 1 pairs with ray 0 to close the ring.
            int j = (i + 1) % RIM;
            float mn = Math.min(c.len[i], c.len[j]);
            c.torn[i] = false;
            // Lengths 5 and 8 differ by 1.5 or more, so that pair is torn and the long ray split
            // at 5.
            if (Math.max(c.len[i], c.len[j]) - mn < 1.5f) {
                // One quad between neighbouring rays: the two starts, then the two ends.
                int k = call(c, i, j, RIM + j, RIM + i);
                corner(c, k, 0, K_ALPHA, 0f, c.ov[i]);
                corner(c, k, 1, K_ALPHA, 0f, c.ov[j]);
                corner(c, k, 2, K_SCALED, c.g[j], c.ov[j]);
                corner(c, k, 3, K_SCALED, c.g[i], c.ov[i]);
            } else {
                c.torn[i] = true;
                // Lengths too far apart: the long ray is split at the short length, with a wedge beyond it.
                int shortRim = c.len[i] < c.len[j] ? i : j;
                int longRim = shortRim == i ? j : i;
                c.mid[i].set(c.dir[longRim]).mul(mn).add(c.start[longRim]);
                float gMid = alphaAt(1f, shape, mn);
                float ovMid = c.ov[longRim];       // on the long rim's ray, so its overshoot

                // From the starts up to the split.
                int di = i == longRim ? RIM * 2 + i : RIM + i;
                int cj = j == longRim ? RIM * 2 + i : RIM + j;
                int k = call(c, i, j, cj, di);
                corner(c, k, 0, K_ALPHA, 0f, c.ov[i]);
                corner(c, k, 1, K_ALPHA, 0f, c.ov[j]);
                corner(c, k, 2, K_SCALED, j == longRim ? gMid : c.g[j], j == longRim ? ovMid : c.ov[j]);
                corner(c, k, 3, K_SCALED, i == longRim ? gMid : c.g[i], i == longRim ? ovMid : c.ov[i]);
                // The wedge from the short ray's end past the split to the long ray's end.
                k = call(c, RIM + shortRim, RIM * 2 + i, RIM + longRim, RIM + shortRim);
                corner(c, k, 0, K_ZERO, 0f, 0f);
                corner(c, k, 1, K_SCALED, gMid, ovMid);
                corner(c, k, 2, K_SCALED, c.g[longRim], c.ov[longRim]);
                corner(c, k, 3, K_ZERO, 0f, 0f);
            }
        }

        // Fringe quads from the cut ends out to where the fade ends.
        Arrays.fill(c.past, false);
        if (cut) {
            // w2 is 2.5 up to float rounding, so the K_FRINGE division never sees zero.
            float w2 = fadeTo - reach;
            for (int i = 0; i < RIM; i++) {
                c.past[i] = c.orig[i] > c.len[i];
                if (c.past[i]) {
                    // With reach 10 and fade to 12.5, a full length of 11 ends the fringe at 11
                    // with W1 = 1.5, so the outer alpha is 1.5 / 2.5 = 0.6 of fringeG; a length of
                    // 14 ends at 12.5 with W1 = 0 and alpha 0.
                    float l = Math.min(c.orig[i], fadeTo);
                    c.fringeEnd[i].set(c.dir[i]).mul(l).add(c.start[i]);
                    c.fringeG[i] = alphaAt(1f, shape, l);
                    c.fringeW1[i] = fadeTo - l;
                }
            }
            for (int i = 0; i < RIM; i++) {
                int j = (i + 1) % RIM;
                if (!c.past[i] && !c.past[j])
                    continue;
                // A ray that was not cut keeps its cut end as the outer corner, so the quad
                // narrows to a triangle with zero alpha on that side.
                int k = call(c, RIM + i, RIM + j,
                        c.past[j] ? RIM * 3 + j : RIM + j,
                        c.past[i] ? RIM * 3 + i : RIM + i);
                fringeCorners(c, k, 0, 3, i, w2);
                fringeCorners(c, k, 1, 2, j, w2);
            }
        }

        // A cap across four start points of the lens.
        int cap = call(c, 0, 6, 12, 18);
        for (int q = 0; q < 4; q++)
            corner(c, cap, q, K_CAP, 0.5f, 0f);
    }

    // One side of a fringe quad: lit at the cut end, fading at the fringe end; both zero when ray r was not cut.
    private static void fringeCorners(Cache c, int k, int startCorner, int endCorner, int r, float w2) {
        if (c.past[r]) {
            corner(c, k, startCorner, K_SCALED, c.g[r], c.ov[r]);
            corner(c, k, endCorner, K_FRINGE, c.fringeG[r], c.ov[r]);
            // corner() clears the fringe widths, so they are set after it.
            c.factorW1[4 * k + endCorner] = c.fringeW1[r];
            c.factorW2[4 * k + endCorner] = w2;
        } else {
            corner(c, k, startCorner, K_ZERO, 0f, 0f);
            corner(c, k, endCorner, K_ZERO, 0f, 0f);
        }
    }

    // Fade for a ray whose full length runs past the reach; 1 when it does not.
    static float overshoot(float[] orig, int i, float reach) {
        if (orig == null || orig[i] <= reach)
            return 1f;
        // Applies to every ray whose full length passes the reach, hit or not: with reach 10 a
        // length of 14 gives 1 - 4 / 12 ≈ 0.67, and 22 or more gives 0.
        return Math.max(0f, 1f - (orig[i] - reach) / (reach + 2.0f));
    }

    private static int call(Cache c, int ia, int ib, int ic, int id) {
        int idx = c.calls++;
        Vector3f a = point(c, ia);
        Vector3f b = point(c, ib);
        Vector3f cc = point(c, ic);
        Vector3f d = point(c, id);
        c.qi[4 * idx] = ia;
        c.qi[4 * idx + 1] = ib;
        c.qi[4 * idx + 2] = ic;
        c.qi[4 * idx + 3] = id;
        // The quad holds the cache's own point vectors, not copies.
        c.qa[idx] = a;
        c.qb[idx] = b;
        c.qc[idx] = cc;
        c.qd[idx] = d;
        // Cross products for the front and the back winding.
        Vector3f front = T1.set(b).sub(a).cross(T2.set(d).sub(a));
        c.cross[6 * idx] = front.x;
        c.cross[6 * idx + 1] = front.y;
        c.cross[6 * idx + 2] = front.z;
        Vector3f back = T1.set(a).sub(b).cross(T2.set(cc).sub(b));
        c.cross[6 * idx + 3] = back.x;
        c.cross[6 * idx + 4] = back.y;
        c.cross[6 * idx + 5] = back.z;
        return idx;
    }

    private static Vector3f point(Cache c, int i) {
        // Index layout: [0, RIM) ray starts, [RIM, 2 RIM) ray ends, [2 RIM, 3 RIM) mid points, [3
        // RIM, 4 RIM) fringe ends; CELL0 = 96 follows them.
        return i < RIM ? c.start[i] : i < RIM * 2 ? c.end[i - RIM] : i < RIM * 3 ? c.mid[i - RIM * 2] : c.fringeEnd[i - RIM * 3];
    }

    // Mid points exist only for torn pairs, fringe ends only for cut rays.
    private static boolean used(Cache c, int i) {
        return i < RIM * 2 || (i < RIM * 3 ? c.torn[i - RIM * 2] : c.past[i - RIM * 3]);
    }

    // Sets one corner's alpha kind and factors, clearing the fringe widths.
    private static void corner(Cache c, int k, int q, byte kind, float factor, float ov) {
        c.kind[4 * k + q] = kind;
        c.factor[4 * k + q] = factor;
        c.factorOv[4 * k + q] = ov;
        c.factorW1[4 * k + q] = 0f;
        c.factorW2[4 * k + q] = 0f;
    }

    // Alpha along the axis at a length, relative to the lens, with a linear fade over the range.
    static float alphaAt(float alpha, ConeFalloff shape, float len) {
        double axis = shape.onAxis(1e-3D);
        // Falloff at len over that at 1e-3, capped at 1; 0 when the latter is not positive.
        double ratio = axis > 0.0D ? Math.min(1.0D, shape.onAxis(len) / axis) : 0.0D;
        // At len = range the linear part is 0.4; beyond range / 0.6 it is 0.
        return alpha * (float) (ratio * Math.max(0.0D, 1.0D - 0.6f * len / shape.range()));
    }

    public static void draw(Cache c, VertexConsumer vc, Matrix4f m, Matrix4f clip, float alpha, boolean preview,
                            float r, float g, float b) {
        // Narrow beams draw fainter, except in previews.
        if (!preview)
            alpha *= c.narrow;

        // Without a clip matrix nothing is culled or split by screen tests, and OUT is not read.
        Matrix4f k4 = null;
        double scale = 0.0D;
        if (clip != null) {
            k4 = CLIP_POSE.set(clip).mul(m);
            scale = marginScale(m, clip);
            // Project every used point once; skip the beam when all lie outside one clip plane.
            int all = 0x3F;
            for (int i = 0; i < CELL0; i++) {
                // Unused mid and fringe slots may hold points from an earlier build and must not
                // take part.
                if (!used(c, i))
                    continue;
                Vector3f p = point(c, i);
                project(k4, m, scale, i, p.x, p.y, p.z);
                all &= OUT[i];
            }
            if (all != 0)
                return;
        }

        for (int k = 0; k < c.calls; k++) {
            float fa = cornerAlpha(c, 4 * k, alpha);
            float fb = cornerAlpha(c, 4 * k + 1, alpha);
            float fc = cornerAlpha(c, 4 * k + 2, alpha);
            float fd = cornerAlpha(c, 4 * k + 3, alpha);
            Vector3f qa = c.qa[k];
            Vector3f qb = c.qb[k];
            Vector3f qc = c.qc[k];
            Vector3f qd = c.qd[k];
            int ia = c.qi[4 * k];
            int ib = c.qi[4 * k + 1];
            int ic = c.qi[4 * k + 2];
            int id = c.qi[4 * k + 3];
            // Both windings, so the quad shows from either side.
            side(vc, m, k4, scale, qa, qb, qc, qd, ia, ib, ic, id, fa, fb, fc, fd, r, g, b, c.cross, 6 * k);
            side(vc, m, k4, scale, qb, qa, qd, qc, ib, ia, id, ic, fb, fa, fd, fc, r, g, b, c.cross, 6 * k + 3);
        }
    }

    private static float cornerAlpha(Cache c, int i, float alpha) {
        switch (c.kind[i]) {
            case K_ALPHA:
                // Under 1.1.0 the overshoot fade applies; otherwise factorOv is ignored.
                return c.v110 ? alpha * c.factorOv[i] : alpha;
            case K_SCALED: {
                float v = alpha * c.factor[i];
                return c.v110 ? v * c.factorOv[i] : v;
            }
            case K_CAP:
                return alpha * c.factor[i];
            case K_FRINGE:
                return alpha * c.factor[i] * c.factorW1[i] / c.factorW2[i] * c.factorOv[i];
            default:
                return 0f;
        }
    }

    // Draws one winding of a quad, split into cells when it comes near the camera.
    private static void side(VertexConsumer vc, Matrix4f m, Matrix4f k4, double scale,
                             Vector3f a, Vector3f b, Vector3f c, Vector3f d,
                             int ia, int ib, int ic, int id, float fa, float fb, float fc, float fd,
                             float r, float g, float bl, float[] cross, int ci) {
        boolean dropOneCell = false;
        if (k4 != null) {
            if ((OUT[ia] & OUT[ib] & OUT[ic] & OUT[id]) != 0)
                return;

            // Both triangles culled on screen: drop the quad unless it may come near the camera.
            if (tri(ia, ib, ic) && (a == d || tri(ic, id, ia))) {
                if (farFromCamera(ia, ib, ic, id))
                    return;
                // Such a quad is then drawn only through cells, each culled again on its own.
                dropOneCell = true;
            }
        }

        // View-space normal.
        Vector3f n = NORMAL.set(cross[ci], cross[ci + 1], cross[ci + 2]);
        m.transformDirection(n);
        // A degenerate quad keeps a zero normal, which gives emit's lowest edge fade of 0.4.
        if (n.lengthSquared() > 1e-12f)
            n.normalize();

        int cellsU = 1;
        int cellsV = 1;
        boolean near = nearCamera(m, n, a, b, c, d);
        if (near) {
            // Cells at most 0.75 blocks per edge, at most 64 per direction; an edge of 6 blocks
            // gives ceil(6 / 0.75) = 8 cells.
            cellsU = Mth.clamp(Mth.ceil(Math.max(a.distance(d), b.distance(c)) / MAX_CELL), 1, MAX_CELLS);
            cellsV = Mth.clamp(Mth.ceil(Math.max(a.distance(b), d.distance(c)) / MAX_CELL), 1, MAX_CELLS);
        } else if (dropOneCell) {
            return;
        }

        for (int i = 0; i < cellsU; i++) {
            float u0 = i / (float) cellsU;
            float u1 = (i + 1) / (float) cellsU;
            for (int j = 0; j < cellsV; j++) {
                float v0 = j / (float) cellsV;
                float v1 = (j + 1) / (float) cellsV;
                point(P[0], a, b, c, d, u0, v0);
                point(P[1], a, b, c, d, u0, v1);
                point(P[2], a, b, c, d, u1, v1);
                point(P[3], a, b, c, d, u1, v0);
                // cellDropped fills the slots from CELL0 on, which tri then reads.
                if (near && k4 != null && cellDropped(k4, scale))
                    continue;
                for (int q = 0; q < 4; q++) {
                    float u = q < 2 ? u0 : u1;
                    float v = q == 0 || q == 3 ? v0 : v1;
                    emit(vc, m, P[q], m.transformPosition(V[q].set(P[q])), n,
                            blend(fa, fb, fc, fd, u, v), r, g, bl);
                }
            }
        }
    }

    // Whether any part of the quad comes within 4.75 blocks of the eye.
    private static boolean nearCamera(Matrix4f m, Vector3f n, Vector3f a, Vector3f b, Vector3f c, Vector3f d) {
        // A plane 4 or more blocks from the eye rules the quad out before any sampling.
        if (Math.abs(m.transformPosition(VIEW.set(a)).dot(n)) >= 4f)
            return false;
        if (farFromCamera(m, a, b, c, d))
            return false;
        // Samples a 9 by 9 grid in steps of 1/8; the quad counts as near only when a sample lies
        // within 4.75 blocks.
        for (int i = 0; i <= 8; i++)
            for (int j = 0; j <= 8; j++) {
                point(VIEW, a, b, c, d, i / 8f, j / 8f);
                if (m.transformPosition(VIEW).length() < 4.75f)
                    return true;
            }
        return false;
    }

    // Conservative test that the quad's view-space bounding box lies beyond the near distance, with a rounding margin.
    private static boolean farFromCamera(Matrix4f m, Vector3f a, Vector3f b, Vector3f c, Vector3f d) {
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        double model = 0.0D;
        for (int q = 0; q < 4; q++) {
            Vector3f p = q == 0 ? a : q == 1 ? b : q == 2 ? c : d;
            double px = p.x;
            double py = p.y;
            double pz = p.z;
            double x = m.m00() * px + m.m10() * py + m.m20() * pz + m.m30();
            double y = m.m01() * px + m.m11() * py + m.m21() * pz + m.m31();
            double z = m.m02() * px + m.m12() * py + m.m22() * pz + m.m32();
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
            model = Math.max(model, Math.max(Math.abs(px), Math.max(Math.abs(py), Math.abs(pz))));
        }
        double scale = 0.0D;
        scale = Math.max(scale, Math.abs(m.m00()) + Math.abs(m.m10()) + Math.abs(m.m20()));
        scale = Math.max(scale, Math.abs(m.m01()) + Math.abs(m.m11()) + Math.abs(m.m21()));
        scale = Math.max(scale, Math.abs(m.m02()) + Math.abs(m.m12()) + Math.abs(m.m22()));
        // Magnitudes that bound the rounding error of the view-space positions.
        double magnitude = model * scale + Math.abs(m.m30()) + Math.abs(m.m31()) + Math.abs(m.m32())
                + Math.max(Math.max(Math.abs(minX), Math.abs(maxX)),
                Math.max(Math.max(Math.abs(minY), Math.abs(maxY)), Math.max(Math.abs(minZ), Math.abs(maxZ))));
        // Distance from the box to the eye at the origin per axis; 0 when the box spans zero on
        // that axis.
        double dx = minX > 0.0D ? minX : maxX < 0.0D ? -maxX : 0.0D;
        double dy = minY > 0.0D ? minY : maxY < 0.0D ? -maxY : 0.0D;
        double dz = minZ > 0.0D ? minZ : maxZ < 0.0D ? -maxZ : 0.0D;
        // Slightly beyond the 4.75 that nearCamera samples against, plus a relative margin.
        double limit = 4.751D + 0.0001D * magnitude;
        return dx * dx + dy * dy + dz * dz > limit * limit;
    }

    // Projects a point to clip space and stores its outcode and screen position, and with m also its view-space position.
    private static void project(Matrix4f k, Matrix4f m, double scale, int i,
                                double x, double y, double z) {
        double cx = k.m00() * x + k.m10() * y + k.m20() * z + k.m30();
        double cy = k.m01() * x + k.m11() * y + k.m21() * z + k.m31();
        double cz = k.m02() * x + k.m12() * y + k.m22() * z + k.m32();
        double cw = k.m03() * x + k.m13() * y + k.m23() * z + k.m33();
        // Rounding margin from the magnitudes going into the products.
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double az = Math.abs(z);
        // q bounds the summed absolute view-space coordinates from M_ABS, so marginScale must have
        // run for the current m first.
        double q = M_ABS[0] * ax + M_ABS[1] * ay + M_ABS[2] * az + M_ABS[3]
                + M_ABS[4] * ax + M_ABS[5] * ay + M_ABS[6] * az + M_ABS[7]
                + M_ABS[8] * ax + M_ABS[9] * ay + M_ABS[10] * az + M_ABS[11];
        double mg = MARGIN * scale * (q + 1.0D);
        if (m != null) {
            double vx = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
            double vy = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
            double vz = m.m02() * x + m.m12() * y + m.m22() * z + m.m32();
            VX[i] = vx;
            VY[i] = vy;
            VZ[i] = vz;
            // Cell corners are projected with m null, so their VX, VY, VZ and VM slots are never
            // filled; the index-based far test reads only quad points.
            VM[i] = q + Math.abs(vx) + Math.abs(vy) + Math.abs(vz);
        }
        // Outcode over all six clip planes, counting a point as out only beyond the margin.
        int bits = 0;
        // Bits 1 and 2 mark x below -w and above w, 4 and 8 the same for y, 16 and 32 for z; a
        // point within mg of a plane counts as inside, so culling leans toward drawing.
        if (cw + cx < -mg) bits |= 1;
        if (cw - cx < -mg) bits |= 2;
        if (cw + cy < -mg) bits |= 4;
        if (cw - cy < -mg) bits |= 8;
        if (cw + cz < -mg) bits |= 16;
        if (cw - cz < -mg) bits |= 32;
        OUT[i] = bits;
        CX[i] = cx;
        CY[i] = cy;
        CW[i] = cw;
        // NX, NY and ND are written only here and keep stale values for points with w at or below
        // CULL_W_MIN, so readers check CW first.
        if (cw > CULL_W_MIN) {
            double nx = cx / cw;
            double ny = cy / cw;
            NX[i] = nx;
            NY[i] = ny;
            ND[i] = mg * (1.0D + Math.abs(nx) + Math.abs(ny)) / cw;
        }
    }

    // Whether the triangle is surely outside one clip plane or surely back-facing on screen, allowing for rounding.
    private static boolean tri(int i, int j, int k) {
        if ((OUT[i] & OUT[j] & OUT[k]) != 0)
            return true;
        // Screen positions exist only for points with w above 0.1, so a triangle with any corner
        // nearer or behind the eye is kept.
        if (!(CW[i] > CULL_W_MIN && CW[j] > CULL_W_MIN && CW[k] > CULL_W_MIN))
            return false;

        double u1x = NX[j] - NX[i];
        double u1y = NY[j] - NY[i];
        double u2x = NX[k] - NX[i];
        double u2y = NY[k] - NY[i];

        // Thin triangles are never culled.
        double area = u1x * u2y - u1y * u2x;
        // A negative signed area in normalized device units means the corners run clockwise on
        // screen; a zero, positive or NaN area keeps the triangle.
        if (!(area < 0.0D))
            return false;
        double s1 = u1x * u1x + u1y * u1y;
        double s2 = u2x * u2x + u2y * u2y;
        // 0.0004 is 0.02 (CULL_SIN) squared: the area equals |u1| |u2| times the sine of the
        // corner angle, so only triangles whose angle has a sine above 0.02 can be culled.
        if (!(area * area > 0.0004D * s1 * s2))
            return false;

        double d = 1.5D * Math.max(ND[i], Math.max(ND[j], ND[k]));
        // Culls only if the area stays negative after every corner may move by d, and the added
        // terms bound how far such a move can raise the signed area, so a triangle within rounding
        // of facing the screen is kept.
        return area + 2.0D * d * Math.sqrt(2.0D * (s1 + s2)) + 4.0D * d * d < 0.0D;
    }

    // The same far test from the view positions project() stored.
    private static boolean farFromCamera(int ia, int ib, int ic, int id) {
        double minX = Math.min(Math.min(VX[ia], VX[ib]), Math.min(VX[ic], VX[id]));
        double maxX = Math.max(Math.max(VX[ia], VX[ib]), Math.max(VX[ic], VX[id]));
        double minY = Math.min(Math.min(VY[ia], VY[ib]), Math.min(VY[ic], VY[id]));
        double maxY = Math.max(Math.max(VY[ia], VY[ib]), Math.max(VY[ic], VY[id]));
        double minZ = Math.min(Math.min(VZ[ia], VZ[ib]), Math.min(VZ[ic], VZ[id]));
        double maxZ = Math.max(Math.max(VZ[ia], VZ[ib]), Math.max(VZ[ic], VZ[id]));
        double mag = Math.max(Math.max(VM[ia], VM[ib]), Math.max(VM[ic], VM[id]));
        double dx = minX > 0.0D ? minX : maxX < 0.0D ? -maxX : 0.0D;
        double dy = minY > 0.0D ? minY : maxY < 0.0D ? -maxY : 0.0D;
        double dz = minZ > 0.0D ? minZ : maxZ < 0.0D ? -maxZ : 0.0D;
        // Same limit as the matrix version, so both far tests agree.
        double limit = 4.751D + 0.0001D * mag;
        return dx * dx + dy * dy + dz * dz > limit * limit;
    }

    // Whether both triangles of the current cell are degenerate or culled.
    private static boolean cellDropped(Matrix4f k4, double scale) {
        for (int q = 0; q < 4; q++)
            project(k4, null, scale, CELL0 + q, P[q].x, P[q].y, P[q].z);
        // A triangle drops when two of its corners are bit-equal or tri culls it; the cell goes
        // only when both triangles drop.
        return (same(0, 1) || same(1, 2) || same(2, 0) || tri(CELL0, CELL0 + 1, CELL0 + 2))
                && (same(2, 3) || same(3, 0) || same(0, 2) || tri(CELL0 + 2, CELL0 + 3, CELL0));
    }

    // Absolute model-view entries for the rounding margin.
    private static final double[] M_ABS = new double[12];

    // Fills M_ABS and returns the largest absolute row sum of the clip matrix.
    private static double marginScale(Matrix4f m, Matrix4f clip) {
        // Entries 0 to 3 give view x, 4 to 7 view y, 8 to 11 view z, the order project reads them.
        M_ABS[0] = Math.abs(m.m00());
        M_ABS[1] = Math.abs(m.m10());
        M_ABS[2] = Math.abs(m.m20());
        M_ABS[3] = Math.abs(m.m30());
        M_ABS[4] = Math.abs(m.m01());
        M_ABS[5] = Math.abs(m.m11());
        M_ABS[6] = Math.abs(m.m21());
        M_ABS[7] = Math.abs(m.m31());
        M_ABS[8] = Math.abs(m.m02());
        M_ABS[9] = Math.abs(m.m12());
        M_ABS[10] = Math.abs(m.m22());
        M_ABS[11] = Math.abs(m.m32());
        double sx = Math.abs(clip.m00()) + Math.abs(clip.m10()) + Math.abs(clip.m20()) + Math.abs(clip.m30());
        double sy = Math.abs(clip.m01()) + Math.abs(clip.m11()) + Math.abs(clip.m21()) + Math.abs(clip.m31());
        double sz = Math.abs(clip.m02()) + Math.abs(clip.m12()) + Math.abs(clip.m22()) + Math.abs(clip.m32());
        double sw = Math.abs(clip.m03()) + Math.abs(clip.m13()) + Math.abs(clip.m23()) + Math.abs(clip.m33());
        return Math.max(Math.max(sx, sy), Math.max(sz, sw));
    }

    // Whether two cell corners coincide.
    private static boolean same(int i, int j) {
        return P[i].x == P[j].x && P[i].y == P[j].y && P[i].z == P[j].z;
    }

    private static final float MAX_CELL = 0.75F;
    private static final int MAX_CELLS = 64;

    // Bilinear point on the quad: v runs along a-b and d-c, u between those two.
    private static Vector3f point(Vector3f out, Vector3f a, Vector3f b, Vector3f c, Vector3f d, float u, float v) {
        // u = 0 gives the a-b edge and u = 1 the d-c edge; u = v = 0.5 is the mean of the four
        // corners.
        float x0 = a.x + (b.x - a.x) * v;
        float y0 = a.y + (b.y - a.y) * v;
        float z0 = a.z + (b.z - a.z) * v;
        return out.set(
                x0 + (d.x + (c.x - d.x) * v - x0) * u,
                y0 + (d.y + (c.y - d.y) * v - y0) * u,
                z0 + (d.z + (c.z - d.z) * v - z0) * u);
    }

    /**
     * Same weights as point(), so each cell corner's alpha matches its position.
     */
    private static float blend(float a, float b, float c, float d, float u, float v) {
        float x = a + (b - a) * v;
        return x + (d + (c - d) * v - x) * u;
    }

    // Fades vertices close to the eye and those seen edge-on.
    private static void emit(VertexConsumer vc, Matrix4f m, Vector3f p, Vector3f view, Vector3f n,
                             float alpha, float r, float g, float b) {
        float dist = view.length();
        // Smoothstep from 0.75 to 4 blocks, rising from 0.1 to 1; at 2.375 blocks t = 0.5 and near
        // = 0.55.
        float t = Mth.clamp((dist - 0.75f) / 3.25f, 0f, 1f);
        float near = 0.1f + 0.9f * t * t * (3f - 2f * t);
        // |cos| between the view ray and the normal; face-on keeps full alpha, edge-on 0.4; within
        // 1e-4 of the eye it counts as 1.
        float facing = dist > 1e-4f ? Math.abs(view.dot(n)) / dist : 1f;
        float edge = 0.4f + 0.6f * facing;

        // The vertex goes out in model space with m; view serves only the fades.
        vc.addVertex(m, p.x, p.y, p.z).setColor(r, g, b, alpha * near * edge);
    }
}
