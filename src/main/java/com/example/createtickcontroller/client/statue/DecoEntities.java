package com.example.createtickcontroller.client.statue;

import com.example.createtickcontroller.client.replay.BeReplay;
import com.example.createtickcontroller.mixin.client.DecoItemPropertiesAccessor;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.item.CompassItemPropertyFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * "Deco" entities: armor stands, item frames and paintings (signs are their
 * block-entity analogue and live in BeReplay). Each kind has its own config
 * toggle and JVM switch, all on by default.
 *
 * Rendering goes through StatueBake first and StatueReplay second. An entity
 * only counts as static when it has not moved or rotated since the last tick
 * and shows nothing that changes over time (maps, clocks, compasses, items
 * with time/angle properties, player heads with a profile, glowing).
 */
public final class DecoEntities {

    public static boolean armorStandsConfig = true; // config toggle
    public static boolean itemFramesConfig = true; // config toggle
    public static boolean paintingsConfig = true; // config toggle

    private static boolean on(String key) {
        // Only the word false, in any letter case, turns a key off; an unset key or any other
        // value leaves it on.
        return !"false".equalsIgnoreCase(System.getProperty(key, "true"));
    }

    /** {@code -Dctc.deco=false} disables the whole group in one switch; the
     *      per-type properties below can only narrow it further. */
    private static final boolean ALL = on("ctc.deco");
    /** Debug: {@code -Dctc.decoArmorStands=false}. */
    private static final boolean JVM_STANDS = ALL && on("ctc.decoArmorStands");
    /** Debug: {@code -Dctc.decoItemFrames=false}. */
    private static final boolean JVM_FRAMES = ALL && on("ctc.decoItemFrames");
    /** Debug: {@code -Dctc.decoPaintings=false}; see JVM_FRAMES. */
    private static final boolean JVM_PAINTINGS = ALL && on("ctc.decoPaintings");

    private DecoEntities() {}

    /** Config AND JVM switch for armor stands. */
    public static boolean armorStands() {
        // Both must hold. The JVM switch is fixed when the class loads, while the config toggle is
        // a mutable field.
        return armorStandsConfig && JVM_STANDS;
    }

    /** Config AND JVM switch for item frames. */
    public static boolean itemFrames() {
        return itemFramesConfig && JVM_FRAMES;
    }

    /** Paintings follow the same rule as item frames. */
    public static boolean paintings() {
        return paintingsConfig && JVM_PAINTINGS;
    }

    /**
     * The one onRender gateway for all deco types: bake first, then replay.
     */
    public static boolean onRender(Object renderer, Entity entity, float yaw, float pt, PoseStack ps,
            MultiBufferSource buf, int packedLight) {
        // A true result from the bake path returns at once, so replay only sees renders the bake
        // path did not take.
        if (StatueBake.onRender(renderer, entity, yaw, pt, ps, buf, packedLight)) return true;
        return StatueReplay.onRender(renderer, entity, yaw, pt, ps, buf, packedLight);
    }

    static boolean hasState(Object e) {
        return e instanceof StrawStatueHolder || e instanceof DecoStateHolder;
    }

    /**
     * Conservative staticness: current == previous tick for position and
     * rotations, no vehicle and not leashable, plus per-kind checks. Glowing
     * entities are never static.
     */
    static boolean isStatic(Entity e) {
        // Exact double comparison: any drift between ticks, however small, counts as movement.
        if (e.xOld != e.getX() || e.yOld != e.getY() || e.zOld != e.getZ()) return false;
        if (e.yRotO != e.getYRot() || e.xRotO != e.getXRot()) return false;
        // Any leashable entity is excluded, whether or not it is leashed at the moment.
        if (e.isPassenger() || e instanceof Leashable) return false;

        if (e instanceof ArmorStand as) {
            if (as.yBodyRotO != as.yBodyRot || as.yHeadRotO != as.yHeadRot) return false;
            // Hurt/death tint is time-dependent; invisible stands stay on the normal path
            if (as.hurtTime != 0 || as.deathTime != 0 || as.isInvisible()) return false;
            // Short quiet window (six ticks) after the last hit
            if (as.level().getGameTime() - as.lastHit <= 6L) return false;
            // Any remaining walk animation still moves the model
            if (as.walkAnimation.speed() != 0.0F
                    || as.walkAnimation.speed(0.0F) != 0.0F) return false;

            // Straw stands decide through their own predicate
            if (as instanceof StrawStatueHolder) {
                // The straw predicate alone decides; the armorStands() switch and the slot checks
                // below do not apply here.
                if (!StrawStatics.isStatic(as)) return false;
            } else {
                // Regular stands: held items or armor that animate over time
                // or load a skin asynchronously keep the stand on the normal path
                if (!armorStands()) return false;
                // Hands and armor are both scanned, and the first timed or skin-loading stack ends
                // the check.
                for (ItemStack s : as.getHandSlots()) {
                    if (timed(s) || asyncSkin(s)) return false;
                }
                for (ItemStack s : as.getArmorSlots()) {
                    if (timed(s) || asyncSkin(s)) return false;
                }
            }
        } else if (e instanceof ItemFrame itemFrame) {
            // Maps and time-dependent contents are never treated as static
            if (!itemFrames()) return false;
            ItemStack stack = itemFrame.getItem();
            if (!stack.isEmpty()) {
                // A map is caught either by its item class or by the frame resolving a map id for
                // the stack.
                if (stack.getItem() instanceof net.minecraft.world.item.MapItem
                        || itemFrame.getFramedMapId(stack) != null) {
                    // Counted once per call, so the total grows per rendered frame and per framed
                    // map.
                    statFramesMap++;
                    return false;
                }
                if (timed(stack) || asyncSkin(stack)) return false;
            }
        } else if (e instanceof Painting) {
            // Painting lighting is checked separately in extraKeyChanged
            if (!paintings()) return false;
        } else {
            // Any other entity type is never static.
            return false;
        }

        // Glowing is checked after the per-kind checks, so it overrides all of them.
        return !Minecraft.getInstance().shouldEntityAppearGlowing(e);
    }

