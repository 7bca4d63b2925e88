/*
 * Answers on the client whether a position is surrounded only by chunk sections whose SectionFlag
 * reports no biome with an ambient particle. The check works out which chunk columns and vertical
 * sections the two-quart span around the position touches, then reads each section's flag. When
 * the cache switch is on and the local player is in the level, results are memoized per frame in a
 * 16 by 16 chunk grid centered on the player. Otherwise, or outside the grid, chunks are read
 * directly. Any chunk or section that cannot be read counts as possibly having a particle.
 */
package com.example.createtickcontroller.client;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Client-side check whether any biome around a position can have an ambient particle, backed by
 * per-section flags and a player-centered section cache.
 */
public final class MiscAmbientBiomeCheck {
	public static final Predicate<Holder<Biome>> HAS_AMBIENT_PARTICLE =
		holder -> {
			try {
				return holder.value().getAmbientParticle().isPresent();
			} catch (RuntimeException ignored) {
				return true; // unreadable biome data: assume it has a particle.
			}
		};

	private static final int GRID = 16;

	private MiscAmbientBiomeCheck() {}

	// Per-tick section cache.
	private static WeakReference<Level> gridLevel = new WeakReference<>(null);

	/**
	 * Game tick, GUI tick and level the grid was last prepared for; a change in any of them starts
	 * a new frame of cached results.
	 */
	private static long gridTick = Long.MIN_VALUE;

	private static int gridGuiTick;

	/**
	 * Chunk coordinates of the grid's corner, and the section count its arrays were sized for.
	 */
	private static int gridBaseX, gridBaseZ, gridSections;

	/**
	 * Lowest and highest quart Y of the level, used to clamp the queried height.
	 */
	private static int gridMinQ, gridMaxQ;

	/**
	 * An entry is current only when its gridStamp equals this counter, so bumping the counter
	 * invalidates every entry without clearing gridClear.
	 */
	private static int gridStampNow;

	private static int[] gridStamp;

	private static boolean[] gridClear;

	/**
	 * @return {@code true} iff no section covering the quarts around {@code (x, y, z)} can hold a
	 *         biome with an ambient particle.
	 */
	public static boolean noAmbientParticleBiome(Level level, int x, int y, int z) {
		// Corner quart of the sampled span, which covers quarts x0 and x0+1 on each axis; for x =
		// 1, x0 = -1, so chunks -1 and 0 are touched, while for x = 10 both quarts lie in chunk 0.
		int x0 = (x - 2) >> 2, z0 = (z - 2) >> 2, y0 = (y - 2) >> 2;
		int cxStart = QuartPos.toSection(x0), cxEnd = QuartPos.toSection(x0 + 1);
		int czStart = QuartPos.toSection(z0), czEnd = QuartPos.toSection(z0 + 1);
		// Generation handed to each section flag; it changes once every 128 game ticks.
		int gen = (int) (level.getGameTime() >> 7);
		if (ClientTickSwitches.animateTickBiomeCache
				&& prepareGrid(level)) {
			int gx0 = cxStart - gridBaseX, gz0 = czStart - gridBaseZ;
			int gx1 = cxEnd - gridBaseX, gz1 = czEnd - gridBaseZ;
			// Both the first and the last column must lie inside the grid; otherwise the direct
			// lookup below is used.
			if (gx0 >= 0 && gz0 >= 0 && gx1 < GRID && gz1 < GRID) {
				// Grid index of the lower and upper section, relative to the level's lowest
				// section: with minimum build height -64 (quart -16, section -4) and y = 70, y0 =
				// 17 gives section 4 and index 8, and y0 + 1 = 18 gives the same index, so the
				// second check is skipped.
				int s = QuartPos.toSection(Mth.clamp(y0, gridMinQ, gridMaxQ)) - (gridMinQ >> 2);
				int sHi = QuartPos.toSection(Mth.clamp(y0 + 1, gridMinQ, gridMaxQ)) - (gridMinQ >> 2);
				for (int cx = gx0; cx <= gx1; cx++)
					for (int cz = gz0; cz <= gz1; cz++) {
						if (!gridClear(level, cx, cz, s, gen))
							return false;
						if (sHi != s && !gridClear(level, cx, cz, sHi, gen))
							return false;
					}
				return true;
			}
		}
		// Uncached path: every touched chunk is read again on each call.
		for (int cx = cxStart; cx <= cxEnd; cx++)
			for (int cz = czStart; cz <= czEnd; cz++)
				if (!chunkClear(level, cx, cz, y0, gen))
					return false;
		return true;
	}

