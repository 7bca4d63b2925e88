package com.example.createtickcontroller.client;

import java.util.List;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementHelpers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Caches whether any placement helper matches the local player's held items, recomputed when a stack changes or every {@link #REFRESH_TICKS} calls. */
public final class PonderPlacementHelperCache {

	private static final int REFRESH_TICKS = 20;

	private static int tick;

	/**
	 * -1 never equals a list size, so the first call resets the cached stacks.
	 */
	private static int helperCount = -1;

	private static ItemStack mainStack, offStack;

	private static Item mainItem, offItem;

	private static boolean mainMatch, offMatch;

	private static int mainStamp, offStamp;

	/**
	 * @return {@code true} iff no placement helper matches either held item of the local player.
	 */
	public static boolean noHelperForHeldItems() {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || mc.level == null) return false;
		try {
			// Counts calls, not game ticks.
			tick++;
			List<IPlacementHelper> helpers = PlacementHelpers.getHelpersView();
			// Only the helper count is compared. A swapped helper with an unchanged count shows up
			// only at the next refresh.
			if (helpers.size() != helperCount) {
				// Helper set changed: drop cached results.
				helperCount = helpers.size();
				mainStack = null;
				offStack = null;
			}
			ItemStack main = player.getMainHandItem();
			Item heldMainItem = main.getItem();
			// Identity checks catch a new stack or item. The refresh every 20 calls catches
			// changes inside the same stack object.
			if (main != mainStack || heldMainItem != mainItem || tick - mainStamp >= REFRESH_TICKS) {
				mainMatch = anyMatch(helpers, main);
				mainStack = main;
				mainItem = heldMainItem;
				mainStamp = tick;
			}
			// A main-hand match already decides the answer, so the offhand is not read.
			if (mainMatch) {
				return false;
			}

			ItemStack off = player.getOffhandItem();
			Item heldOffItem = off.getItem();
			if (off != offStack || heldOffItem != offItem || tick - offStamp >= REFRESH_TICKS) {
				offMatch = anyMatch(helpers, off);
				offStack = off;
				offItem = heldOffItem;
				offStamp = tick;
			}

			return !offMatch;
		} catch (RuntimeException | LinkageError ignored) {
			// Matcher failed: drop cached stacks so the next call recomputes.
			offStack = null;
			mainStack = null;
			// False on failure, so callers don't skip anything.
			return false;
		}
	}

	private static boolean anyMatch(List<IPlacementHelper> helpers,
							 ItemStack stack) {
		for (int i = 0, n = helpers.size(); i < n; i++) {
			if (helpers.get(i).matchesItem(stack)) return true;
		}
		return false;
	}

	private PonderPlacementHelperCache() {
	}
}
