/*
 * Short-circuits SubLevelContainer.queryIntersecting at its head while SableParticleQuery is
 * active. It returns an empty list when SableParticleQuery.missesAll reports that the query box
 * touches none of the container's sublevels. Otherwise the original query runs untouched.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.SableParticleQuery;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 查询层包络过滤：{@link SableParticleQuery} 处于活动状态（粒子 tick 窗口内，见
 * {@link SableParticleWindowMixin}）时，若查询盒与容器内全部 SubLevel 都不相交，直接返回空结果。
 *
 * <p>Pseudo + require=0：类或方法不存在 / 不匹配时不生效。
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.api.sublevel.SubLevelContainer", remap = false)
public abstract class SableParticleQueryMixin {

    @Inject(method = "queryIntersecting(Ldev/ryanhcode/sable/companion/math/BoundingBox3dc;)Ljava/lang/Iterable;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$particleQuery(BoundingBox3dc bounds,
                                                    CallbackInfoReturnable<Iterable<SubLevel>> cir) {
        // Outside the active window the hook returns at once, so queries made outside particle
        // ticks are unaffected.
        if (!SableParticleQuery.active()) return;
        // The cast through Object is needed because the mixin class is not itself a
        // SubLevelContainer at compile time.
        SubLevelContainer self = (SubLevelContainer) (Object) this;
        if (SableParticleQuery.missesAll(self, self.getAllSubLevels(), bounds)) {
            cir.setReturnValue(List.of());
        }
    }
}
