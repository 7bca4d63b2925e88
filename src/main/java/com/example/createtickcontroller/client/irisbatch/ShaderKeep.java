package com.example.createtickcontroller.client.irisbatch;

import com.example.createtickcontroller.client.ShaderUniformDedupe;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.ShaderInstance;

/** Defers {@code ShaderInstance.clear()} across render-type transitions: a cleared shader is kept
 *  pending, and if the next {@code apply()} is for the same shader the clear/apply pair is saved.
 *  Any other apply, a program switch, or the end of the batch clears the pending shader. Only
 *  plain {@link ShaderInstance}s are kept, and only once both the apply and use-program hooks
 *  have been observed. */
public final class ShaderKeep {

    /** Duck interface implemented on {@link ShaderInstance}. */
    public interface ShaderKeepDuck {
        void createTickController$forgetApplied();
    }

    /**
     * At most one shader waits for its clear; a new clear or deferral settles the older one first.
     */
    private static ShaderInstance pending;
    /** Set at {@link #begin} from the batch state, the switch and both hooks having been seen. */
    private static boolean flushArmed;
    /** Whether the current render type may keep its shader pending on clear. */
    private static boolean armed;

    public static boolean applyHookSeen;
    public static boolean useProgramHookSeen;

    public static long statKept;    // pending shader re-applied as-is
    public static long statCleared; // pending shader cleared without crossing a transition
    public static long statLate;    // pending shader cleared after crossing or by another shader/program

    private ShaderKeep() {}

    /** Batch start: settle any pending shader, then re-arm for this batch. */
    static void begin(boolean enabled) {
        flush();
        // Keeping needs both hooks to have fired already; without them an apply or a program
        // switch would not settle the pending clear.
        flushArmed = enabled && IrisBatchOptInSwitches.shaderKeep && applyHookSeen && useProgramHookSeen;
        armed = false;
    }

    /** Batch end: settle any pending shader and disarm. */
    static void end() {
        flush();
        armed = false;
        flushArmed = false;
    }

    static void disarm() { armed = false; }

    /**
     * Arming needs both the batch permission set in begin and an eligible render type.
     */
    static void arm(boolean eligibleType) { armed = flushArmed && eligibleType; }

    static boolean hasPending() { return pending != null; }

    /** Marks the pending shader as having been kept across a transition. */
    static void keptAcross() { crossed = true; }
    /**
     * Only meaningful while a shader is pending; it is reset whenever the pending shader is
     * settled.
     */
    private static boolean crossed;

    /** Clears the pending shader, if any, and counts it as late or cleared in place. */
    static void flush() {
        ShaderInstance p = pending;
        if (p == null) {
            return;
        }
        // State is reset before the real clear runs, so nothing is still pending while it
        // executes.
        pending = null;
        if (crossed) {
            statLate++;
        } else {
            statCleared++;
        }
        crossed = false;
        p.clear();
    }

    /** Wrapped {@code ShaderInstance.clear()}: defers the clear when armed, otherwise runs it. */
    public static void clear(ShaderInstance shader, Operation<Void> original) {
        // A clear arriving while another shader is pending counts the older one as late.
        if (pending != null) {
            crossed = true;
            flush();
        }
        // The exact class check means subclasses of ShaderInstance are always cleared at once.
        if (armed && shader != null && shader.getClass() == ShaderInstance.class && IrisBatchOptInSwitches.shaderKeep) {
            pending = shader;
            ((ShaderKeepDuck) shader).createTickController$forgetApplied();
            // While the shader waits, the dedupe window and ownership are reset, the same as in
            // deferExternal.
            ShaderUniformDedupe.window = null;
            ShaderUniformDedupe.owned = false;
            return;
        }
        original.call(shader);
    }

    /** Defers a clear requested from outside the render-type path. Returns false when the hooks
     *  have not been seen or the shader is not a plain {@link ShaderInstance}. */
    public static boolean deferExternal(ShaderInstance shader) {
        // Unlike clear, this checks neither armed nor the shaderKeep switch.
        if (!applyHookSeen || !useProgramHookSeen || shader == null
                || shader.getClass() != ShaderInstance.class) {
            return false;
        }
        if (pending != null) {
            crossed = true; // settle the previously pending shader first
            flush();
        }
        pending = shader;
        ((ShaderKeepDuck) shader).createTickController$forgetApplied();
        ShaderUniformDedupe.window = null;
        ShaderUniformDedupe.owned = false;
        return true;
    }

    public static void flushExternal() {
        flush();
    }

    /** Before {@code apply()}: the same pending shader is kept, a different one is cleared first. */
    public static void beforeApply(ShaderInstance shader) {
        applyHookSeen = true;
        ShaderInstance p = pending;
        if (p == null) {
            return;
        }
        pending = null;
        crossed = false;
        // The same instance applied again saves both the deferred clear and this apply.
        if (p == shader) {
            statKept++;
        } else {
            statLate++;
            // A different shader: the old clear runs before this apply.
            p.clear();
        }
    }

    /** On a program switch: the pending shader, if any, is cleared. */
    public static void onUseProgram() {
        // Any program switch settles a pending shader, even one that would have been applied
        // again.
        useProgramHookSeen = true;
        ShaderInstance p = pending;
        if (p != null) {
            pending = null;
            crossed = false;
            statLate++;
            p.clear();
        }
    }
}
