/*
 * Decides frustum visibility for particles whose render box comes from vanilla code, and finds the
 * surface a rain drop landed on. cullVerdict looks up, once per particle class, which class
 * declares the render box method, rebuilds that box itself and tests it against the frustum,
 * answering with one of two shared sentinel boxes, or null when it cannot decide. rainSurface
 * compares the drop's height with the collision top of the blocks at and below it, then with the
 * fluid surface.
 */
package com.example.createtickcontroller.client;

import com.example.createtickcontroller.mixin.client.ParticleFieldsAccessor;
import com.example.createtickcontroller.mixin.client.ParticleFrustumInvoker;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Fast paths for particle frustum culling and rain splash surface detection. */
public final class ParticleFastPaths {

	public static boolean spawningRainSplash;

	/** Infinite box returned when the particle is inside the frustum. */
	public static final AABB VISIBLE = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
			Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

	/** NaN box returned when the particle is outside the frustum. */
	public static final AABB CULLED = new AABB(Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);

	/**
	 * Results of rainSurface.
	 */
	public static final int SURFACE_NONE = 0, SURFACE_SOLID = 1, SURFACE_FLUID = 2;

	/** Which class declares {@code getRenderBoundingBox}: custom, {@code Particle} or {@code SingleQuadParticle}. */
	private static final int BOX_CUSTOM = 0, BOX_PARTICLE = 1, BOX_QUAD = 2;

	/**
	 * Pairs a class with its kind so the one-entry cache below can be checked by class identity.
	 */
	private record KindMemo(Class<?> cls, int kind) { }

	private static final ClassValue<KindMemo> BOX_KIND = new ClassValue<>() {
		@Override
		protected KindMemo computeValue(Class<?> cls) {
			int kind = BOX_CUSTOM;
			try {
				// getMethod also finds inherited public methods, so the declaring class shows
				// whether the particle keeps a vanilla box; any lookup failure leaves the kind
				// custom.
				Class<?> owner = cls.getMethod("getRenderBoundingBox", float.class).getDeclaringClass();
				if (owner == Particle.class) {
					kind = BOX_PARTICLE;
				} else if (owner == SingleQuadParticle.class) {
					kind = BOX_QUAD;
				}
			} catch (Throwable ignored) {
			}
			return new KindMemo(cls, kind);
		}
	};

	/**
	 * One-entry cache in front of BOX_KIND for runs of same-class particles; Void.class never
	 * equals a particle class, so the first call always fills it.
	 */
	private static KindMemo lastKind = new KindMemo(Void.class, BOX_CUSTOM);

	/** Returns {@link #VISIBLE} or {@link #CULLED} for particles using a vanilla render box with the plain frustum, {@code null} otherwise. */
	public static AABB cullVerdict(Particle particle, float partialTicks,
			Frustum frustum) {
		// Only the exact vanilla frustum class is handled; for any subclass the caller gets null.
		if (frustum.getClass() != Frustum.class) {
			return null;
		}
		Class<?> cls = particle.getClass();
		KindMemo memo = lastKind;
		if (memo.cls != cls) {
			lastKind = memo = BOX_KIND.get(cls);
		}
		int kind = memo.kind;
		if (kind == BOX_QUAD) {
			SingleQuadParticle quad = (SingleQuadParticle) particle;
			// Rebuilds the quad box as the position plus and minus the quad size: q = 0.1 at (5,
			// 64, 5) tests 4.9 to 5.1 on x and z.
			float q = quad.getQuadSize(partialTicks);
			ParticleFieldsAccessor fields = (ParticleFieldsAccessor) particle;
			double x = fields.createTickController$x(), y = fields.createTickController$y(), z = fields.createTickController$z();
			return box(frustum, x - q, y - q, z - q, x + q, y + q, z + q) ? VISIBLE : CULLED;
		} else if (kind == BOX_PARTICLE) {
			// The particle's bounding box widened by one block on every side.
			AABB b = particle.getBoundingBox();
			return box(frustum, b.minX - 1, b.minY - 1, b.minZ - 1, b.maxX + 1, b.maxY + 1, b.maxZ + 1) ? VISIBLE : CULLED;
		}
		// Custom render boxes are left to the caller.
		return null;
	}

	private static boolean box(Frustum frustum, double x0, double y0,
			double z0, double x1, double y1, double z1) {
		double minX = Math.min(x0, x1), minY = Math.min(y0, y1), minZ = Math.min(z0, z1);
		double maxX = Math.max(x0, x1), maxY = Math.max(y0, y1), maxZ = Math.max(z0, z1);
		// A box infinite on all six bounds counts as visible without asking the frustum.
		if (Double.isInfinite(minX) && Double.isInfinite(minY) && Double.isInfinite(minZ)
				&& Double.isInfinite(maxX) && Double.isInfinite(maxY) && Double.isInfinite(maxZ)) {
			return true;
		}
		return ((ParticleFrustumInvoker) frustum).createTickController$cubeInFrustum(
				minX, minY, minZ, maxX, maxY, maxZ);
	}

	/**
	 * Returns which surface a rain drop at {@code (x, y, z)} sits on: {@link #SURFACE_SOLID},
	 * {@link #SURFACE_FLUID} or {@link #SURFACE_NONE}.
	 */
	public static int rainSurface(ClientLevel level, double x, double y, double z) {
		int bx = Mth.floor(x), bz = Mth.floor(z);
		// The small offset puts a drop resting exactly on a block top, such as y = 65.0, in block
		// 64 below rather than in the air above.
		int by0 = Mth.floor(y - 0.0001);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Also checks the block underneath so taller shapes reach the drop: at y = 65.5 over a
		// fence at 64, block 65 is empty and the fence's top of 1.5 gives 64 + 1.5 = 65.5.
		for (int dy = 0; dy < 2; dy++) {
			pos.set(bx, by0 - dy, bz);
			VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
			if (shape.isEmpty()) {
				continue;
			}
			// The shape's top is sampled at the drop's offset within the block, so partial shapes
			// answer per column.
			if (Math.abs(pos.getY() + shape.max(Direction.Axis.Y, x - bx, z - bz) - y) < 1.0E-6) {
				return SURFACE_SOLID;
			}
		}
		pos.set(bx, by0, bz);
		FluidState fluid = level.getFluidState(pos);
		// Fluid is checked only in the upper block, after no solid surface matched.
		if (!fluid.isEmpty() && Math.abs(by0 + fluid.getHeight(level, pos) - y) < 1.0E-6) {
			return SURFACE_FLUID;
		}
		return SURFACE_NONE;
	}

	private ParticleFastPaths() { }
}
