package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.StatueFastPaths;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableIterator;

import java.util.ArrayList;
import java.util.Iterator;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cache the list returned by the statue model's {@code bodyParts()}. It is
 * otherwise rebuilt as a fresh {@link ImmutableList} on every call, even when
 * the parts it holds are the same.
 *
 * <p>Cache is invalidated if the source iterable yields different elements
 * than what we used to build our list, or if the hat or any of the slim arms
 * have been replaced.
 */
@Pseudo
@Mixin(targets = "fuzs.strawstatues.client.model.StrawStatueModel", remap = false)
public abstract class StrawStatueBodyPartsMixin extends PlayerModel<LivingEntity> {

    @Shadow(remap = false)
    @Final
    public ModelPart slimLeftArm;

    @Shadow(remap = false)
    @Final
    public ModelPart slimRightArm;

    @Shadow(remap = false)
    @Final
    public ModelPart slimLeftSleeve;

    @Shadow(remap = false)
    @Final
    public ModelPart slimRightSleeve;

    /**
     * Every part the superclass yielded at build time, hat included, in order; compared by
     * identity on each call.
     */
    @Unique
    private ModelPart[] createTickController$bpSource;

    /**
     * Hat and slim parts captured at build time; a replaced instance forces a rebuild.
     */
    @Unique
    private ModelPart createTickController$bpHat;

    @Unique
    private ModelPart[] createTickController$bpSlim;

    @Unique
    private ImmutableList<ModelPart> createTickController$bpList;

    /**
     * Set at HEAD only when a check is due, telling the RETURN hook to compare the original's list
     * with the cache.
     */
    @Unique
    private boolean createTickController$bpChecking;

    private StrawStatueBodyPartsMixin(ModelPart root) {
        super(root, false);
    }

    /**
     * Return the cached list when its inputs are unchanged; when a check is due,
     * let the original run so the return hook can compare both lists.
     */
    @Inject(method = "bodyParts()Ljava/lang/Iterable;", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$cachedBodyParts(CallbackInfoReturnable<Iterable<ModelPart>> cir) {
        // Cleared first because hits and misses cancel at HEAD, so the RETURN hook never runs for
        // them to clear it.
        this.createTickController$bpChecking = false;

        if (!StatueFastPaths.bodyPartsActive()) {
            return;
        }

        // The superclass parts are read on every call; the cache holds only while it yields the
        // same instances in the same order.
        Iterable<ModelPart> superParts = super.bodyParts();
        ImmutableList<ModelPart> cached = this.createTickController$bpList;
        ModelPart[] slim = this.createTickController$bpSlim;

        if (cached != null
                && this.createTickController$bpHat == this.hat
                && slim[0] == this.slimLeftArm && slim[1] == this.slimRightArm
                && slim[2] == this.slimLeftSleeve && slim[3] == this.slimRightSleeve
                && createTickController$sameParts(superParts, this.createTickController$bpSource)) {

            // Periodically bypass the cache: the original runs and the RETURN hook checks it
            // against the cached list.
            if (StatueFastPaths.bodyPartsCheckDue()) {
                this.createTickController$bpChecking = true;
                return;
            }

            StatueFastPaths.countBodyPartsHit();
            cir.setReturnValue(cached);
            return;
        }

        // Cache miss -- the player model's body parts without the hat, followed
        // by the four slim arm and sleeve parts.
        ArrayList<ModelPart> src = new ArrayList<>();
        ImmutableList.Builder<ModelPart> builder = ImmutableList.builder();
        ModelPart hat = this.hat;

        for (ModelPart part : superParts) {
            src.add(part);
            if (part != hat) {
                builder.add(part);
            }
        }

        // Order matters: cache hits return this exact sequence.
        builder.add(this.slimLeftArm, this.slimRightArm, this.slimLeftSleeve, this.slimRightSleeve);
        ImmutableList<ModelPart> result = builder.build();

        // Holds the full superclass sequence, hat included, because sameParts compares against it.
        this.createTickController$bpSource = src.toArray(new ModelPart[0]);
        this.createTickController$bpHat = hat;
        this.createTickController$bpSlim = new ModelPart[] { this.slimLeftArm, this.slimRightArm,
                this.slimLeftSleeve, this.slimRightSleeve };
        this.createTickController$bpList = result;

        StatueFastPaths.countBodyPartsMiss();
        cir.setReturnValue(result);
    }

    @Inject(method = "bodyParts()Ljava/lang/Iterable;", at = @At("RETURN"), require = 0)
    private void createTickController$checkBodyParts(CallbackInfoReturnable<Iterable<ModelPart>> cir) {
        if (!this.createTickController$bpChecking) {
            return;
        }

        this.createTickController$bpChecking = false;
        ImmutableList<ModelPart> cached = this.createTickController$bpList;
        Iterable<ModelPart> result = cir.getReturnValue();
        // A null list on either side counts as a mismatch.
        boolean same = cached != null && result != null;

        if (same) {
            UnmodifiableIterator<ModelPart> a = cached.iterator();
            Iterator<ModelPart> b = result.iterator();
            while (same && a.hasNext() && b.hasNext()) {
                same = a.next() == b.next();
            }

            // Lists of different lengths never match, even when one is a prefix of the other.
            same &= !a.hasNext() && !b.hasNext();
        }

        if (!same) {
            // Dropping only the list is enough; a null list makes the next call rebuild
            // everything.
            this.createTickController$bpList = null;
        }

        StatueFastPaths.bodyPartsChecked(same);
    }

    @Unique
    private static boolean createTickController$sameParts(Iterable<ModelPart> superParts, ModelPart[] source) {
        // Nothing recorded yet, so there is nothing to match.
        if (source == null) {
            return false;
        }

        int i = 0;
        for (ModelPart part : superParts) {
            if (i >= source.length || source[i] != part) {
                return false;
            }

            i++;
        }

        // Both sequences must end together: 3 recorded against 4 yielded fails inside the loop at
        // index 3; 4 recorded against 3 yielded fails here.
        return i == source.length;
    }
}
