package com.example.createtickcontroller.client.irisbatch;

import com.mojang.blaze3d.shaders.Uniform;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support for deduplicating Iris custom-uniform writes: a per-program
 * eligibility check, a rate-limited GL readback self-check that turns the
 * feature off for the session on any mismatch, and counters.
 */
public final class IrisUniformPush {

    private IrisUniformPush() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("CTC");

    /** Live config; also gated by {@link #KILL} and the runtime self-check. */
    public static volatile boolean enabled = true;

    /** -Dctc.irisUniforms=false turns the feature off. */
    private static final boolean KILL = "false".equalsIgnoreCase(
            System.getProperty("ctc.irisUniforms", "true"));

    /** Interval between in-place verification captures. */
    private static final long VERIFY_NANOS =
            Math.max(1, Long.getLong("ctc.irisUniforms.verifyMs", 250)) * 1_000_000L;

    // ---- observability ------------------------------------------------------------------
    /** True once the runtime self-check failed: dedupe is off for the session. */
    private static volatile boolean broken;
    public static Object lastUpdated;
    public static boolean staticWrite;
    public static long pushes;
    public static long skipped;
    public static long fullFirst;
    public static long fullStatic;
    public static long fullOther;
    public static long ineligible;
    public static long verified;
    public static long mismatches;
    public static long programsEligible;
    public static long programsRefused;

    /** Monotonic clock cap: at most one capture per [VERIFY_NANOS]. */
    private static long lastVerifyNanos;

    private static final String EXTENDED_SHADER =
            "net.irisshaders.iris.pipeline.programs.ExtendedShader";

    private static Field extUniformsField;      // ExtendedShader.uniforms → ProgramUniforms
    private static Field dynamicField;          // ProgramUniforms.dynamic → List<Uniform>
    private static MethodHandle irisUniformLocation; // net.irisshaders.iris.gl.uniform.Uniform.getLocation
    private static Field shaderUniformsField;   // the ShaderInstance's uniform list
    private static boolean reflectFailed;

    public static boolean active() {
        return enabled && !KILL && !broken;
    }

    /** Resolve the Iris-class reflection once; on any failure the feature stays off. */
    private static boolean resolve() {
        // extUniformsField is assigned last, so a non-null value means all four handles resolved.
        if (extUniformsField != null) return true;
        if (reflectFailed) return false;
        try {
            final Class<?> ext = Class.forName(EXTENDED_SHADER);
            final Field f = ext.getDeclaredField("uniforms");
            f.setAccessible(true);
            final Class<?> pu = Class.forName("net.irisshaders.iris.gl.program.ProgramUniforms");
            final Field d = pu.getDeclaredField("dynamic");
            d.setAccessible(true);
            final Class<?> iu = Class.forName("net.irisshaders.iris.gl.uniform.Uniform");
            final Method gl = iu.getDeclaredMethod("getLocation");
            gl.setAccessible(true);
            // Find ShaderInstance's List<Uniform> field by its generic type rather than by name.
            Field su = null;
            for (final Field c : ShaderInstance.class.getDeclaredFields()) {
                if (List.class.isAssignableFrom(c.getType())
                        && c.getGenericType().getTypeName().contains("Uniform>")) {
                    su = c;
                    break;
                }
            }
            if (su == null) throw new NoSuchFieldException("ShaderInstance uniforms list");
            su.setAccessible(true);
            irisUniformLocation = MethodHandles.lookup().unreflect(gl);
            dynamicField = d;
            shaderUniformsField = su;
            extUniformsField = f;
            return true;
        } catch (final Throwable t) {
            // Failure is sticky: resolution is never retried and the feature stays off.
            reflectFailed = true;
            LOGGER.warn("[CTC] irisCustomUniformDedupe: Iris classes not as expected ({}), feature off", t.toString());
            return false;
        }
    }

    /** The Iris ProgramUniforms of an ExtendedShader, or null when it cannot be read. */
    public static Object programUniformsOf(final Object pass) {
        // Any failure, including an unresolved field, yields null.
        try {
            return extUniformsField.get(pass);
        } catch (final Throwable t) {
            return null;
        }
    }

    private static final int PROGRAM_ELIGIBLE = 1;
    private static final int PROGRAM_REFUSED = 2;

