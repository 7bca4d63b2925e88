package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.ShaderUniformDedupe;
import com.mojang.blaze3d.shaders.Shader;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Пропускает повторные {@code Uniform.upload()} с неизменившимся значением. После
 * каждого реального upload'а снимаются сырые байты int-/float-буфера слота; если
 * при следующем upload'е совпадают epoch, программа окна, location и байты,
 * запись в GPU отменяется.
 */
@Mixin(Uniform.class)
public abstract class ShaderUniformDedupeUniformMixin {

    @Shadow private int location;
    @Shadow @Final private int type;
    @Shadow @Final private IntBuffer intValues;
    @Shadow @Final private FloatBuffer floatValues;
    @Shadow private boolean dirty;
    @Shadow @Final private Shader parent;

    @Unique private int[] createTickController$snap;
    /** -1 = нет валидного snapshot'а; иначе limit() снятого buffer. */
    @Unique private int createTickController$snapLen = -1;
    /** Frame epoch, в котором был зафиксирован snapshot. */
    @Unique private long createTickController$snapEpoch = -1L;
    /** windowProgram во время snapshot'a: snapshot валиден только для той же программы. */
    @Unique private int createTickController$snapProgram;
    /** uniform location во время snapshot'a: slot переназначен => snapshot не используется. */
    @Unique private int createTickController$snapLocation;

    @Inject(method = "upload", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$dedupeHead(final CallbackInfo ci) {
        // Only the render thread may touch the static state in ShaderUniformDedupe; uploads from
        // any other thread run unchanged and are never deduplicated.
        if (!RenderSystem.isOnRenderThread()) {
            return;
        }
        // Drop ownership left over from an upload whose RETURN hook never ran, such as one that
        // threw, so a stale candidate is never committed.
        ShaderUniformDedupe.owned = false;
        ShaderUniformDedupe.pendingUniform = null;
        final ShaderInstance w = ShaderUniformDedupe.window;
        // Только точный класс Uniform с известным типом, принадлежащий шейдеру окна.
        if (w == null || w != parent || ((Object) this).getClass() != Uniform.class || type < 0 || type > 10
                || !ShaderUniformDedupe.uniformDedupe) {
            // Anything outside the window shader, a subclass, or a type outside 0..10 uploads
            // normally; types 0..3 use the int buffer and 4..10 the float buffer.
            ShaderUniformDedupe.foreign();
            return;
        }
        final int program = ShaderUniformDedupe.windowProgram;
        // Значение не изменилось с последнего upload'а в этой программе и epoch.
        if (createTickController$snapEpoch == ShaderUniformDedupe.epoch
                && createTickController$snapProgram == program
                && createTickController$snapLocation == location
                && createTickController$sameBytes()) {
            // A skipped upload still clears dirty and rewinds the value buffer, so callers see the
            // uniform in its uploaded state.
            dirty = false;
            (type <= 3 ? intValues : floatValues).rewind();
            ShaderUniformDedupe.statSkipped++;
            ci.cancel();
            return;
        }
        // Upload идёт в GPU: снимок байтов берётся на RETURN.
        ShaderUniformDedupe.statSent++;
        // Only the snapshot is deferred; if upload throws before RETURN, this candidate is
        // discarded at the next HEAD and no snapshot is taken.
        ShaderUniformDedupe.pendingUniform = this;
        ShaderUniformDedupe.pendingProgram = program;
        ShaderUniformDedupe.owned = true;
    }

    /** Кандидат коммитится ТОЛЬКО если upload физически дошёл до этого момента. */
    @Inject(method = "upload", at = @At("RETURN"), require = 0)
    private void createTickController$dedupeReturn(final CallbackInfo ci) {
        if (!RenderSystem.isOnRenderThread()) {
            return;
        }
        // Records that the RETURN injection actually applied and runs.
        ShaderUniformDedupe.uploadReturnHookSeen = true;
        // Only the uniform that claimed ownership in HEAD commits a snapshot; passed-through and
        // skipped uploads do not.
        if (ShaderUniformDedupe.pendingUniform != this) {
            return;
        }
        ShaderUniformDedupe.pendingUniform = null;
        ShaderUniformDedupe.owned = false;
        final Buffer buffer = type <= 3 ? intValues : floatValues;
        if (buffer == null) {
            // With no value buffer, the snapshot epoch is cleared so the stored bytes are not
            // reused.
            createTickController$snapEpoch = -1L;
            return;
        }
        final int n = buffer.limit();
        int[] snap = createTickController$snap;
        // The array is only ever grown; snapLen, not snap.length, bounds the comparison, e.g. a
        // 16-int matrix followed by a 4-int vector reuses the 16-slot array.
        if (snap == null || snap.length < n) {
            createTickController$snap = snap = new int[n];
        }
        long address = MemoryUtil.memAddress0(buffer);
        // Raw 4-byte reads cover both buffer kinds; floats are compared by bit pattern, so 0.0f
        // and -0.0f count as different values.
        for (int i = 0; i < n; i++) snap[i] = MemoryUtil.memGetInt(address + 4L * i);
        createTickController$snapLen = n;
        createTickController$snapProgram = ShaderUniformDedupe.pendingProgram;
        createTickController$snapLocation = location;
        // Epoch is written last; the snapshot is reused only while epoch, program and location all
        // still match.
        createTickController$snapEpoch = ShaderUniformDedupe.epoch;
    }

    /**
     * Смена location слота: сбрасывает владение upload'ом и сдвигает поколение
     * location'ов.
     */
    @Inject(method = "setLocation", at = @At("HEAD"), require = 0)
    private void createTickController$locationChanged(final int newLocation, final CallbackInfo ci) {
        // A moved slot invalidates ownership at once; the location generation counter is bumped on
        // every call, even with an unchanged location.
        ShaderUniformDedupe.foreign();
        ShaderUniformDedupe.locationGeneration++;
    }

    /**
     * True only when both buffer and snapshot exist, the current limit() equals snapLen, and every
     * int up to limit() matches.
     */
    @Unique private boolean createTickController$sameBytes() {
        final Buffer buffer = type <= 3 ? intValues : floatValues;
        final int[] snap = createTickController$snap;
        if (buffer == null || snap == null) return false;
        final int n = buffer.limit();
        if (n != createTickController$snapLen) return false;
        final long address = MemoryUtil.memAddress0(buffer);
        for (int i = 0; i < n; i++) {
            if (MemoryUtil.memGetInt(address + 4L * i) != snap[i]) return false;
        }
        return true;
    }
}
