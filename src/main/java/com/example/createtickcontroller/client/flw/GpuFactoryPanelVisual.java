/*
 * Poses the factory panel's slot bulbs as Flywheel instances for the parts-visual base class, with
 * one bulb instance and one glow instance for each slot ordinal below 4. key() folds each panel's
 * shown state, slot, red variant and exact bulb value into a hash in panel order, and returns the
 * CPU marker instead once it meets a shown bulb that has not settled. pose() walks the same panels
 * and builds or reuses the slot's instance pair for the red or normal light. It sets the bulb's
 * light and the glow's colour from the bulb value, then hides every slot it did not touch, and it
 * returns false when a slot ordinal has no entry. The other overrides fan hide, relight, collect
 * and delete out over the four slots.
 */
package com.example.createtickcontroller.client.flw;

import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlock;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.function.Consumer;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

/** Parts visual for the factory panel's indicator bulbs: one translucent bulb per shown panel slot, red
 *  while the panel is redstone powered or missing an address, plus an additive glow while the bulb value
 *  is at least 0.125. A bulb that is still animating keeps the block on the CPU renderer. */
public class GpuFactoryPanelVisual extends GpuPartsVisual<FactoryPanelBlockEntity> {

    /**
     * Fixed light value for full-bright bulbs and for every glow. relightAll never overwrites it,
     * because it skips slots whose bulbWorldLit is false.
     */
    private static final int FULL_BRIGHT = 15728880;

    /**
     * Both rotations are read from the block state once, in the constructor, and every later pose
     * uses them unchanged.
     */
    private final float xRot; // includes a quarter turn on top of the block's X rotation
    private final float yRot;
    /**
     * Indexed by the panel slot ordinal; ordinals of 4 or more are left to the CPU renderer.
     */
    private final Slot[] slots = new Slot[4];

    public GpuFactoryPanelVisual(VisualizationContext ctx, FactoryPanelBlockEntity be, float partialTick) {
        super(ctx, be, partialTick, GpuCpuSkipHook.FACTORY_BULB);
        xRot = FactoryPanelBlock.getXRot(blockState) + Mth.HALF_PI;
        yRot = FactoryPanelBlock.getYRot(blockState);
        // Every index gets a Slot up front, so the loops never meet a null Slot. Its instances
        // stay null until pose() first shows that slot.
        for (int i = 0; i < slots.length; i++) slots[i] = new Slot();
    }

    /** A panel's bulb is shown only while the panel is active and has a nonzero amount. */
    private static boolean shown(FactoryPanelBehaviour behaviour) {
        return behaviour != null && behaviour.isActive() && behaviour.getAmount() > 0;
    }

    @Override
    protected long key() {
        // Hidden panels add ordinal + 1, and a null panel adds 0. Shown panels add a slot and
        // colour code and then the bulb value's bits, all folded in iteration order.
        long h = 17L;
        // The hash depends on the iteration order of panels.
        for (FactoryPanelBehaviour behaviour : blockEntity.panels.values()) {
            if (!shown(behaviour)) {
                // Hidden panels still contribute their slot to the key.
                h = mix(h, behaviour == null ? 0 : behaviour.slot.ordinal() + 1);
                continue;
            }
            // Returning here skips finish(), so the result is the CPU marker rather than a hash,
            // and later panels are not scanned.
            if (!behaviour.bulb.settled()) return CPU; // bulb still animating
            boolean red = behaviour.redstonePowered || behaviour.isMissingAddress();
            // Example: slot 0 while red gives 1*31+7 = 38.
            h = mix(h, (behaviour.slot.ordinal() + 1) * 31L + (red ? 7 : 3));
            // The exact float bits go into the key, so any bulb value change re-poses.
            h = mix(h, Float.floatToIntBits(behaviour.bulb.getValue(1)));
        }
        return finish(h);
    }

