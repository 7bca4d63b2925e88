package com.example.createtickcontroller.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.Deadmau5EarsLayer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.ParrotOnShoulderLayer;
import net.minecraft.client.renderer.entity.layers.SpinAttackEffectLayer;
import net.minecraft.client.renderer.entity.layers.StuckInBodyLayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Render-layer distance cull for other players: skips non-core layers of players farther from the
 * camera than the configured distance. Core layers (armor, held items, head, shoulder parrot,
 * stuck-in-body, spin effect, deadmau5 ears, elytra) are always kept, as are the local player and
 * the camera entity.
 */
public final class PlayerLayerCull {
	public static boolean skip(Object layer, Entity entity) {
		// Off at distance 0; non-players and core layers are never skipped; this is decided before
		// any client lookup.
		if (TickControllerClientConfig.playerLayerDistanceSq <= 0.0
				|| !(entity instanceof AbstractClientPlayer) || isCoreLayer(layer)) {
			return false;
		}
		Minecraft mc = Minecraft.getInstance();
		// The local player and the camera entity (e.g. while spectating another player) keep all
		// layers.
		if (entity == mc.player || entity == mc.getCameraEntity()) {
			return false;
		}
		Camera camera = mc.gameRenderer.getMainCamera();
		// An uninitialized camera has no usable position, so layers are kept.
		if (!camera.isInitialized()) {
			return false;
		}
		Vec3 pos = camera.getPosition();
		// Squared distances avoid a square root; the config stores the squared value, e.g. 32
		// blocks as 1024.
		return entity.distanceToSqr(pos.x, pos.y, pos.z) > TickControllerClientConfig.playerLayerDistanceSq;
	}

	private static boolean isCoreLayer(Object layer) {
		return layer instanceof HumanoidArmorLayer
				|| layer instanceof ItemInHandLayer
				|| layer instanceof CustomHeadLayer
				|| layer instanceof ParrotOnShoulderLayer
				|| layer instanceof StuckInBodyLayer
				|| layer instanceof SpinAttackEffectLayer
				|| layer instanceof Deadmau5EarsLayer
				|| layer instanceof ElytraLayer;
	}

	private PlayerLayerCull() {
	}
}
