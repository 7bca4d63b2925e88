package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.IrisFboDefer;
import com.example.createtickcontroller.client.irisbatch.IrisUniformPush;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2ByteOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips redundant CustomUniforms.push() calls. See {@link IrisUniformPush} for the eligibility check and the sampled
 * verification.
 *
 * <p>A push for an eligible pass is cancelled only when the uniforms last updated belong to that pass's program
 * ({@link IrisUniformPush#programUniformsOf}), the update was not a static write, and the pass already pushed in full
 * during the current generation. Every other case pushes in full and records the generation for the pass.</p>
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.custom.CustomUniforms", remap = false)
public abstract class IrisCustomUniformsPushMixin {

    @Shadow(remap = false)
    @Final
    private Map<Object, Object2IntMap<?>> locationMap;

    /** Current push-time generation. 0 is reserved ("never pushed"). */
    @Unique private int createTickController$gen = 1;
    /** Per pass: the generation it last pushed normally/recorded in. */
    @Unique private final Reference2IntOpenHashMap<Object> createTickController$pushed = new Reference2IntOpenHashMap<>();
    /** Per pass: cached eligibility (0 = not yet computed, 1 = eligible). */
    @Unique private final Reference2ByteOpenHashMap<Object> createTickController$eligible = new Reference2ByteOpenHashMap<>();
    /** The pass whose full push is currently being recorded or verified, else null. */
    @Unique private Object createTickController$recording;
    @Unique private boolean createTickController$verifying;

    @Inject(method = "update", at = @At("HEAD"), require = 0)
    private void createTickController$newGeneration(CallbackInfo ci) {
        // Starts a new frame for the FBO deferral and a new push generation.
        IrisFboDefer.newFrame();
        if (++createTickController$gen == 0) createTickController$gen = 1;
        // Drop entries for passes no longer in the location map once either map outgrows it.
        if (createTickController$pushed.size() > locationMap.size() || createTickController$eligible.size() > locationMap.size()) {
            createTickController$pushed.keySet().removeIf(p -> !locationMap.containsKey(p));
            createTickController$eligible.keySet().removeIf(p -> !locationMap.containsKey(p));
        }
    }

    @Inject(method = "push", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$pushHead(Object pass, CallbackInfo ci) {
        createTickController$recording = null;
        createTickController$verifying = false;
        // Consume the flags AND the identity within this push regardless of switch state, so nothing stale can survive.
        boolean staticWrite = IrisUniformPush.staticWrite;
        Object lastUpdated = IrisUniformPush.lastUpdated;
        IrisUniformPush.staticWrite = false;
        IrisUniformPush.lastUpdated = null;
        if (!IrisUniformPush.active()) return;

        Object2IntMap<?> locations = locationMap.get(pass);
        if (locations == null || locations.isEmpty()) return;  // nothing to push
        IrisUniformPush.pushes++;

        byte el = createTickController$eligible.getByte(pass);
        if (el == 0) {
            el = IrisUniformPush.checkEligible(pass, locations);
            createTickController$eligible.put(pass, el);
        }
        if (el != 1) { IrisUniformPush.ineligible++; return; }

        int g = createTickController$gen;
        if (lastUpdated == null || lastUpdated != IrisUniformPush.programUniformsOf(pass)) {
            IrisUniformPush.fullOther++;                  // the last update was not for this pass's program
            createTickController$pushed.removeInt(pass); // so a failed record can't leave a stale match behind
            createTickController$recording = pass;
            return;
        }
        if (staticWrite) {
            IrisUniformPush.fullStatic++;                 // static write: push in full
            createTickController$recording = pass;
            return;
        }
        if (createTickController$pushed.getInt(pass) != g) {
            IrisUniformPush.fullFirst++;                  // first push of this pass in this generation
            createTickController$recording = pass;
            return;
        }
        if (IrisUniformPush.verifyDue() && IrisUniformPush.verifyBegin(pass, locations)) {
            // Sampled verification: run the full push and check it in the TAIL handler.
            createTickController$verifying = true;
            createTickController$recording = pass;
            return;
        }
        IrisUniformPush.skipped++;
        ci.cancel();
    }

    @Inject(method = "push", at = @At("TAIL"), require = 0)
    private void createTickController$pushTail(Object pass, CallbackInfo ci) {
        if (createTickController$verifying) {
            createTickController$verifying = false;
            IrisUniformPush.verifyEnd();
        }
        // Record the generation of a completed full push.
        if (createTickController$recording == pass && pass != null) {
            createTickController$pushed.put(pass, createTickController$gen);
        }
        createTickController$recording = null;
    }
}
