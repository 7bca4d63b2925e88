/*
 * Swaps the lighter function the cogwheel-chain renderer stores in renderSafe. The head injection
 * parks the block entity in a static field. The first store of a Function<Vector3f, Integer> local
 * then picks it up, optionally builds a FastLighter on that entity's level, and optionally wraps
 * the result in a MemoLighter. A new memo is built at each store, so cached positions never
 * outlive one render call.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.BeRenderCpuSwitches;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the lighter function the cogwheel-chain renderer builds in
 * {@code renderSafe}: optionally with a direct lightmap sampler
 * ({@link FastLighter}), and, when the detail distance is positive, wrapped in a
 * 2-entry memo ({@link MemoLighter}) so repeated positions skip the lookup.
 *
 * <p>The block entity is captured at the head of {@code renderSafe} and consumed
 * at the first store of the lighter local.
 */
@Pseudo
@Mixin(targets = "com.kipti.bnb.content.cogwheel_chain.block.CogwheelChainBlockEntityRenderer", remap = false)
public abstract class CogwheelChainRendererLightMemoMixin {

	/**
	 * Handoff from the head injection to the store hook; it is cleared once read, so it does not
	 * carry over to a later store.
	 */
	@Unique private static BlockEntity createTickController$chainBe;

	@Inject(
			method = "renderSafe(Lcom/kipti/bnb/content/cogwheel_chain/block/CogwheelChainBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
			at = @At("HEAD"), require = 0)
	private void createTickController$chainBegin(@Coerce BlockEntity be, float partialTicks,
			PoseStack ms, MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
		createTickController$chainBe = be;
	}

	@ModifyVariable(
			method = "renderSafe(Lcom/kipti/bnb/content/cogwheel_chain/block/CogwheelChainBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
			at = @At("STORE"), ordinal = 0,
			require = 0)
	private Function<Vector3f, Integer> createTickController$memoLighter(
			Function<Vector3f, Integer> lighter) {
		// A null lighter is returned untouched, and the captured block entity stays put until the
		// next head injection overwrites it.
		if (lighter == null)
			return lighter;
		BlockEntity be = createTickController$chainBe;
		createTickController$chainBe = null;

		Function<Vector3f, Integer> out = lighter;
		// Direct lightmap sampler instead of the renderer's own lighter, when switched on.
		if (BeRenderCpuSwitches.cogwheelChainFastLighter
				&& be != null && be.getLevel() != null)
			out = new FastLighter(be.getLevel());
		// The memo wraps whichever lighter is in use.
		if (TickControllerClientConfig.createDetailDistance > 0)
			out = new MemoLighter(out);
		return out;
	}

	/**
	 * Lights a point by the packed light of its own block, maxed per channel with
	 * the neighbour across each face the point lies within {@link #ADJACENT} of.
	 */
	private static final class FastLighter implements Function<Vector3f, Integer> {
		private final Level level;
		private static final float ADJACENT = 0.3f;

		FastLighter(Level level) { this.level = level; }

		@Override
		public Integer apply(Vector3f p) {
			float x = p.x, y = p.y, z = p.z;
			// Offset from the nearest whole coordinate, that is, the nearest block face on each
			// axis; the sign tells which side of that face the point lies on.
			float dx = x - Math.round(x);
			float dy = y - Math.round(y);
			float dz = z - Math.round(z);
			int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
			// the point's own block, then the neighbour across each nearby face
			int light = max(0, LevelRenderer.getLightColor(level, new BlockPos(bx, by, bz)));
			// Example: x = 5.2 gives round 5, dx = 0.2 and bx = 5, so the block at x = 4 across
			// the face is also sampled. x = 5.8 gives dx = -0.2 and samples x = 6. x = 5.5 gives
			// dx = -0.5 and samples no neighbour.
			if (Math.abs(dx) < ADJACENT)
				light = max(light, LevelRenderer.getLightColor(level, new BlockPos(dx > 0 ? bx - 1 : bx + 1, by, bz)));
			if (Math.abs(dy) < ADJACENT)
				light = max(light, LevelRenderer.getLightColor(level, new BlockPos(bx, dy > 0 ? by - 1 : by + 1, bz)));
			if (Math.abs(dz) < ADJACENT)
				light = max(light, LevelRenderer.getLightColor(level, new BlockPos(bx, by, dz > 0 ? bz - 1 : bz + 1)));
			return light;
		}

		// packed lightmap = block | (sky << 16): max each channel separately.
		private static int max(int a, int b) {
			// Each 16-bit half is maxed on its own, because a plain Math.max would let the high
			// half decide. Example: a = 0x00F00030 and b = 0x00500070 give 0x00F00070, where
			// Math.max would return 0x00F00030.
			int lo = Math.max(a & 0xFFFF, b & 0xFFFF);
			int hi = Math.max((a >>> 16) & 0xFFFF, (b >>> 16) & 0xFFFF);
			return (hi << 16) | lo;
		}
	}

	/**
	 * Remembers the last two positions and their results; a miss asks the delegate
	 * and overwrites the two slots in turn.
	 */
	private static final class MemoLighter implements Function<Vector3f, Integer> {
		private final Function<Vector3f, Integer> delegate;
		/**
		 * A null slot has never been filled, which keeps its default zero coordinates from
		 * matching a real point at the origin.
		 */
		private Integer a, b;
		private float ax, ay, az, bx, by, bz;
		private boolean nextIsA = true; // slot the next miss overwrites

		MemoLighter(Function<Vector3f, Integer> delegate) {
			this.delegate = delegate;
		}

		@Override
		public Integer apply(Vector3f p) {
			float x = p.x, y = p.y, z = p.z;
			// compare float fields directly, no key object needed
			if (a != null && x == ax && y == ay && z == az) return a;
			if (b != null && x == bx && y == by && z == bz) return b;
			Integer v = delegate.apply(p);
			// Misses alternate slots. Example: P misses into a and Q into b, then P hits a; a new
			// R overwrites a, since two misses have flipped nextIsA back to true.
			if (nextIsA) { ax = x; ay = y; az = z; a = v; }
			else { bx = x; by = y; bz = z; b = v; }
			nextIsA = !nextIsA;
			return v;
		}
	}
}
