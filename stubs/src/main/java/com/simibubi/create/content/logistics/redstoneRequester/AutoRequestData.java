// Stand-in for Create's AutoRequestData: the order a shop cloth or requester sends.
package com.simibubi.create.content.logistics.redstoneRequester;

import net.minecraft.core.BlockPos;

public record AutoRequestData(String encodedTargetAddress, BlockPos targetOffset) {
}
