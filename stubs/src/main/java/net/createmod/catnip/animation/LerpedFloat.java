// Stand-in for Catnip's LerpedFloat: a float that moves toward a target each tick.
package net.createmod.catnip.animation;

public class LerpedFloat {
    protected float previousValue;
    protected float value;
    protected float chaseTarget;

    public static LerpedFloat linear() {
        return new LerpedFloat();
    }

    public void setValue(double value) {
        this.previousValue = this.value;
        this.value = (float) value;
    }

    /**
     * Only stores the target, and no tick here moves the value toward it, unlike Catnip's chaser.
     */
    public void chase(double target) {
        this.chaseTarget = (float) target;
    }

    public float getValue(float partialTicks) {
        return previousValue + (value - previousValue) * partialTicks;
    }

    public boolean settled() {
        return previousValue == value && value == chaseTarget;
    }
}
