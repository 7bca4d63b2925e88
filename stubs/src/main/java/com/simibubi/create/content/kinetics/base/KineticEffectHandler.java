// Stand-in for Create's KineticEffectHandler: the overstress/particle effects of a kinetic block.
package com.simibubi.create.content.kinetics.base;

public class KineticEffectHandler {
    protected int overStressedTime;
    protected float overStressedEffect;
    protected KineticBlockEntity kte;

    public KineticEffectHandler(KineticBlockEntity kte) {
        this.kte = kte;
    }
}