    /** Scratch position for sampling painting light. */
    private static final net.minecraft.core.BlockPos.MutableBlockPos LIGHT_POS =
            new net.minecraft.core.BlockPos.MutableBlockPos();

    /** Samples the light of every painting cell into the bake or replay slot;
     *  true when any sample changed, the slot was new, or the size is out of range.
     *  Non-paintings never change. */
    static boolean extraKeyChanged(Entity e, boolean sampleLight) {
        if (!(e instanceof Painting painting)) return false;
        StatueState st = StatueState.of(painting);
        PaintingVariant pv = painting.getVariant().value();
        int w = pv.width(), h = pv.height(), area = w * h;
        // A zero or negative dimension, or more than 4096 cells, always reports a change, and no
        // array is allocated or stored.
        if (area <= 0 || area > 64 * 64) return true;
        // Bake and replay keep separate samples, so sampling for one never hides a change from the
        // other.
        int[] cur = sampleLight ? st.lightsBake : st.lightsReplay;
        boolean changed = cur == null || cur.length != area;
        // A fresh array is all zeros, but changed is already true, so zero samples cannot be
        // mistaken for unchanged light.
        if (changed) cur = new int[area];
        // Cell centres sit half a block in from the edges. For width 4, startX is -2 and the
        // centres fall at -1.5, -0.5, 0.5 and 1.5.
        float startX = -w / 2f, startY = -h / 2f;
        float yStart, yEnd;
        // x runs in the outer loop and y in the inner one, so cell (xx, yy) is stored at k = xx *
        // h + yy.
        int k = 0;
        net.minecraft.core.Direction dir = painting.getDirection();
        net.minecraft.core.BlockPos.MutableBlockPos lightPos = LIGHT_POS;
        for (int xx = 0; xx < w; xx++) {
            for (int yy = 0; yy < h; yy++) {
                float xStart = startX + xx, xEnd = startX + (xx + 1);
                yStart = startY + yy;
                yEnd = startY + (yy + 1);
                // x and z start at the painting's own block. The facing then replaces only the
                // axis along the wall, and WEST and SOUTH run it in the negative direction.
                int x = painting.getBlockX(), y = net.minecraft.util.Mth.floor(painting.getY() + (yEnd + yStart) / 2);
                int z = painting.getBlockZ();
                if (dir == net.minecraft.core.Direction.NORTH) x = net.minecraft.util.Mth.floor(painting.getX() + (xEnd + xStart) / 2);
                if (dir == net.minecraft.core.Direction.WEST) z = net.minecraft.util.Mth.floor(painting.getZ() - (xEnd + xStart) / 2);
                if (dir == net.minecraft.core.Direction.SOUTH) x = net.minecraft.util.Mth.floor(painting.getX() - (xEnd + xStart) / 2);
                if (dir == net.minecraft.core.Direction.EAST) z = net.minecraft.util.Mth.floor(painting.getZ() + (xEnd + xStart) / 2);
                // One shared mutable position is reused for every cell instead of allocating a new
                // one per sample.
                int lp =(net.minecraft.client.renderer.LevelRenderer.getLightColor(painting.level(), lightPos.set(x, y, z)));
                    if (cur[k] != lp) { cur[k] = lp; changed = true; }
                    k++;
            }
        }
        // Stored back so the next call compares against these samples.
        if (sampleLight) st.lightsBake = cur;
        else st.lightsReplay = cur;
        return changed;
    }

    private static boolean asyncSkin(ItemStack s) {
        // Only player heads that carry a profile count; a plain head has no skin to fetch.
        return !s.isEmpty()
                && s.is(net.minecraft.world.item.Items.PLAYER_HEAD)
                && s.has(net.minecraft.core.component.DataComponents.PROFILE);
    }

