// Stand-in for Minecraft's CompassItemPropertyFunction: the compass needle property.
package net.minecraft.client.renderer.item;

public class CompassItemPropertyFunction implements ItemPropertyFunction {
    @Override
    public float call(net.minecraft.world.item.ItemStack stack, net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.world.entity.LivingEntity entity, int seed) {
        // Always 0 here, whereas Minecraft computes the needle angle toward the compass target.
        return 0;
    }
}
