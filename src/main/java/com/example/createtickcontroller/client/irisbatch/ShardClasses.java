package com.example.createtickcontroller.client.irisbatch;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.renderer.RenderStateShard;

/** Classification of {@link RenderStateShard}s for state-transition diffing.
 *
 *  <ul>
 *    <li><b>SKIP</b>: identical shards on both sides of a transition may be left untouched —
 *        the known vanilla singletons listed below and the cull, depth-test, write-mask, overlay,
 *        line and offset-texturing shard classes.</li>
 *    <li><b>ALLOW</b>: may take part in a diffed transition but are always cleared and set up —
 *        {@code VIEW_OFFSET_Z_LAYERING}, {@code GLINT_TEXTURING}, {@code ENTITY_GLINT_TEXTURING},
 *        texture and lightmap shards.</li>
 *    <li><b>INELIGIBLE</b>: everything else; a render type containing one is never diffed.</li>
 *  </ul>
 *
 *  <p>With {@link IrisBatchOptInSwitches#veilInertShards} on, Veil's shard class is SKIP when
 *  {@link VeilInert#staticOk()} holds, and its customizable texture class is ALLOW. */
public final class ShardClasses extends RenderStateShard {

    /**
     * Codes returned by classify; callers test only for INELIGIBLE and SKIP.
     */
    public static final byte INELIGIBLE = 0;
    public static final byte ALLOW      = 1;
    public static final byte SKIP       = 2;

    /**
     * Identity sets match by reference, so an equal but separately created shard is not matched.
     */
    private static final Set<RenderStateShard> SKIP_IDENTITY  = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<RenderStateShard> ALLOW_IDENTITY = Collections.newSetFromMap(new IdentityHashMap<>());
    static {
        // vanilla transparency, texturing, layering, target, color-logic and shader singletons
        Collections.addAll(SKIP_IDENTITY,
                NO_TRANSPARENCY, ADDITIVE_TRANSPARENCY, LIGHTNING_TRANSPARENCY, GLINT_TRANSPARENCY,
                CRUMBLING_TRANSPARENCY, TRANSLUCENT_TRANSPARENCY,
                NO_TEXTURE, DEFAULT_TEXTURING,
                NO_LAYERING, POLYGON_OFFSET_LAYERING,
                MAIN_TARGET, OUTLINE_TARGET, TRANSLUCENT_TARGET, PARTICLES_TARGET, WEATHER_TARGET,
                CLOUDS_TARGET, ITEM_ENTITY_TARGET,
                NO_COLOR_LOGIC, OR_REVERSE_COLOR_LOGIC,
                NO_SHADER,
                POSITION_COLOR_LIGHTMAP_SHADER, POSITION_SHADER, POSITION_TEX_SHADER,
                POSITION_COLOR_TEX_LIGHTMAP_SHADER, POSITION_COLOR_SHADER,
                RENDERTYPE_SOLID_SHADER, RENDERTYPE_CUTOUT_MIPPED_SHADER, RENDERTYPE_CUTOUT_SHADER,
                RENDERTYPE_TRANSLUCENT_SHADER, RENDERTYPE_TRANSLUCENT_MOVING_BLOCK_SHADER,
                RENDERTYPE_ARMOR_CUTOUT_NO_CULL_SHADER, RENDERTYPE_ENTITY_SOLID_SHADER,
                RENDERTYPE_ENTITY_CUTOUT_SHADER, RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER,
                RENDERTYPE_ENTITY_CUTOUT_NO_CULL_Z_OFFSET_SHADER,
                RENDERTYPE_ITEM_ENTITY_TRANSLUCENT_CULL_SHADER, RENDERTYPE_ENTITY_TRANSLUCENT_CULL_SHADER,
                RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER,
                RENDERTYPE_ENTITY_SMOOTH_CUTOUT_SHADER, RENDERTYPE_BEACON_BEAM_SHADER,
                RENDERTYPE_ENTITY_DECAL_SHADER, RENDERTYPE_ENTITY_NO_OUTLINE_SHADER,
                RENDERTYPE_ENTITY_SHADOW_SHADER, RENDERTYPE_ENTITY_ALPHA_SHADER,
                RENDERTYPE_EYES_SHADER, RENDERTYPE_ENERGY_SWIRL_SHADER, RENDERTYPE_LEASH_SHADER,
                RENDERTYPE_WATER_MASK_SHADER, RENDERTYPE_OUTLINE_SHADER,
                RENDERTYPE_ARMOR_ENTITY_GLINT_SHADER, RENDERTYPE_GLINT_TRANSLUCENT_SHADER,
                RENDERTYPE_GLINT_SHADER, RENDERTYPE_ENTITY_GLINT_SHADER,
                RENDERTYPE_ENTITY_GLINT_DIRECT_SHADER, RENDERTYPE_CRUMBLING_SHADER,
                RENDERTYPE_TEXT_SHADER, RENDERTYPE_TEXT_BACKGROUND_SHADER,
                RENDERTYPE_TEXT_INTENSITY_SHADER, RENDERTYPE_TEXT_SEE_THROUGH_SHADER,
                RENDERTYPE_TEXT_BACKGROUND_SEE_THROUGH_SHADER, RENDERTYPE_TEXT_INTENSITY_SEE_THROUGH_SHADER,
                RENDERTYPE_LIGHTNING_SHADER, RENDERTYPE_TRIPWIRE_SHADER, RENDERTYPE_END_PORTAL_SHADER,
                RENDERTYPE_END_GATEWAY_SHADER, RENDERTYPE_CLOUDS_SHADER,
                RENDERTYPE_LINES_SHADER, RENDERTYPE_GUI_SHADER, RENDERTYPE_GUI_OVERLAY_SHADER,
                RENDERTYPE_GUI_TEXT_HIGHLIGHT_SHADER, RENDERTYPE_GUI_GHOST_RECIPE_OVERLAY_SHADER,
                RENDERTYPE_BREEZE_WIND_SHADER);
        // singletons that are always cleared and set up, but do not block diffing
        Collections.addAll(ALLOW_IDENTITY,
                VIEW_OFFSET_Z_LAYERING, GLINT_TEXTURING, ENTITY_GLINT_TEXTURING);
    }

