/*
 * Skips repeated sampler uniform uploads inside ShaderInstance.apply, but only within a window
 * that this instance opens and that apply's HEAD or clear closes. The window opens just before
 * apply's first _getActiveTexture call. Opening needs the switch on, an exact ShaderInstance,
 * ready hooks, no shader pack, the bound program equal to this id, and distinct uniform locations.
 * While ShaderUniformDedupe.window points here, each uploadInteger call is checked against a
 * per-instance unit-to-location table tied to the shared epoch and window program. updateLocations
 * advances a shared generation, which forces the distinctness check to rerun.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.IrisShadowCompat;
import com.example.createtickcontroller.client.ShaderUniformDedupe;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.shaders.Uniform;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 重复 uniform 上传去冗，只在一扇窗内动作：
 * <ul>
 *   <li>开窗：apply 中首个 {@code _getActiveTexture} 调用前，开关打开、类型恰为 ShaderInstance、
 *       钩子就绪、未用光影包、当前绑定程序即本实例，且本实例 uniform locations 两两不等。
 *   <li>窗内：sampler 上传按 (unit, location) 记表，重复的整对跳过。
 *   <li>关窗：{@code apply()} 入口与 {@code clear()} 入口。
 * </ul>
 */
@Mixin(ShaderInstance.class)
public abstract class ShaderUniformDedupeShaderMixin {

    /** sampler 表中空位的哨兵值。 */
    @Unique private static final int CTC_NO_LOCATION = Integer.MIN_VALUE;

    /**
     * sampler 去冗：unit→location 制表，重复上传 (location, unit) 整对被静默跳过。
     * 制表绑定 epoch 与当前 program，任一变化整表作废。
     */
    @Unique private int[] createTickController$samplerLoc;
    /**
     * Epoch and program the table was filled under; a mismatch with the current ones empties the
     * table before reuse.
     */
    @Unique private long createTickController$samplerEpoch = -1L;
    @Unique private int createTickController$samplerProgram;

    @Shadow
    @Final
    private List<Uniform> uniforms;

    /** locations 两两不等检查的缓存：0 未知，1 不等，2 有重复或无法判定。 */
    @Unique private byte createTickController$distinctLocations;
    /**
     * Value of ShaderUniformDedupe.locationGeneration when the distinct check last ran; a
     * different current value forces a recheck.
     */
    @Unique private int createTickController$distinctGeneration;

    /** 关窗：apply 一入口即终止开放的窗并清 owned 标记。 */
    @Inject(method = "apply", at = @At("HEAD"), require = 0)
    private void createTickController$closeWindowApply(CallbackInfo ci) {
        // Cleared at the very start of apply, before the openWindow point later in the same
        // method, so a window left by a previous apply never carries into this one.
        ShaderUniformDedupe.window = null;
        ShaderUniformDedupe.owned = false;
    }

