/*
 * Checks whether a kinetic block entity's single rotating instance already holds the colour its
 * overstress effect produces. Eligibility is an exact class-name match against a fixed list,
 * cached per class. `unchanged` recomputes the colour: white when the effect is zero, otherwise
 * white mixed toward red for a positive effect or toward spring green for a negative one, by the
 * effect's absolute value. It then compares the red, green and blue bytes.
 */
package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.mixin.client.KineticBlockEntityEffectsAccessor;
import com.example.createtickcontroller.mixin.client.KineticEffectHandlerAccessor;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.RotatingInstance;

import java.util.Set;

import net.createmod.catnip.theme.Color;

public final class RotatingOverstressDedupe {
    /**
     * These are binary names with $ for nested classes, matched exactly, so a subclass of a listed
     * visual does not match.
     */
    private static final Set<String> AUDITED = Set.of(
            "com.simibubi.create.content.kinetics.base.SingleAxisRotatingVisual",
            "com.simibubi.create.content.kinetics.base.ShaftVisual",
            "com.simibubi.create.content.kinetics.mixer.MixerVisual",
            "com.simibubi.create.content.kinetics.mechanicalArm.ArmVisual",
            "com.simibubi.create.content.kinetics.simpleRelays.BracketedKineticBlockEntityVisual$LargeCogVisual",
            "com.hlysine.create_connected.content.shearpin.ShearPinVisual",
            "dev.lopyluna.dndecor.content.blocks.cogs.DnDCogwheelVisual$LargeCogVisual",
            "dev.lopyluna.dndecor.content.blocks.cogs.DnDCogwheelVisual$SmallCogVisual",
            "com.oierbravo.mechanicals.foundation.visual.HalfShaftVisual",
            "com.oierbravo.mechanicals.foundation.visual.QuarterShaftVisual",
            "dev.simulated_team.simulated.content.blocks.analog_transmission.AnalogTransmissionVisual",
            "dev.simulated_team.simulated.content.blocks.auger_shaft.AugerCogVisual");
    /**
     * ClassValue caches the result per Class, so the string set is looked up once per visual
     * class.
     */
    private static final ClassValue<Boolean> ELIGIBLE =
            new ClassValue<Boolean>() {
                @Override
                protected Boolean computeValue(Class<?> type) {
                    return AUDITED.contains(type.getName());
                }
            };

    private RotatingOverstressDedupe() {}

    public static boolean eligible(Class<?> visualClass) {
        return ELIGIBLE.get(visualClass);
    }

    /**
     * Returns false unless there is exactly one instance and its class is exactly
     * RotatingInstance, since a subclass is rejected. A false result means the colour must be
     * treated as changed.
     */
    public static boolean unchanged(KineticBlockEntity be, RotatingInstance[] instances) {
        if (instances == null || instances.length != 1) {
            return false;
        }
        RotatingInstance instance = instances[0];
        if (instance == null || instance.getClass() != RotatingInstance.class) {
            return false;
        }
        var effect = (KineticEffectHandlerAccessor) ((KineticBlockEntityEffectsAccessor) be).ctc$effects();
        // For example, an effect of 0.5 mixes white halfway toward red, and an effect of -0.5
        // mixes white halfway toward spring green with amount 0.5.
        Color c =
                effect.ctc$overStressedEffect() != 0f
                        ? Color.WHITE.mixWith(
                                (effect.ctc$overStressedEffect() > 0 ? Color.RED : Color.SPRING_GREEN),
                                effect.ctc$overStressedEffect() > 0
                                        ? effect.ctc$overStressedEffect()
                                        : -effect.ctc$overStressedEffect())
                        : Color.WHITE;
        // The channels are cast to byte to match the instance fields; alpha is not compared.
        return instance.red == (byte) c.getRed()
                && instance.green == (byte) c.getGreen()
                && instance.blue == (byte) c.getBlue();
    }
}