    /**
     * Extends RenderStateShard so its protected constants and nested shard classes can be named;
     * the constructor is private and never called.
     */
    private ShardClasses() { super("ctc_never_instantiated", () -> {}, () -> {}); }

    /** Classifies a shard as {@link #SKIP}, {@link #ALLOW} or {@link #INELIGIBLE}; null and
     *  unknown classes are INELIGIBLE. */
    public static byte classify(RenderStateShard shard) {
        if (shard == null) return INELIGIBLE;
        // The identity sets are checked before the class tests, so a listed singleton keeps the
        // class its set gives it.
        if (SKIP_IDENTITY.contains(shard))  return SKIP;
        if (ALLOW_IDENTITY.contains(shard)) return ALLOW;
        Class<?> c = shard.getClass();
        // Exact class equality, so subclasses of these shard classes fall through to INELIGIBLE.
        if (c == CullStateShard.class
                || c == DepthTestStateShard.class
                || c == WriteMaskStateShard.class
                || c == OverlayStateShard.class
                || c == LineStateShard.class
                || c == OffsetTexturingStateShard.class) return SKIP;
        // Texture and lightmap shards may be diffed, but they are always cleared and set up, even
        // when identical on both sides.
        if (c == TextureStateShard.class
                || c == LightmapStateShard.class) return ALLOW;
        // Veil's shard classes, only with veilInertShards ON
        if (IrisBatchOptInSwitches.veilInertShards) {
            // If staticOk fails, Veil's shard stays INELIGIBLE and blocks diffing of any render
            // type that holds it.
            if (c == VeilInert.SHARD_CLASS && VeilInert.staticOk()) return SKIP;
            if (c == VeilInert.CUSTOMIZABLE_TEXTURE_CLASS) return ALLOW;
        }
        return INELIGIBLE;
    }
}
