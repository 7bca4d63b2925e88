package com.example.createtickcontroller.client;

import com.example.createtickcontroller.mixin.client.MiscGuiGraphicsManagedAccessor;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Wraps a block of GUI rendering into one managed batch, flushed before and after. Nested calls
 * collapse to one batch through the managed flag.
 */
public final class MiscGuiBatch {
	private MiscGuiBatch() {}

	public static void run(GuiGraphics graphics, Runnable block) {
		if (!MiscRenderSwitches.guiTextBatching || graphics == null) {
			block.run();
			return;
		}
		MiscGuiGraphicsManagedAccessor acc = (MiscGuiGraphicsManagedAccessor) graphics;
		// Already inside a batch: run inline so only the outermost call flushes.
		if (acc.createTickController$isManaged()) {
			block.run();
			return;
		}
		// Flushes earlier draws so they are not merged into this batch.
		graphics.flush();
		acc.createTickController$setManaged(true);
		try {
			block.run();
		} finally {
			// Clears the managed flag even when the block throws.
			end(graphics);
		}
	}

	/**
	 * Starts a batch without a Runnable wrapper. Must be balanced by end() in a finally block.
	 * Returns false when batching is off or the scope is already managed.
	 */
	public static boolean begin(GuiGraphics graphics) {
		if (!MiscRenderSwitches.guiTextBatching || graphics == null) {
			return false;
		}
		MiscGuiGraphicsManagedAccessor acc = (MiscGuiGraphicsManagedAccessor) graphics;
		if (acc.createTickController$isManaged()) {
			return false;
		}
		graphics.flush();
		acc.createTickController$setManaged(true);
		// True means the caller owns the batch and must call end.
		return true;
	}

	/**
	 * Closes a batch opened by begin: clears the managed flag, then flushes.
	 */
	public static void end(GuiGraphics graphics) {
		((MiscGuiGraphicsManagedAccessor) graphics).createTickController$setManaged(false);
		graphics.flush();
	}
}