    /** 开窗：apply 中首个 _getActiveTexture 调用之前。 */
    @Inject(method = "apply",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/platform/GlStateManager;_getActiveTexture()I",
                    ordinal = 0),
            require = 0)
    private void createTickController$openWindow(CallbackInfo ci) {
        // The exact class comparison means no subclass of ShaderInstance ever opens a window.
        if (!ShaderUniformDedupe.uniformDedupe || ((Object) this).getClass() != ShaderInstance.class) return;
        if (!ShaderUniformDedupe.hooksReady()) return;
        if (IrisShadowCompat.isShaderPackInUse()) return; // 使用光影包时不开窗
        ShaderInstance self = (ShaderInstance) (Object) this;
        // 当前绑定的程序不是本实例时不开窗。
        if (ShaderUniformDedupe.currentProgram != self.getId()) return;
        // The distinct result is cached. It is recomputed when unknown (0), or when
        // updateLocations on any instance has advanced the shared generation since this instance
        // last checked.
        if (createTickController$distinctLocations == 0
                || createTickController$distinctGeneration != ShaderUniformDedupe.locationGeneration) {
            createTickController$distinctLocations = createTickController$checkDistinct();
            createTickController$distinctGeneration = ShaderUniformDedupe.locationGeneration;
        }
        // Only result 1 opens the window. Result 2, meaning duplicates or a null list or entry,
        // leaves dedupe off for this apply.
        if (createTickController$distinctLocations != 1) return;
        ShaderUniformDedupe.window = self;
        // windowProgram records the id at open time, and sampler tables are keyed to it.
        ShaderUniformDedupe.windowProgram = self.getId();
        ShaderUniformDedupe.countApply();
    }

    // 关窗也补在 clear()，并记下 clear 钩子已生效。
    @Inject(method = "clear", at = @At("HEAD"), require = 0)
    private void createTickController$closeWindowClear(CallbackInfo ci) {
        ShaderUniformDedupe.clearHookSeen = true;
        ShaderUniformDedupe.window = null;
        ShaderUniformDedupe.owned = false;
    }

    // uniform locations 变更：通知 foreign、推进代次，并作废本实例的不等检查缓存。
    @Inject(method = "updateLocations", at = @At("HEAD"), require = 0)
    private void createTickController$locationsUpdated(CallbackInfo ci) {
        ShaderUniformDedupe.foreign();
        ShaderUniformDedupe.locationGeneration++;
        createTickController$distinctLocations = 0;
    }

    /** 检查有效 uniform locations（忽略 -1）是否两两不等：不等返回 1，否则返回 2。 */
    @Unique
    private byte createTickController$checkDistinct() {
        List<Uniform> list = this.uniforms;
        // A null list or null entry yields 2, because distinctness cannot be established.
        if (list == null) return 2;
        int n = list.size();
        // Only the first k slots hold real locations. Entries of -1 are left out, so several
        // unbound uniforms do not count as duplicates. Example: locations 3, -1, 5, -1 give k = 2,
        // sorted [3, 5], result 1; locations 3, 5, 3 sort to [3, 3, 5], result 2.
        int[] locs = new int[n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            Uniform u = list.get(i);
            if (u == null) return 2;
            int loc = u.getLocation();
            if (loc != -1) locs[k++] = loc;
        }
        // After sorting, equal locations sit next to each other, so one pass over neighbours finds
        // any duplicate.
        Arrays.sort(locs, 0, k);
        for (int i = 1; i < k; i++) {
            if (locs[i] == locs[i - 1]) return 2;
        }
        return 1;
    }

    // sampler 去冗：查表 → upload → 回填。
    @WrapOperation(method = "apply",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/shaders/Uniform;uploadInteger(II)V"),
            require = 0)
    private void createTickController$samplerUpload(int location, int value, Operation<Void> original) {
        // Only uploads from the instance that owns the open window, with a value in 0..255, are
        // deduplicated. The value is used as a texture unit that indexes the table.
        if (ShaderUniformDedupe.window == (Object) this && value >= 0 && value <= 255) {
            int prog = ShaderUniformDedupe.windowProgram;
            long epoch = ShaderUniformDedupe.epoch;
            int[] locs = createTickController$samplerLoc;
            // A skip needs an existing table built under the same epoch and program, a unit inside
            // the table, and the same location already recorded for that unit.
            if (locs != null && createTickController$samplerEpoch == epoch
                    && createTickController$samplerProgram == prog
                    && value < locs.length && locs[value] == location) {
                // 同一 epoch、同一 program 下这对 (location, unit) 已上传过。
                ShaderUniformDedupe.statSamplerSkipped++;
                return;
            }
            ShaderUniformDedupe.statSamplerSent++;
            // A stale or missing table is reset to all-empty before this upload is recorded, so
            // entries from another epoch or program are never reused.
            if (locs == null || createTickController$samplerEpoch != epoch
                    || createTickController$samplerProgram != prog) {
                // The table starts with 16 units and is allocated only while the field is null.
                if (locs == null) createTickController$samplerLoc = locs = new int[16];
                Arrays.fill(locs, CTC_NO_LOCATION);
                createTickController$samplerEpoch = epoch;
                createTickController$samplerProgram = prog;
            }
            // owned is true only for the duration of the real upload, and the finally clears it.
            // If the upload throws, the exception also skips the table update below.
            ShaderUniformDedupe.owned = true;
            try {
                original.call(location, value);
            } finally {
                ShaderUniformDedupe.owned = false;
            }
            // 必要时扩表；清掉此 location 在其他 unit 上的旧登记，再登记本格。
            if (value >= locs.length) {
                // Growth takes the larger of value + 1 and double the length. Unit 40 grows a
                // 16-slot table to 41; unit 20 grows it to 32.
                locs = Arrays.copyOf(locs, Math.max(value + 1, locs.length * 2));
                // The fill starts at the old length, read from the field before it is replaced, so
                // only the new slots become empty.
                Arrays.fill(locs, createTickController$samplerLoc.length, locs.length, CTC_NO_LOCATION);
                createTickController$samplerLoc = locs;
            }
            // A location is kept on one unit only. Uploading location 7 to unit 2 after it was on
            // unit 0 clears unit 0, so a later (7, 0) upload is sent again.
            for (int i = 0; i < locs.length; i++) {
                if (locs[i] == location) locs[i] = CTC_NO_LOCATION;
            }
            locs[value] = location;
            return;
        }
        // Outside the window, or for values outside 0..255, the upload passes through unchanged
        // and the table is not touched.
        original.call(location, value);
    }
}