	private static boolean prepareGrid(Level level) {
		long tick = level.getGameTime();
		Minecraft minecraft = Minecraft.getInstance();
		int guiTicks = minecraft.gui.getGuiTicks();
		// Same game tick, GUI tick and level means this frame's grid is already set up.
		if (tick == gridTick && guiTicks == gridGuiTick && gridLevel.get() == level) return true;
		LocalPlayer player = minecraft.player;
		// Without a local player in this level there is no center for the grid, so the caller
		// falls back to direct lookups.
		if (player == null || player.level() != level) return false;
		int sections = level.getSectionsCount();
		boolean newLevel = gridLevel.get() != level;
		// The index layout depends on the section count, so the arrays are rebuilt for a new level
		// or count; the counter restarts so their zero stamps never match.
		if (newLevel || gridStamp == null || sections != gridSections) {
			gridSections = sections;
			gridStamp = new int[GRID * GRID * sections];
			gridClear = new boolean[GRID * GRID * sections];
			gridStampNow = 0;
		}
		// On wrap-around to zero every stamp is reset and the counter starts at one, so no old
		// entry passes as current.
		if (++gridStampNow == 0) {
			Arrays.fill(gridStamp, 0);
			gridStampNow = 1;
		}
		if (newLevel) gridLevel = new WeakReference<>(level);
		gridTick = tick;
		gridGuiTick = guiTicks;
		// Grid is centered on the player's chunk.
		gridBaseX = (player.getBlockX() >> 4) - (GRID >> 1);
		// Subtracting 8 from the player's chunk makes the grid span from 8 chunks before to 7
		// after the player on each axis.
		gridBaseZ = (player.getBlockZ() >> 4) - (GRID >> 1);
		gridMinQ = QuartPos.fromBlock(level.getMinBuildHeight());
		gridMaxQ = gridMinQ + QuartPos.fromBlock(level.getHeight()) - 1;
		return true;
	}

	private static boolean gridClear(Level level, int cx, int cz, int s, int gen) {
		// A section index outside the level is treated as not clear.
		if (s < 0 || s >= gridSections) return false;
		// All sections of one chunk column are stored next to each other.
		int idx = (cx * GRID + cz) * gridSections + s;
		if (gridStamp[idx] == gridStampNow) return gridClear[idx];
		boolean clear = sectionClear(level, cx + gridBaseX, cz + gridBaseZ, s, gen);
		gridStamp[idx] = gridStampNow;
		gridClear[idx] = clear;
		return clear;
	}

	/**
	 * Loads nothing: an absent chunk, one that is not a LevelChunk, the empty placeholder chunk or
	 * a missing section all answer false, and that answer is cached for the frame like any other.
	 */
	private static boolean sectionClear(Level level, int chunkX, int chunkZ, int s,
									 int gen) {
		// Never force the chunk to load.
		ChunkAccess chunk = level.getChunk(chunkX, chunkZ, ChunkStatus.BIOMES, false);
		if (!(chunk instanceof LevelChunk)
				|| chunk instanceof EmptyLevelChunk) return false;
		LevelChunkSection[] sections = chunk.getSections();
		if (s >= sections.length) return false;
		LevelChunkSection section = sections[s];
		if (section == null) return false;
		return ((SectionFlag) section).createTickController$noAmbientParticleBiome(gen);
	}

	/**
	 * Checks the sections holding quarts y0 and y0+1, clamped to the chunk's height, skipping the
	 * second when both fall in the same section.
	 */
	private static boolean chunkClear(Level level, int cx, int cz, int y0, int gen) {
		ChunkAccess chunk = level.getChunk(cx, cz, ChunkStatus.BIOMES, false);
		if (!(chunk instanceof LevelChunk)
				|| chunk instanceof EmptyLevelChunk) return false;
		int minQ = QuartPos.fromBlock(chunk.getMinBuildHeight());
		int maxQ = minQ + QuartPos.fromBlock(chunk.getHeight()) - 1;
		LevelChunkSection[] sections = chunk.getSections();
		int prev = Integer.MIN_VALUE;
		for (int qy = y0; qy <= y0 + 1; qy++) {
			int s = chunk.getSectionIndex(QuartPos.toBlock(Mth.clamp(qy, minQ, maxQ)));
			if (s == prev) continue;
			prev = s;
			if (s < 0 || s >= sections.length) return false;
			LevelChunkSection section = sections[s];
			if (section == null || !((SectionFlag) section).createTickController$noAmbientParticleBiome(gen)) return false;
		}
		return true;
	}

	/** Duck on {@code LevelChunkSection}. */
	public interface SectionFlag {
		boolean createTickController$noAmbientParticleBiome(int gen);
	}
}
