package com.example.createtickcontroller.client.flw;

import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.transform.TransformStack;

import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Optional;

import net.createmod.catnip.math.AngleHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;

/**
 * Draws the tire held by an offroad wheel mount, posed with the tracks offsets. Every foreign call
 * goes through method handles bound in resolve().
 */
public class AdjustableWheelMountItemVisual extends MiscItemPartVisual<SmartBlockEntity> {

	private static final Logger LOGGER = LogUtils.getLogger();

	public static final ResourceLocation TYPE_ID =
		ResourceLocation.fromNamespaceAndPath("offroad", "wheel_mount");

	private static final String BLOCK_ENTITY =
		"dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlockEntity";
	private static final String OFFSET_ACCESS =
		"dev.qwxon.tracks.mixin_interface.WheelMountOffsetAccess";
	private static final String COMPONENTS = "dev.ryanhcode.offroad.index.OffroadDataComponents";
	private static final String TIRE_LIKE = "dev.ryanhcode.offroad.content.components.TireLike";

	public static final String TRACKS = "tracks";

	/**
	 * These stay null until resolve() succeeds; gather() calls them without a null check.
	 */
	private static MethodHandle getLerpedAngle;
	private static MethodHandle getLerpedExtension;
	private static MethodHandle getHeldItem;

	private static MethodHandle heightOffset;
	private static MethodHandle lateralOffset;
	private static MethodHandle longitudinalOffset;
	private static MethodHandle yaw;

	private static MethodHandle tireRotation;
	private static MethodHandle tireOffset;
	private static MethodHandle tireModel;
	private static DataComponentType<?> tireComponent;

	/**
	 * Sign applied to tracks' longitudinal offset; read from the renderer's bytecode in
	 * resolve(), which refuses to render when the sign cannot be read.
	 */
	private static double lonSign = -1.0;

	/** Renderer class whose instructions are read to find the longitudinal offset sign. */
	private static final String RENDERER =
		"dev/qwxon/tracks/content/blocks/wheel_mount/AdjustableWheelMountRenderer.class";

	/**
	 * The opposite of the horizontal facing. NORTH when the block state has no such property.
	 */
	private final Direction direction;

	/**
	 * NaN differs from every value, so the first gather() always reports a move.
	 */
	private double lateral = Double.NaN;
	private double vertical;
	private double longitudinal;
	private double yawAngle;
	private double spin;
	private Object posedTire;
	private Vec3 rotation = Vec3.ZERO;
	private Vec3 offset = Vec3.ZERO;

	public AdjustableWheelMountItemVisual(VisualizationContext context, SmartBlockEntity blockEntity, float partialTick) {
		super(context, blockEntity, partialTick, MiscItemSkipHooks.WHEEL_MOUNT);
		this.direction = this.blockState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
			? this.blockState.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite() : Direction.NORTH;
	}