    /**
     * Eligible only for an Iris ExtendedShader whose Iris dynamic uniforms and
     * ShaderInstance uniforms share no location with the given custom locations.
     * Any other program, or a failed reflection, is refused.
     */
    public static byte checkEligible(final Object pass, final Object2IntMap<?> locations) {
        // Matching by class name also refuses subclasses of ExtendedShader.
        if (pass == null || !EXTENDED_SHADER.equals(pass.getClass().getName()) || !resolve()) {
            ++programsRefused;
            return PROGRAM_REFUSED;
        }
        try {
            final IntOpenHashSet custom = new IntOpenHashSet();
            // Negative locations belong to uniforms absent from the program and cannot collide, so
            // they are left out.
            for (final int loc : locations.values()) if (loc >= 0) custom.add(loc);
            final Object pu = extUniformsField.get(pass);
            if (pu == null) {
                ++programsRefused;
                return PROGRAM_REFUSED;
            }
            for (final Object u : (List<?>) dynamicField.get(pu)) {
                final int loc = (int) irisUniformLocation.invoke(u);
                if (loc >= 0 && custom.contains(loc)) {
                    ++programsRefused;
                    return PROGRAM_REFUSED;
                }
            }
            for (final Object u : (List<?>) shaderUniformsField.get(pass)) {
                // Entries that are not Uniform are skipped and do not refuse the program.
                if (u instanceof Uniform v) {
                    final int loc = v.getLocation();
                    if (loc >= 0 && custom.contains(loc)) {
                        ++programsRefused;
                        return PROGRAM_REFUSED;
                    }
                }
            }
            ++programsEligible;
            return PROGRAM_ELIGIBLE;
        } catch (final Throwable t) {
            ++programsRefused; // reflection broke on THIS program: this program stays non-dedupable
            return PROGRAM_REFUSED;
        }
    }

    // ---- runtime self-check -------------------------------------------------------------

    private static final FloatBuffer FB = BufferUtils.createFloatBuffer(16);
    private static int[] before = new int[0];
    private static int verifyProgram;
    private static int[] verifyLocs;

    /** Whether a verification capture is due now (rate-capped, render thread). */
    public static boolean verifyDue() {
        // A true result also consumes the interval, whether or not the caller then captures.
        final long now = System.nanoTime();
        if (now - lastVerifyNanos < VERIFY_NANOS) return false;
        lastVerifyNanos = now;
        return true;
    }

    /**
     * Capture every custom location's GL-side value BEFORE the inner (real) apply.
     * @return false when the pass is not a ShaderInstance or the current GL program
     *         is not its program — the capture is then skipped whole and verifyEnd()
     *         stays a no-op.
     */
    public static boolean verifyBegin(final Object pass, final Object2IntMap<?> locations) {
        if (!(pass instanceof ShaderInstance shader)) return false;
        final int program = shader.getId();
        // Nothing is captured unless the pass's program is the current GL program.
        if (GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) != program) return false;
        final int[] locs = locations.values().toIntArray();
        verifyProgram = program;
        verifyLocs = locs;
        // A non-null verifyLocs marks a capture that verifyEnd() has to compare.
        before = read(program, locs);
        return true;
    }

    /** Compare after the real apply. Any difference turns the feature off for the session. */
    public static void verifyEnd() {
        final int[] locs = verifyLocs;
        // Without a pending capture this does nothing. Clearing verifyLocs makes a second call a
        // no-op too.
        if (locs == null) return;
        verifyLocs = null;
        final int[] after = read(verifyProgram, locs);
        ++verified;
        // broken is only ever set, never cleared, so one mismatch ends dedupe for the session.
        if (!Arrays.equals(before, after)) {
            ++mismatches;
            broken = true;
            int at = 0;
            while (at < after.length && after[at] == before[at]) ++at;
            LOGGER.warn("[CTC] irisCustomUniformDedupe: self-check mismatch on program {} (value index {}): feature turned off for this session",
                    verifyProgram, at);
        }
    }

    /** Raw bits of 16 floats per location; a negative location leaves its 16 slots zero. */
    private static int[] read(final int program, final int[] locs) {
        // 16 slots per location hold up to a 4x4 matrix.
        final int[] out = new int[locs.length * 16];
        int o = 0;
        for (final int loc : locs) {
            if (loc < 0) {
                o += 16;
                continue;
            }
            FB.clear();
            for (int i = 0; i < 16; ++i) FB.put(i, 0f); // glGetUniformfv writes only as many floats as the uniform has
            GL20.glGetUniformfv(program, loc, FB);
            // Comparing raw bits treats NaN as equal to itself and keeps 0.0 and -0.0 apart.
            for (int i = 0; i < 16; ++i) out[o++] = Float.floatToRawIntBits(FB.get(i));
        }
        return out;
    }

    public static String describe() {
        return "irisCustomUniformDedupe active=" + active()
                + " (cfg=" + enabled + " kill=" + KILL + " broken=" + broken + ")"
                + " pushes=" + pushes + " skipped=" + skipped
                + " fullFirst=" + fullFirst + " fullStatic=" + fullStatic
                + " fullOther=" + fullOther + " ineligible=" + ineligible
                + " verified=" + verified + " mismatches=" + mismatches
                + " programsEligible=" + programsEligible + " programsRefused=" + programsRefused;
    }

    /** Zero the counters; the program counters are kept. */
    public static void resetStats() {
        pushes = skipped = fullFirst = fullStatic = fullOther = ineligible = 0;
        verified = mismatches = 0;
    }
}
