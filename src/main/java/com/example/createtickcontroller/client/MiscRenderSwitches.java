package com.example.createtickcontroller.client;

/**
 * Master switches for Misc renderer optimizations.
 */
public final class MiscRenderSwitches {

	/**
	 * Shader-sampler fast path.
	 */
	public static volatile boolean shaderSamplerFastPath = true;

	/**
	 * Biome-particle eligibility precheck for {@code animateTick}.
	 */
	public static volatile boolean animateTickBiomeSkip = true;

	/**
	 * Batches GUI text rendering.
	 */
	public static volatile boolean guiTextBatching = true;

	/**
	 * Cleans up cached Sodium render sections.
	 */
	public static volatile boolean sodiumSectionCacheCleanup = true;

	/**
	 * Static holder only. The volatile flags are read without locking, so a change made on another
	 * thread becomes visible to readers.
	 */
	private MiscRenderSwitches() { }
}