	/** Binds the method handles against the loaded mods; null when the layout is not recognized. */
	public static BlockEntityType<?> resolve() {
		if (!ModList.get().isLoaded(TRACKS)) {
			return null;
		}
		BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(TYPE_ID);
		if (type == null) {
			return null;
		}
		try {
			MethodHandles.Lookup lookup = MethodHandles.publicLookup();
			Class<?> be = Class.forName(BLOCK_ENTITY);
			Class<?> access = Class.forName(OFFSET_ACCESS);
			Class<?> tireLike = Class.forName(TIRE_LIKE);
			// All targets are public methods, so the public lookup is enough.
			MethodType objFloatToDouble = MethodType.methodType(double.class, Object.class, float.class);

			// invokeExact needs the call site to match these types exactly. That is why the
			// receiver is widened to Object here and every call casts the result to the type given
			// by asType. This one keeps its float return, so its callers cast to (float). A
			// mismatched cast throws at the call and lands in the -1 path.
			getLerpedAngle = lookup.unreflect(be.getMethod("getLerpedAngle", float.class))
				.asType(MethodType.methodType(float.class, Object.class, float.class));
			getLerpedExtension = lookup.unreflect(be.getMethod("getLerpedExtension", float.class))
				.asType(objFloatToDouble);
			getHeldItem = lookup.unreflect(be.getMethod("getHeldItem"))
				.asType(MethodType.methodType(ItemStack.class, Object.class));

			heightOffset = lookup.unreflect(access.getMethod("tracks$getLerpedHeightOffset", float.class))
				.asType(objFloatToDouble);
			lateralOffset = lookup.unreflect(access.getMethod("tracks$getLerpedLateralOffset", float.class))
				.asType(objFloatToDouble);
			longitudinalOffset = lookup.unreflect(access.getMethod("tracks$getLerpedLongitudinalOffset", float.class))
				.asType(objFloatToDouble);
			yaw = lookup.unreflect(access.getMethod("tracks$getLerpedYaw", float.class))
				.asType(objFloatToDouble);

			tireRotation = lookup.unreflect(tireLike.getMethod("rotation"))
				.asType(MethodType.methodType(Vec3.class, Object.class));
			tireOffset = lookup.unreflect(tireLike.getMethod("offset"))
				.asType(MethodType.methodType(Vec3.class, Object.class));
			// Optional model(); a present model means the tire is not handled here.
			tireModel = lookup.unreflect(tireLike.getMethod("model"))
				.asType(MethodType.methodType(Optional.class, Object.class));
			// Static field, so it is read with a null receiver.
			tireComponent = (DataComponentType<?>) Class.forName(COMPONENTS).getField("TIRE").get(null);

			if (tireComponent == null) {
				return null;
			}

			// The renderer is looked up through the class loader that loaded the offset interface.
			double sign = readLongitudinalSign(access.getClassLoader());
			if (sign == 0.0) {
				LOGGER.warn("[CTC] {} wheel mount renderer: longitudinal offset use not recognized "
					+ "- tires stay on the CPU", TRACKS);
				return null;
			}
			lonSign = sign;
			LOGGER.info("[CTC] {} wheel mount: longitudinal offset sign {}", TRACKS,
				sign < 0 ? "negated (tracks <= 1.0.6b6)" : "as is (tracks 1.0.6b7+)");

			// Informational only: the interface is added to the block entity by mixin.
			if (!access.isAssignableFrom(be)) {
				LOGGER.info("[CTC] {}' WheelMountOffsetAccess is not on the class yet (applied by mixin at load)",
					TRACKS);
			}
			return type;
		} catch (Throwable t) {
			LOGGER.warn("[CTC] offroad / {} wheel mount layout not recognized - tires stay on the CPU", TRACKS, t);
			return null;
		}
	}

	/**
	 * Reads which sign the shipped renderer applies to the longitudinal offset, from the
	 * instruction after its single call. Any bytecode shape we do not understand answers 0,
	 * never a guess.
	 */
	private static double readLongitudinalSign(ClassLoader loader) {
		// A null loader, as returned for the bootstrap loader, falls back to this class's loader.
		try (InputStream in = (loader != null ? loader : AdjustableWheelMountItemVisual.class.getClassLoader())
			.getResourceAsStream(RENDERER)) {
			if (in == null) {
				return 0;
			}
			ClassNode node = new ClassNode();
			new ClassReader(in.readAllBytes())
				.accept(node, ClassReader.SKIP_FRAMES);
			double sign = 0;
			int calls = 0;
			for (MethodNode m : node.methods) {
				for (var insn = m.instructions.iterator(); insn.hasNext(); ) {
					AbstractInsnNode i = insn.next();
					if (i instanceof MethodInsnNode call
						&& call.name.equals("tracks$getLerpedLongitudinalOffset")) {
						calls++;
						AbstractInsnNode next = call.getNext();
						// Labels, line numbers and frames have opcode -1 in ASM; they are skipped
						// to reach the real next instruction.
						while (next != null && next.getOpcode() < 0) {
							next = next.getNext();
						}
						// DNEG (119) right after the call is the negating version; anything
						// else straight after it is the +1 one.
						sign = next != null && next.getOpcode() == Opcodes.DNEG ? -1.0 : 1.0;
					}
				}
			}
			// No call, or more than one call, gives 0, and resolve() then refuses to render.
			return calls == 1 ? sign : 0;
		} catch (Throwable t) {
			return 0;
		}
	}

	@Override
	protected boolean frustumCull() {
		// The pose moves the tire away from the block position, so culling at the BE
		// position could drop a visible tire.
		return false;
	}

	@Override
	protected int viewDistance() {
		return 512;
	}

