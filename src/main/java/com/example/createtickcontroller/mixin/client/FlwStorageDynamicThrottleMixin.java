/*
 * Wraps the ForEachPlan that framePlan builds for dynamic visuals. Only when the runtime class is
 * BlockEntityStorage do both the visual-list supplier and the per-visual action go through
 * DynamicVisualThrottle. Each framePlan call creates a fresh State, and both wrappers receive that
 * same instance. For any other storage class, the original arguments reach ForEachPlan.of
 * unchanged.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.DynamicVisualThrottle;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.lib.task.ForEachPlan;
import dev.engine_room.flywheel.lib.task.functional.ConsumerWithContext;
import dev.engine_room.flywheel.lib.task.functional.SupplierWithContext;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * {@code impl.visualization.storage.Storage.framePlan()} 的 DynamicVisual 计划挂点：
 * 仅当运行期类是 {@code BlockEntityStorage} 时，用 {@link DynamicVisualThrottle} 包装
 * {@code ForEachPlan.of} 的 supplier 与 action。
 */
@Mixin(targets = "dev.engine_room.flywheel.impl.visualization.storage.Storage", remap = false)
public abstract class FlwStorageDynamicThrottleMixin {

    @WrapOperation(method = "framePlan()Ldev/engine_room/flywheel/api/task/Plan;",
            at = @At(value = "INVOKE",
                    target = "Ldev/engine_room/flywheel/lib/task/ForEachPlan;of(Ldev/engine_room/flywheel/lib/task/functional/SupplierWithContext$Ignored;Ldev/engine_room/flywheel/lib/task/functional/ConsumerWithContext;)Ldev/engine_room/flywheel/lib/task/ForEachPlan;"),
            require = 0)
    private ForEachPlan ctc$throttleSimpleDynamicVisuals(SupplierWithContext.Ignored visuals, ConsumerWithContext beginFrame, Operation<ForEachPlan> original) {
        // Matched by exact runtime class name, so subclasses of BlockEntityStorage also take the
        // original path.
        if (!"dev.engine_room.flywheel.impl.visualization.storage.BlockEntityStorage".equals(getClass().getName())) {
            return original.call(visuals, beginFrame);
        }

        // A new State is created for each plan built, and the supplier and action wrappers share
        // it.
        DynamicVisualThrottle.State state = new DynamicVisualThrottle.State();
        SupplierWithContext.Ignored<DynamicVisual.Context, List<SimpleDynamicVisual>> throttledSupplier = DynamicVisualThrottle.wrapSupplier(state, visuals);
        ConsumerWithContext<SimpleDynamicVisual, DynamicVisual.Context> throttledAction = DynamicVisualThrottle.wrapAction(state, beginFrame);
        // The original call still builds the ForEachPlan, just with the wrapped supplier and
        // action.
        return original.call(throttledSupplier, throttledAction);
    }
}