    @Override
    protected boolean pose() {
        // Tracks which slots were posed this pass so the rest can be hidden.
        boolean[] used = new boolean[slots.length];
        for (FactoryPanelBehaviour behaviour : blockEntity.panels.values()) {
            if (!shown(behaviour)) continue;
            int index = behaviour.slot.ordinal();
            if (index >= slots.length) return false; // unknown slot: leave it to the CPU renderer
            used[index] = true;
            Slot slot = slots[index];

            boolean red = behaviour.redstonePowered || behaviour.isMissingAddress();
            PartialModel partial =
                    red ? AllPartialModels.FACTORY_PANEL_RED_LIGHT : AllPartialModels.FACTORY_PANEL_LIGHT;
            // The bulb and glow are rebuilt together only when the colour variant changes.
            if (slot.partial != partial) {
                // On first use partial is null, so either variant triggers creation. delete()
                // tolerates null instances and clears partial before it is set again.
                slot.delete();
                slot.partial = partial;
                slot.bulb = instancerProvider()
                        .instancer(InstanceTypes.TRANSFORMED, GpuModels.translucent(partial))
                        .createInstance();
                // The glow is the same partial drawn additively.
                slot.glow = instancerProvider()
                        .instancer(InstanceTypes.TRANSFORMED, GpuModels.additive(partial))
                        .createInstance();
            }

            // Read at partial tick 1, the same value key() hashed, so a pose matches the key it
            // was made for.
            float glow = behaviour.bulb.getValue(1);
            transform(slot.bulb, behaviour);
            // Dim bulbs take world light, bright ones render full-bright.
            slot.bulbWorldLit = !(glow > 0.125f);
            // The flag set just above also tells relightAll which bulbs take world light.
            if (slot.bulbWorldLit) relight(slot.bulb);
            else slot.bulb.light(FULL_BRIGHT);
            slot.bulb.setChanged();

            // At exactly 0.125 the bulb is still world-lit while the glow is already drawn.
            if (glow < 0.125f) {
                // Only the glow is hidden here. The bulb stays drawn, lit from the world.
                hide(slot.glow);
                continue;
            }
            // Glow brightness: 1 - 2(x-0.75)^2, clamped, scaled to 200.
            float g = Mth.clamp((float) (1 - 2 * Math.pow(glow - 0.75f, 2)), -1, 1);
            // Examples: a bulb value of 0.75 gives colour 200, and 1.0 gives 1-2*0.0625 = 0.875,
            // so 175.
            int color = (int) (200 * g);
            // The glow takes the same slot transform as its bulb and is rewritten on every pose
            // where it is drawn.
            transform(slot.glow, behaviour);
            // All three channels get the same value with full alpha. At the lowest drawn value,
            // 0.125, g is 1 - 2 * 0.390625 = 0.21875, so the colour is 43.
            slot.glow.color(color, color, color, 255);
            slot.glow.light(FULL_BRIGHT);
            slot.glow.setChanged();
        }
        // Slots without a shown panel are hidden.
        for (int i = 0; i < slots.length; i++) if (!used[i]) slots[i].hide();
        // Reached only when every shown panel had a slot ordinal below 4.
        return true;
    }

    /** {@code translate(pos).rotY(yRot).rotX(xRot).rotY(PI).translate(xOffset/2, 0, yOffset/2)}. */
    private void transform(TransformedInstance instance, FactoryPanelBehaviour behaviour) {
        // Turns the model to the panel's facing about the block centre and adds a half turn about
        // the vertical. It then moves to the slot in half-block steps, so a slot xOffset of 1
        // lands 0.5 blocks along.
        instance
                .setIdentityTransform()
                .translate(getVisualPosition())
                .rotateCentered(yRot, Direction.UP)
                .rotateCentered(xRot, Direction.EAST)
                .rotateCentered(Mth.PI, Direction.UP)
                .translate(behaviour.slot.xOffset * .5, 0, behaviour.slot.yOffset * .5);
    }

    @Override
    protected void hideAll() {
        // Hides both instances of every slot and clears their world-light flags.
        for (Slot slot : slots) slot.hide();
    }

    @Override
    protected void relightAll() {
        // Full-bright bulbs keep their fixed light, so only world-lit bulbs are relit.
        for (Slot slot : slots) if (slot.bulb != null && slot.bulbWorldLit) relight(slot.bulb);
    }

    @Override
    protected void collect(Consumer<Instance> consumer) {
        // Only the bulb instances are handed to the consumer. Glow instances never are.
        for (Slot slot : slots) {
            if (slot.bulb != null) consumer.accept(slot.bulb);
        }
    }

    @Override
    protected void deleteAll() {
        // Leaves every Slot empty with partial null, so a later pose() rebuilds from scratch.
        for (Slot slot : slots) slot.delete();
    }

    /**
     * Per-slot instance pair. partial records which light variant the pair was built from, and
     * pose() compares against it to decide whether to rebuild.
     */
    private static final class Slot {
        PartialModel partial;
        TransformedInstance bulb;
        TransformedInstance glow;
        boolean bulbWorldLit;

        void hide() {
            GpuPartsVisual.hide(bulb);
            GpuPartsVisual.hide(glow);
            // Clearing the flag keeps relightAll() from relighting hidden bulbs.
            bulbWorldLit = false;
        }

        void delete() {
            if (bulb != null) bulb.delete();
            if (glow != null) glow.delete();
            bulb = null;
            glow = null;
            // Clearing partial forces pose() to rebuild both instances on the next shown frame.
            partial = null;
        }
    }
}
