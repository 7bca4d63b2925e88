package com.example.createtickcontroller.client.irisbatch;

import java.util.List;

import net.minecraft.client.renderer.RenderStateShard;

/**
 * Duck for a composite render type: exposes its shard sequence and holds a cached
 * classification of those shards.
 */
public interface CompositeShardsDuck {

	/** The raw shard sequence. */
	List<RenderStateShard> createTickController$states();

	/** The cached classification, or {@code null} when none is set. */
	Classified createTickController$classified();

	/**
	 * Stores the classification returned by createTickController$classified() from now on.
	 */
	void createTickController$setClassified(Classified c);

	/**
	 * The shard sequence it was computed from, the shards as an array, and a per-shard
	 * skippable verdict.
	 */
	final class Classified {
		public final List<RenderStateShard> source;
		/**
		 * shards[i] and skippable[i] describe the same shard; the arrays are stored as passed, not
		 * copied.
		 */
		public final RenderStateShard[] shards;
		public final boolean[] skippable;
		/** Generation these verdicts were computed under. */
		public final int gen;

		/**
		 * Shorthand for a classification computed under generation 0.
		 */
		public Classified(List<RenderStateShard> source, RenderStateShard[] shards, boolean[] skippable) {
			this(source, shards, skippable, 0);
		}

		public Classified(
			List<RenderStateShard> source, RenderStateShard[] shards, boolean[] skippable, int gen) {
			this.source = source;
			this.shards = shards;
			this.skippable = skippable;
			this.gen = gen;
		}
	}
}
