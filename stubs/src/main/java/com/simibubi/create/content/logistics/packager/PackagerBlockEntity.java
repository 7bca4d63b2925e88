// Stand-in for Create's PackagerBlockEntity: a packager, read by the logistics view and probes.
package com.simibubi.create.content.logistics.packager;

import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.InvManipulationBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryTrackerBehaviour;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.item.ItemStack;

public class PackagerBlockEntity extends SmartBlockEntity {
    public InvManipulationBehaviour targetInventory;
    public ItemStack heldBox = ItemStack.EMPTY;
    public List<BigItemStack> queuedExitingPackages = new ArrayList<>();
    public int animationTicks;
    public boolean animationInward;
    public String signBasedAddress = "";
    private InventorySummary availableItems;
    private VersionedInventoryTrackerBehaviour invVersionTracker;

    public PackagerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack getRenderedBox() {
        return heldBox;
    }

    public float getTrayOffset(float partialTicks) {
        if (animationTicks <= 0) return 0;
        return (animationInward ? animationTicks - partialTicks : partialTicks) / 20f;
    }

    public boolean isTooBusyFor(LogisticallyLinkedBehaviour.RequestType type) {
        return animationTicks > 0 || !queuedExitingPackages.isEmpty();
    }

    /**
     * Nothing here ever assigns availableItems, so this gives the shared EMPTY summary, while
     * Create builds the summary by scanning the attached inventory.
     */
    public InventorySummary getAvailableItems() {
        return availableItems != null ? availableItems : InventorySummary.EMPTY;
    }
}
