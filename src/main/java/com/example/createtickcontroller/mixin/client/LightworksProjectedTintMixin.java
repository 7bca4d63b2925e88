/*
 * Extends the optional ProjectedTint class with a version counter and with getters, one setter and
 * a spot-draw call that LightworksOverlays reaches through LightworksTintDuck. The counter goes up
 * at the start of each entry point that rebuilds, relights or clears a tint. Inside the static
 * draw method, the daylight value, the pose matrices and the calls to prepare, relightMoving,
 * addToMix, drawNow and drawSpot are each routed through LightworksOverlays. The original
 * Operation goes along, so the overlay decides whether the target's own code runs. Each
 * facesCamera result in addToMix and drawSpot can also be adjusted. Every injection has require =
 * 0, so a hook whose target method is missing is dropped and the rest still apply.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.LightworksOverlays;
import com.example.createtickcontroller.client.LightworksTintDuck;
import com.goldskinmc.lightworks.light.ProjectedTint;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.goldskinmc.lightworks.light.ProjectedTint", remap = false)
public abstract class LightworksProjectedTintMixin implements LightworksTintDuck {

    // Bumped whenever the tint is rebuilt, relit or cleared.
    @Unique
    private long createTickController$lwVersion;

    /**
     * Static set of tints held by the target, handed to frameStart and afterRelight; its element
     * type is not visible here, hence the wildcard.
     */
    @Shadow @Final private static Set<?> ACTIVE;

    /**
     * TINT, SPOT and DIRECT are compared by identity in the drawNow wrapper to tell which pass is
     * being drawn.
     */
    @Shadow @Final private static RenderType TINT;

    @Shadow @Final private static RenderType SPOT;

    @Shadow @Final private static RenderType DIRECT;

    /**
     * Private state of the tint that the duck getters below return directly.
     */
    @Shadow private int faces;
    /**
     * facePositions, faceSides and corners are returned as the live arrays, so writes through the
     * duck change the tint itself.
     */
    @Shadow private long[] facePositions;
    @Shadow private byte[] faceSides;
    @Shadow private float[] corners;
    @Shadow private double originX;
    @Shadow private double originY;
    @Shadow private double originZ;
    @Shadow private Vec3 frameCamera;
    /**
     * Final, so the duck can hand out this matrix but never replace it; changes made to the
     * returned object land in the tint's own pose.
     */
    @Shadow @Final private Matrix4f framePose;
    @Shadow private boolean frameShown;
    @Shadow private boolean brightens;
    @Shadow private float strength;
    @Shadow private float skyExposure;
    @Shadow private float red;
    @Shadow private float green;
    @Shadow private float blue;
    /**
     * A non-null vehicle is what ctc$lwOnVehicle reports as riding on a vehicle.
     */
    @Shadow private BlockPos vehicle;

    /**
     * The body never runs, because Mixin binds this to the target's private drawSpot;
     * ctc$lwDrawSpot uses it to draw a tint's spot from outside draw.
     */
    @Shadow
    private void drawSpot(VertexConsumer consumer, Matrix4f pose, float daylight, boolean infinite) {
        throw new AssertionError();
    }

    @Inject(method = {
            "beam(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lcom/goldskinmc/lightworks/beam/ConeFalloff;DLjava/util/List;Lnet/minecraft/world/phys/Vec3;DIFZ)V",
            "beam(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;[DLcom/goldskinmc/lightworks/beam/ConeFalloff;DLjava/util/List;Lnet/minecraft/world/phys/Vec3;DIFZ)V"},
            at = @At("HEAD"),
            require = 0
    )
    private void createTickController$lwBumpBeam(final CallbackInfo ci) {
        // Two descriptors cover the beam overloads with and without a double[] argument. The
        // counter rises at HEAD even if the method later returns early, so a changed value only
        // shows that an entry point ran, not that geometry changed.
        createTickController$lwVersion++;
    }

    @Inject(method = {
            "spot(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lcom/goldskinmc/lightworks/beam/ConeFalloff;DLjava/util/List;IFZZLnet/minecraft/world/phys/Vec3;D)V",
            "spot(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;[DLcom/goldskinmc/lightworks/beam/ConeFalloff;DLjava/util/List;IFZZLnet/minecraft/world/phys/Vec3;D)V"},
            at = @At("HEAD"),
            require = 0
    )
    private void createTickController$lwBumpSpot(final CallbackInfo ci) {
        // Same bump for both spot overloads.
        createTickController$lwVersion++;
    }

    @Inject(method = "glow(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/Vec3;DIF)V", at = @At("HEAD"), require = 0)
    private void createTickController$lwBumpGlow(final CallbackInfo ci) {
        // A glow rebuild is counted like beam and spot.
        createTickController$lwVersion++;
    }

    @Inject(method = {
            "relight(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Z)I",
            "relight(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;[DZ)I"},
            at = @At("HEAD"),
            require = 0
    )
    private void createTickController$lwBumpRelight(final CallbackInfoReturnable<Integer> cir) {
        // relight returns an int, hence CallbackInfoReturnable; the return value is left alone.
        createTickController$lwVersion++;
    }

    @Inject(method = "clear()V", at = @At("HEAD"), require = 0)
    private void createTickController$lwBumpClear(final CallbackInfo ci) {
        // A cleared tint also gets a new version, so state cached against the old one no longer
        // matches.
        createTickController$lwVersion++;
    }

    @Inject(method = "onLeaveWorld", at = @At("TAIL"), require = 0)
    private static void createTickController$lwLeaveWorld(final CallbackInfo ci) {
        // Runs at TAIL of the static onLeaveWorld, after the target's own code, so the overlay
        // state is reset along with it.
        LightworksOverlays.leaveWorld();
    }

    @ModifyExpressionValue(
            method = "draw(Lnet/minecraft/world/phys/Vec3;Lcom/mojang/blaze3d/vertex/PoseStack;F)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/goldskinmc/lightworks/light/BeamVisual;daylight()F"
            ),
            require = 0
    )
    private static float createTickController$lwFrameStart(
            final float daylight,
            @Local(argsOnly = true) final Vec3 camera
    ) {
        // Replaces the value of each BeamVisual.daylight() call in draw, so whatever frameStart
        // returns is the daylight used from then on. That call is also where the camera argument
        // of draw and the ACTIVE set reach the overlay.
        return LightworksOverlays.frameStart(daylight, camera, ACTIVE);
    }

    @ModifyExpressionValue(
            method = "draw(Lnet/minecraft/world/phys/Vec3;Lcom/mojang/blaze3d/vertex/PoseStack;F)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/PoseStack$Pose;pose()Lorg/joml/Matrix4f;"
            ),
            require = 0
    )
    private static Matrix4f createTickController$lwPose(final Matrix4f pose) {
        // Every pose() result read inside draw is swapped for what LightworksOverlays.pose
        // returns.
        return LightworksOverlays.pose(pose);
    }

    @WrapOperation(
            method = "draw(Lnet/minecraft/world/phys/Vec3;Lcom/mojang/blaze3d/vertex/PoseStack;F)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/goldskinmc/lightworks/light/ProjectedTint;prepare(Lnet/minecraft/world/phys/Vec3;F)Z"
            ),
            require = 0
    )
    private static boolean createTickController$lwPrepare(
            final ProjectedTint tint,
            final Vec3 camera,
            final float daylight,
            final Operation<Boolean> original
    ) {
        // prepare is an instance call, so the first parameter is the receiving tint. Its boolean
        // result is whatever the overlay returns, with or without calling original.
        return LightworksOverlays.prepare(tint, camera, daylight, original);
    }

    @WrapOperation(
            method = "draw(Lnet/minecraft/world/phys/Vec3;Lcom/mojang/blaze3d/vertex/PoseStack;F)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/goldskinmc/lightworks/light/ClientBeam;relightMoving(F)V"
            ),
            require = 0
    )
    private static void createTickController$lwRelight(
            final float daylight,
            final Operation<Void> original
    ) {
        // relightMoving is static, so there is no receiver parameter; afterRelight is given the
        // original so it can run it and then work on the ACTIVE set.
        LightworksOverlays.afterRelight(daylight, original, ACTIVE);
    }

    @WrapOperation(
            method = "draw(Lnet/minecraft/world/phys/Vec3;Lcom/mojang/blaze3d/vertex/PoseStack;F)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/goldskinmc/lightworks/light/ProjectedTint;addToMix(FI)I"
            ),
            require = 0
    )
    private static int createTickController$lwAddToMix(
            final ProjectedTint tint,
            final float daylight,
            final int role,
            final Operation<Integer> original
    ) {
        // The int returned by addToMix flows back into draw unchanged from the overlay, and role
        // is forwarded as received.
        return LightworksOverlays.addToMix(tint, daylight, role, original);
    }

    @WrapOperation(
            method = "draw(Lnet/minecraft/world/phys/Vec3;Lcom/mojang/blaze3d/vertex/PoseStack;F)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/goldskinmc/lightworks/light/ProjectedTint;drawNow(Lnet/minecraft/client/renderer/RenderType;Ljava/util/function/Consumer;)V"
            ),
            require = 0
    )
    private static void createTickController$lwDrawNow(
            final RenderType type,
            final Consumer<VertexConsumer> pass,
            final Operation<Void> original
    ) {
        // Any other render type passes -1.
        final int which = type == TINT ? LightworksOverlays.PASS_TINT : type == SPOT ? LightworksOverlays.PASS_SPOT
                : type == DIRECT ? LightworksOverlays.PASS_DIRECT : -1;
        // For example, a drawNow with the SPOT render type reaches the overlay with PASS_SPOT, and
        // the original still receives type and pass unchanged.
        LightworksOverlays.drawNow(type, pass, which, original);
    }

    @WrapOperation(
            method = {
                    "lambda$draw$14(FLorg/joml/Matrix4f;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
                    "lambda$draw$15(FLorg/joml/Matrix4f;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/goldskinmc/lightworks/light/ProjectedTint;drawSpot(Lcom/mojang/blaze3d/vertex/VertexConsumer;Lorg/joml/Matrix4f;FZ)V"
            ),
            require = 0
    )
    private static void createTickController$lwSpotCall(
            final ProjectedTint tint,
            final VertexConsumer consumer,
            final Matrix4f pose,
            final float daylight,
            final boolean infinite,
            final Operation<Void> original
    ) {
        // Covers the drawSpot calls in the two lambda bodies that draw builds; the receiver tint
        // and the infinite flag are forwarded so the overlay can run, skip or repeat the original.
        LightworksOverlays.drawSpotCall(tint, consumer, pose, daylight, infinite, original);
    }

    @WrapOperation(
            method = {
                    "addToMix(FI)I",
                    "drawSpot(Lcom/mojang/blaze3d/vertex/VertexConsumer;Lorg/joml/Matrix4f;FZ)V"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/goldskinmc/lightworks/light/ProjectedTint;facesCamera(I)Z"
            ),
            require = 0
    )
    private boolean createTickController$lwFaceVisible(
            final ProjectedTint self,
            final int face,
            final Operation<Boolean> original
    ) {
        // An instance method, because addToMix and drawSpot are instance methods. The original
        // facesCamera result is always computed first, so faceVisible only ever adjusts an
        // existing answer for this tint and face.
        return LightworksOverlays.faceVisible(this, face, original.call(self, face));
    }

    @Override
    public long ctc$lwVersion() {
        // Read-only view of the counter that the HEAD injections above increment.
        return createTickController$lwVersion;
    }

    @Override
    public boolean ctc$lwOnVehicle() {
        return vehicle != null;
    }

    @Override
    public int ctc$lwFaces() {
        return faces;
    }

    @Override
    public float[] ctc$lwCorners() {
        return corners;
    }

    @Override
    public byte[] ctc$lwFaceSides() {
        return faceSides;
    }

    @Override
    public long[] ctc$lwFacePositions() {
        return facePositions;
    }

    @Override
    public double ctc$lwOriginX() {
        return originX;
    }

    @Override
    public double ctc$lwOriginY() {
        return originY;
    }

    @Override
    public double ctc$lwOriginZ() {
        return originZ;
    }

    @Override
    public Vec3 ctc$lwFrameCamera() {
        return frameCamera;
    }

    @Override
    public Matrix4f ctc$lwFramePose() {
        return framePose;
    }

    @Override
    public void ctc$lwSetFrameCamera(final Vec3 camera) {
        // The one field the duck writes to; the other members only read state or call drawSpot.
        frameCamera = camera;
    }

    @Override
    public boolean ctc$lwFrameShown() {
        return frameShown;
    }

    @Override
    public boolean ctc$lwBrightens() {
        return brightens;
    }

    @Override
    public float ctc$lwStrength() {
        return strength;
    }

    @Override
    public float ctc$lwSkyExposure() {
        return skyExposure;
    }

    @Override
    public float ctc$lwRed() {
        return red;
    }

    @Override
    public float ctc$lwGreen() {
        return green;
    }

    @Override
    public float ctc$lwBlue() {
        return blue;
    }

    @Override
    public void ctc$lwDrawSpot(
            final VertexConsumer consumer,
            final Matrix4f pose,
            final float daylight,
            final boolean infinite
    ) {
        // Forwards to the shadowed private drawSpot, giving overlay code the tint's own spot
        // geometry and colour for a pose and daylight it chooses.
        drawSpot(consumer, pose, daylight, infinite);
    }
}