	@Override
	protected int gather(DynamicVisual.Context ctx) {
		float pt = ctx.partialTick();
		Object be = this.blockEntity;
		ItemStack held;
		Object t;
		double lat, vert, lon, yw, sp;
		Vec3 rot, off;
		try {
			// Returns STATIC when there is nothing to draw and CPU when any handle call throws.
			held = (ItemStack) getHeldItem.invokeExact(be);
			if (held == null || held.isEmpty()) {
				return STATIC;
			}
			t = held.get(tireComponent);
			if (t == null) {
				return STATIC;
			}
			Optional<?> model = (Optional<?>) tireModel.invokeExact(t);
			if (model.isPresent()) {
				// Tires with a custom model are not handled here.
				return STATIC;
			}
			lat = (double) lateralOffset.invokeExact(be, pt);
			// Extension is subtracted and height offset added. For example, extension 0.5 and
			// height 0.25 give -0.25.
			vert = -(double) getLerpedExtension.invokeExact(be, pt) + (double) heightOffset.invokeExact(be, pt);
			lon = lonSign * (double) longitudinalOffset.invokeExact(be, pt);
			yw = (double) yaw.invokeExact(be, pt);
			// getLerpedAngle() returns a float; widened here.
			double angle = (float) getLerpedAngle.invokeExact(be, pt);
			// The sign is the axis direction times ±1 by axis. EAST and NORTH give -angle; SOUTH
			// and WEST give +angle.
			sp = -angle
				* (direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1)
				* (direction.getAxis() == Direction.Axis.X ? 1 : -1);
			rot = (Vec3) tireRotation.invokeExact(t);
			off = (Vec3) tireOffset.invokeExact(t);
		} catch (Throwable e) {
			return CPU; // layout drift
		}

		want(held, ItemDisplayContext.NONE, 1);
		// Kept for pose(), which writes the instance.
		this.rotation = rot;
		this.offset = off;
		// Exact comparison against the previous sample. The tire is compared by reference.
		boolean moved = lat != lateral || vert != vertical || lon != longitudinal
			|| yw != yawAngle || sp != spin || t != posedTire;
		// Also sample the other end of the tick, so motion between ticks is caught even
		// when this sample did not change.
		if (moved || probeMoves(be, pt == 1f ? 0f : 1f, lat, vert, lon, yw, sp)) {
			// Moving: re-pose every frame.
			frameDependent();
		}
		// Stored only after both comparisons, so the probe compares against this frame's values.
		lateral = lat;
		vertical = vert;
		longitudinal = lon;
		yawAngle = yw;
		spin = sp;
		posedTire = t;
		// Report whether the pose changed.
		return moved ? MOVED : STATIC;
	}

	private boolean probeMoves(Object be, float pt, double lat, double vert, double lon,
									double yw, double sp) {
		try {
			double angle = (float) getLerpedAngle.invokeExact(be, pt);
			double s = -angle
				* (direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1)
				* (direction.getAxis() == Direction.Axis.X ? 1 : -1);
			return (double) lateralOffset.invokeExact(be, pt) != lat
				|| -(double) getLerpedExtension.invokeExact(be, pt) + (double) heightOffset.invokeExact(be, pt) != vert
				|| lonSign * (double) longitudinalOffset.invokeExact(be, pt) != lon
				|| (double) yaw.invokeExact(be, pt) != yw
				|| s != sp;
		} catch (Throwable e) {
			// A failing probe counts as movement, so the tire keeps being re-posed.
			return true;
		}
	}

	@Override
	protected void pose(DynamicVisual.Context ctx) {
		if (slotCount() == 0) {
			return;
		}
		BlockPos visualPos = this.getVisualPosition();
		// ms is reused across frames, so it is reset before each pose.
		ms.setIdentity();
		ms.translate(visualPos.getX(), visualPos.getY(), visualPos.getZ());

		TransformStack.of(ms)
			.center()
			.rotateYDegrees(AngleHelper.horizontalAngle(direction))
			.rotateXDegrees(AngleHelper.verticalAngle(direction))
			.uncenter();

		ms.translate(this.lateral, this.vertical, this.longitudinal + 1.625 - 1.375);

		ms.translate(0.5, 0.5, 0.5);
		// After the move to the block centre, yaw turns about (0, 0, -1), not about the centre
		// itself.
		ms.rotateAround(Axis.YP.rotation((float) this.yawAngle), 0, 0, -1);
		ms.translate(-0.5, -0.5, -0.5);
		ms.translate(0.5, 0.5, 0.5);
		ms.translate(0.0, 0.0, -1.625);
		ms.mulPose(Axis.ZP.rotation((float) this.spin));
		// The tire rotation is in degrees, applied X, then Y, then Z, after the spin.
		ms.mulPose(Axis.XP.rotation((float) Math.toRadians(this.rotation.x)));
		ms.mulPose(Axis.YP.rotation((float) Math.toRadians(this.rotation.y)));
		ms.mulPose(Axis.ZP.rotation((float) Math.toRadians(this.rotation.z)));
		ms.translate(this.offset.x, this.offset.y, this.offset.z);

		// Only the first instance of the first slot is posed.
		instances(0).get(0).setTransform(this.ms.last());
	}
}
