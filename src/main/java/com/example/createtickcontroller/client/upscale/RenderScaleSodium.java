/*
 * Adds a Sodium option group for the render scale, the upscale filter, the sharpness and the
 * automatic scale settings, unless the Upscaler kill switch is set. Each option's binding writes
 * the edited value into a static field here. Its getter first copies the file-backed value from
 * Upscaler or RenderScaleAuto into that field and then returns it, so every read refreshes the
 * staged value. Two storage handlers then pass the staged fields to TickControllerClientConfig,
 * one for the three scale values and one for the three auto values.
 */
package com.example.createtickcontroller.client.upscale;

import com.example.createtickcontroller.config.TickControllerClientConfig;

import java.util.Locale;

import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Sodium options group for render scale, the upscale filter, sharpness and automatic render scale.
 * Values are bound to static fields and written to the client config by the storage handlers.
 */
public final class RenderScaleSodium {
    /**
     * Staged scale values shared by the bindings and the storage handler. These starting values
     * match the option defaults, but each getter call overwrites them with the file values.
     */
    private static int percent = 100;
    private static RenderScaleFilter filter = RenderScaleFilter.FSR1;
    private static int sharpness = 50;

    /**
     * Staged auto-scale values. They are saved as a set by their own handler, separate from the
     * scale values above.
     */
    private static boolean auto;
    private static int autoTarget = 60;
    private static int autoMin = 50;

    /**
     * Static holder only; never instantiated.
     */
    private RenderScaleSodium() {}

    /**
     * Called while a Sodium page is being built, so it adds at most one group to the given page.
     */
    public static void addGroup(ConfigBuilder builder, OptionPageBuilder page) {
        // When the kill switch is set, the group never appears, so none of these bindings or
        // storage handlers can run.
        if (Upscaler.KILL) return;

        // Writes all three scale fields in one call. Saving after any one of them changes also
        // stores the current staged values of the other two, so the fields must stay in sync with
        // the file values.
        StorageEventHandler storage = () -> TickControllerClientConfig.setRenderScaleValues(percent, filter, sharpness);
        // Same pattern for the auto fields: changing the target, for example, also saves the
        // staged enabled flag and minimum.
        StorageEventHandler autoStorage = () -> TickControllerClientConfig.setRenderScaleAutoValues(auto, autoTarget, autoMin);

        // Ranges are enforced by Sodium's slider: scale 50–100 in steps of 1, where 100 is shown
        // as "off" and 75 as the percent text with 75. Sharpness runs 0–100 in steps of 5, the
        // auto target 20–240 fps in steps of 5, and the auto minimum 50–90 percent. A filter's
        // label key ends with its lower-cased enum name, so FSR1 becomes
        // "...render_scale_filter.fsr1".
        page.addOptionGroup(builder.createOptionGroup()
                .setName(Component.translatable("createtickcontroller.sodium.render_scale_group"))
                .addOption(builder.createIntegerOption(id("render_scale"))
                        .setName(Component.translatable("createtickcontroller.sodium.render_scale"))
                        .setTooltip(Component.translatable("createtickcontroller.sodium.render_scale.tooltip"))
                        .setImpact(OptionImpact.HIGH)
                        .setStorageHandler(storage)
                        .setBinding(v -> percent = v, () -> percent = Upscaler.filePercent)
                        .setDefaultValue(100)
                        .setRange(50, 100, 1)
                        .setValueFormatter(v -> v >= 100
                                ? Component.translatable("createtickcontroller.sodium.render_scale.off")
                                : Component.translatable("createtickcontroller.sodium.percent", v)))
                .addOption(builder.createEnumOption(id("render_scale_filter"), RenderScaleFilter.class)
                        .setName(Component.translatable("createtickcontroller.sodium.render_scale_filter"))
                        .setTooltip(Component.translatable("createtickcontroller.sodium.render_scale_filter.tooltip"))
                        .setImpact(OptionImpact.LOW)
                        .setStorageHandler(storage)
                        .setBinding(v -> filter = v, () -> filter = Upscaler.fileFilter)
                        .setDefaultValue(RenderScaleFilter.FSR1)
                        .setElementNameProvider(f -> Component.translatable(
                                "createtickcontroller.sodium.render_scale_filter." + f.name().toLowerCase(Locale.ROOT))))
                .addOption(builder.createIntegerOption(id("render_scale_sharpness"))
                        .setName(Component.translatable("createtickcontroller.sodium.render_scale_sharpness"))
                        .setTooltip(Component.translatable("createtickcontroller.sodium.render_scale_sharpness.tooltip"))
                        .setImpact(OptionImpact.LOW)
                        .setStorageHandler(storage)
                        .setBinding(v -> sharpness = v, () -> sharpness = Upscaler.fileSharpness)
                        .setDefaultValue(50)
                        .setRange(0, 100, 5)
                        .setValueFormatter(v -> Component.translatable("createtickcontroller.sodium.percent", v)))
                .addOption(builder.createBooleanOption(id("render_scale_auto"))
                        .setName(Component.translatable("createtickcontroller.sodium.render_scale_auto"))
                        .setTooltip(Component.translatable("createtickcontroller.sodium.render_scale_auto.tooltip"))
                        .setImpact(OptionImpact.HIGH)
                        .setStorageHandler(autoStorage)
                        .setBinding(v -> auto = v, () -> auto = RenderScaleAuto.fileEnabled)
                        .setDefaultValue(false))
                .addOption(builder.createIntegerOption(id("render_scale_auto_target"))
                        .setName(Component.translatable("createtickcontroller.sodium.render_scale_auto_target"))
                        .setTooltip(Component.translatable("createtickcontroller.sodium.render_scale_auto_target.tooltip"))
                        .setImpact(OptionImpact.LOW)
                        .setStorageHandler(autoStorage)
                        .setBinding(v -> autoTarget = v, () -> autoTarget = RenderScaleAuto.fileTarget)
                        .setDefaultValue(60)
                        .setRange(20, 240, 5)
                        .setValueFormatter(v -> Component.translatable("createtickcontroller.sodium.render_scale_auto_fps", v)))
                .addOption(builder.createIntegerOption(id("render_scale_auto_min"))
                        .setName(Component.translatable("createtickcontroller.sodium.render_scale_auto_min"))
                        .setTooltip(Component.translatable("createtickcontroller.sodium.render_scale_auto_min.tooltip"))
                        .setImpact(OptionImpact.LOW)
                        .setStorageHandler(autoStorage)
                        .setBinding(v -> autoMin = v, () -> autoMin = RenderScaleAuto.fileMin)
                        .setDefaultValue(50)
                        .setRange(50, 90, 1)
                        .setValueFormatter(v -> Component.translatable("createtickcontroller.sodium.percent", v))));
    }

    /**
     * Builds option ids in the mod namespace; for example, "render_scale" becomes
     * createtickcontroller:render_scale. The ids must stay unique within the page.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("createtickcontroller", path);
    }
}
