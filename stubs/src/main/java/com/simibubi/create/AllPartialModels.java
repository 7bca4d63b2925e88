// Stand-in for Create's AllPartialModels: the partial models the mod's visuals draw.
package com.simibubi.create;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public class AllPartialModels {
    public static final PartialModel
            BOILER_GAUGE_DIAL = block("steam_engine/gauge_dial"),
            DEPLOYER_HAND_PUNCHING = block("deployer/hand_punching"),
            FACTORY_PANEL_LIGHT = block("factory_gauge/bulb_light"),
            FACTORY_PANEL_RED_LIGHT = block("factory_gauge/bulb_red"),
            HARVESTER_BLADE = block("mechanical_harvester/blade"),
            MECHANICAL_CRAFTER_ARROW = block("mechanical_crafter/arrow"),
            MECHANICAL_CRAFTER_BELT = block("mechanical_crafter/belt"),
            MECHANICAL_CRAFTER_BELT_FRAME = block("mechanical_crafter/belt_frame"),
            MECHANICAL_CRAFTER_LID = block("mechanical_crafter/lid"),
            SAW_BLADE_HORIZONTAL_ACTIVE = block("mechanical_saw/blade_horizontal_active"),
            SAW_BLADE_HORIZONTAL_INACTIVE = block("mechanical_saw/blade_horizontal_inactive"),
            SAW_BLADE_HORIZONTAL_REVERSED = block("mechanical_saw/blade_horizontal_reversed"),
            SAW_BLADE_VERTICAL_ACTIVE = block("mechanical_saw/blade_vertical_active"),
            SAW_BLADE_VERTICAL_INACTIVE = block("mechanical_saw/blade_vertical_inactive"),
            SAW_BLADE_VERTICAL_REVERSED = block("mechanical_saw/blade_vertical_reversed"),
            SPOUT_TOP = block("spout/top"),
            SPOUT_MIDDLE = block("spout/middle"),
            SPOUT_BOTTOM = block("spout/bottom");

    public static final Map<Direction, PartialModel>
            FACTORY_PANEL_ARROWS = directional("factory_gauge/arrow"),
            FACTORY_PANEL_LINES = directional("factory_gauge/line"),
            FACTORY_PANEL_DOTTED = directional("factory_gauge/dotted");

    private static PartialModel block(String path) {
        return PartialModel.of(ResourceLocation.fromNamespaceAndPath("create", "block/" + path));
    }

    private static Map<Direction, PartialModel> directional(String path) {
        Map<Direction, PartialModel> map = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) map.put(d, block(path + "_" + d.getName()));
        return map;
    }
}