    /** A stack whose appearance changes over time: clocks, compasses, or any
     *  item with a dynamic model property. Each hit is counted. */
    private static boolean timed(ItemStack s) {
        if (s.isEmpty()) return false;

        if (s.is(net.minecraft.world.item.Items.CLOCK) || s.is(net.minecraft.world.item.Items.COMPASS)
                || s.is(net.minecraft.world.item.Items.RECOVERY_COMPASS)) { statFramesTimed++; return true; }
        // Checked after the fixed item list, so the map lookup is skipped for clocks and
        // compasses.
        if (dynamicModel(s.getItem())) { statFramesTimed++; return true; }
        return false;
    }

    /** Per-item cache: whether the item has an "angle"/"time" property or a
     *  compass property function. If the property lookup ever fails, it is
     *  skipped from then on and items count as not dynamic. */
    private static final java.util.IdentityHashMap<net.minecraft.world.item.Item, Boolean>
            DYNAMIC_MODEL = new java.util.IdentityHashMap<>();
    private static boolean propertiesBroken;

    private static boolean dynamicModel(net.minecraft.world.item.Item item) {
        // Negative results are cached too, keyed by item identity, so each item is looked up at
        // most once.
        Boolean cached = DYNAMIC_MODEL.get(item);
        if (cached != null) return cached;
        boolean dyn = false;
        // Once the lookup has failed, every uncached item is stored as not dynamic without trying
        // again.
        if (!propertiesBroken) {
            try {
                java.util.Map<ResourceLocation, net.minecraft.client.renderer.item.ItemPropertyFunction> props =
                        (java.util.Map) DecoItemPropertiesAccessor.createTickController$decoProperties().get(item);
                if (props != null) for (var e : props.entrySet()) {
                    String path = e.getKey().getPath();
                    // "angle" and "time" properties or a compass function mean the model changes over time
                    if (path.equals("angle") || path.equals("time")
                            || e.getValue() instanceof CompassItemPropertyFunction) {
                        dyn = true;
                        break;
                    }
                }
            } catch (Throwable t) {
                // Entries already cached are kept, and the current item is cached as not dynamic.
                propertiesBroken = true;
            }
        }
        DYNAMIC_MODEL.put(item, dyn);
        return dyn;
    }

    /** Posts the pre render event for living entities; true when it was canceled. */
    static boolean pre(Entity e, EntityRenderer<?> renderer, float pt, PoseStack ps,
            MultiBufferSource buf, int packedLight) {
        // For a non-living entity or another renderer type, no event is posted and the result is
        // never canceled.
        if (e instanceof LivingEntity le && renderer instanceof LivingEntityRenderer<?, ?> lr)
            return NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre(le, lr, pt, ps, buf, packedLight)).isCanceled();
        return false;
    }

    /** Posts the post render event for living entities. */
    static void post(Entity e, EntityRenderer<?> renderer, float pt, PoseStack ps,
            MultiBufferSource buf, int packedLight) {
        if (e instanceof LivingEntity le && renderer instanceof LivingEntityRenderer<?, ?> lr)
            NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post(le, lr, pt, ps, buf, packedLight));
    }

    static boolean hooksSeen(Entity e) {
        // The name hook is always required, while the event hook is needed only for living
        // entities, the only ones pre and post post events for.
        return StatueBake.nameHookSeen && (StatueBake.eventHookSeen || !(e instanceof LivingEntity));
    }

    static String kindOf(Object e) {
        // The straw check comes first, so a straw statue is labelled as a statue and not by its
        // entity class.
        return e instanceof StrawStatueHolder ? "statue" : e instanceof ArmorStand ? "armor stand"
                : e instanceof ItemFrame ? "item frame" : e instanceof Painting ? "painting"
                : e == null ? "null" : e.getClass().getSimpleName();
    }

    /** One-line state dump: switch states per kind, sign state from BeReplay,
     *  and the normal-path render counters. */
    static String state() {
        return "armor stands "
                + StatueSwitches.describe(armorStandsConfig, JVM_STANDS, ALL ? "ctc.decoArmorStands" : "ctc.deco")
                + ", item frames " + StatueSwitches.describe(itemFramesConfig, JVM_FRAMES, ALL ? "ctc.decoItemFrames" : "ctc.deco")
                + ", paintings " + StatueSwitches.describe(paintingsConfig, JVM_PAINTINGS, ALL ? "ctc.decoPaintings" : "ctc.deco")
                + ", signs " + BeReplay.signsState() + " | normal-path renders (frames x entities): maps "
                + statFramesMap + ", clocks/compasses " + statFramesTimed;
    }

    /** Counts of normal-path renders caused by maps and by time-dependent items. */
    static long statFramesMap, statFramesTimed;
}
