/*
 * Builds a Sodium video-settings page for the mod's client tick-reduction, culling, Sable and
 * ragdoll settings. Each option is bound to a private field of this entry point. The getter half
 * of a binding reads the value from TickControllerClientConfig into the field, and the setter half
 * stores the edited value. The option's storage handler then pushes its whole group of fields back
 * into TickControllerClientConfig. The Sable and ragdoll groups are added only when those mod ids
 * are found or the mod list can't be read, and RenderScaleSodium adds its own group just before
 * the page is registered.
 */
package com.example.createtickcontroller.client;

import com.example.createtickcontroller.client.upscale.RenderScaleSodium;
import com.example.createtickcontroller.config.TickControllerClientConfig;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.ConfigEntryPointForge;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.LoadingModList;

/**
 * The annotation's argument matches the namespace used by id(), so option ids and the entry point
 * share the same mod id.
 */
@ConfigEntryPointForge("createtickcontroller")
public class SodiumConfigIntegration implements ConfigEntryPoint {
    /**
     * Mirrors of the main group's settings, filled by the binding getters and read back by the
     * storage handler declared first in registerConfigLate.
     */
    private boolean enabled;
    /**
     * Distances are in blocks and divisors are plain integers; the allowed ranges come from the
     * option builders, for example fullRate 4 to 128 in steps of 4 and farDivisor 1 to 32.
     */
    private int fullRate, reducedRate, midDivisor, farDivisor, renderDistance, otherRenderDistance;
    private boolean behindCamera, soundCulling;
    private int soundProtectDistance;
    /**
     * Sable fields are only bound when the Sable group is added, so without that mod they keep
     * their Java defaults and sableStorage is never attached to an option.
     */
    private boolean sableTickReduction, sableSoundProjection;
    private int sableFullRateDistance, sableRenderDistance;
    /**
     * Bound only inside the ragdoll branch; otherwise they stay false and are never pushed.
     */
    private boolean ragdollFastMobRender, ragdollSkinCache, ragdollLightPlayerLimbs;
    /**
     * Starts as CUSTOM so profileStorage applies nothing until a binding has set a real preset;
     * the binding getter replaces it with whatever QualityPresets.detect() reports for the current
     * values.
     */
    private QualityPresets profile = QualityPresets.CUSTOM;
    /**
     * Initial value matches the option's default of true; the getter overwrites it with the stored
     * setting when the option is loaded.
     */
    private boolean exactOptimizations = true;
    private boolean clientDisabled;

    @Override
    public void registerConfigLate(ConfigBuilder builder) {
        // Pushes every main-group field together, not only the edited one. Because each binding
        // getter assigns the value it reads to its field (a Java assignment expression also
        // returns that value), untouched options hold their file values, provided their bindings
        // have been read. Five values go through setValues and the rest through separate setters.
        StorageEventHandler storage = () -> {
            TickControllerClientConfig.setValues(enabled, fullRate, reducedRate, farDivisor, renderDistance);
            TickControllerClientConfig.setMidDivisor(midDivisor);
            TickControllerClientConfig.setOtherRenderDistance(otherRenderDistance);
            TickControllerClientConfig.setCullingFlags(behindCamera, soundCulling);
            TickControllerClientConfig.setSoundProtectDistance(soundProtectDistance);
        };
        // Sends all four Sable values in one call, in the order tick reduction, full-rate
        // distance, render distance, sound projection.
        StorageEventHandler sableStorage = () -> TickControllerClientConfig.setSableValues(
            sableTickReduction, sableFullRateDistance, sableRenderDistance, sableSoundProjection);
        // Choosing CUSTOM keeps the individual values as they are. Any other preset is applied,
        // which changes settings that other options on this page display.
        StorageEventHandler profileStorage = () -> {
            if (profile != QualityPresets.CUSTOM) {
                profile.apply();
                // After a preset rewrites the underlying settings, the visible widgets still show
                // the old field values. The refresh is handed to the client's executor so the
                // widgets reload from their bindings, whose getters read the new values.
                Minecraft.getInstance().execute(SodiumConfigIntegration::refreshOptionWidgets);
            }
        };

        // Both master options share this handler, so it compares each field with the current
        // setting and calls a setter only for the one that changed. Saving with neither master
        // touched makes no setter calls.
        StorageEventHandler mastersStorage = () -> {
            if (exactOptimizations != TickControllerClientConfig.exactOptimizationsSetting()) {
                TickControllerClientConfig.setExactOptimizations(exactOptimizations);
            }
            if (clientDisabled != TickControllerClientConfig.clientDisabledSetting()) {
                TickControllerClientConfig.setClientDisabled(clientDisabled);
            }
        };

        // Group order is masters, quality profile, then the main distance group, with optional
        // groups appended after. Value formatters map edge values to labels: a divisor of 1 shows
        // the vanilla label, a render distance of 64 (the top of its range) shows the vanilla
        // label, and a sound protect distance of 0 shows the off label. Any other value is passed
        // to the translation as an argument, for example 48 shown with the blocks label.
        OptionPageBuilder page = builder.createOptionPage()
            .setName(Component.translatable("createtickcontroller.sodium.page"))
            .addOptionGroup(builder.createOptionGroup()
                .setName(Component.translatable("createtickcontroller.sodium.masters_group"))
                .addOption(builder.createBooleanOption(id("exact_optimizations"))
                    .setName(Component.translatable("createtickcontroller.sodium.exact"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.exact.tooltip"))
                    .setImpact(OptionImpact.HIGH).setStorageHandler(mastersStorage)
                    .setBinding(v -> exactOptimizations = v, () -> exactOptimizations = TickControllerClientConfig.exactOptimizationsSetting())
                    .setDefaultValue(true))
                .addOption(builder.createBooleanOption(id("disable_client_side"))
                    .setName(Component.translatable("createtickcontroller.sodium.disable"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.disable.tooltip"))
                    .setImpact(OptionImpact.HIGH).setStorageHandler(mastersStorage)
                    .setBinding(v -> clientDisabled = v, () -> clientDisabled = TickControllerClientConfig.clientDisabledSetting())
                    .setDefaultValue(false)))
            .addOptionGroup(builder.createOptionGroup()
                .setName(Component.translatable("createtickcontroller.sodium.profile_group"))
                .addOption(builder.createEnumOption(id("quality_profile"), QualityPresets.class)
                    .setName(Component.translatable("createtickcontroller.sodium.profile"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.profile.tooltip"))
                    .setImpact(OptionImpact.HIGH).setStorageHandler(profileStorage)
                    .setBinding(v -> profile = v, () -> profile = QualityPresets.detect())
                    .setDefaultValue(QualityPresets.NORMAL)
                    .setElementNameProvider(p -> Component.translatable("createtickcontroller.sodium.profile." + p.name().toLowerCase())))
            )
            .addOptionGroup(builder.createOptionGroup()
                .setName(Component.translatable("createtickcontroller.sodium.group"))
                .addOption(builder.createBooleanOption(id("distance_tick_reduction"))
                    .setName(Component.translatable("createtickcontroller.sodium.enabled"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.enabled.tooltip"))
                    .setImpact(OptionImpact.HIGH).setStorageHandler(storage)
                    .setBinding(v -> enabled = v, () -> enabled = TickControllerClientConfig.FileValues.distanceTickReduction)
                    .setDefaultValue(true))
                .addOption(builder.createIntegerOption(id("full_rate_distance"))
                    .setName(Component.translatable("createtickcontroller.sodium.full_rate"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.full_rate.tooltip"))
                    .setImpact(OptionImpact.MEDIUM).setStorageHandler(storage)
                    .setBinding(v -> fullRate = v, () -> fullRate = TickControllerClientConfig.FileValues.fullRateDistance)
                    .setDefaultValue(32).setRange(4, 128, 4)
                    .setValueFormatter(v -> Component.translatable("createtickcontroller.sodium.blocks", v)))
                .addOption(builder.createIntegerOption(id("reduced_rate_distance"))
                    .setName(Component.translatable("createtickcontroller.sodium.reduced_rate"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.reduced_rate.tooltip"))
                    .setImpact(OptionImpact.MEDIUM).setStorageHandler(storage)
                    .setBinding(v -> reducedRate = v, () -> reducedRate = TickControllerClientConfig.FileValues.reducedRateDistance)
                    .setDefaultValue(64).setRange(16, 256, 16)
                    .setValueFormatter(v -> Component.translatable("createtickcontroller.sodium.blocks", v)))
                .addOption(builder.createIntegerOption(id("mid_divisor"))
                    .setName(Component.translatable("createtickcontroller.sodium.mid_divisor"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.mid_divisor.tooltip"))
                    .setImpact(OptionImpact.MEDIUM).setStorageHandler(storage)
                    .setBinding(v -> midDivisor = v, () -> midDivisor = TickControllerClientConfig.FileValues.midDivisor)
                    .setDefaultValue(2).setRange(1, 16, 1)
                    .setValueFormatter(v -> v <= 1 ? Component.translatable("createtickcontroller.sodium.divisor_vanilla") : Component.translatable("createtickcontroller.sodium.divisor_value", v)))
                .addOption(builder.createIntegerOption(id("far_divisor"))
                    .setName(Component.translatable("createtickcontroller.sodium.divisor"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.divisor.tooltip"))
                    .setImpact(OptionImpact.MEDIUM).setStorageHandler(storage)
                    .setBinding(v -> farDivisor = v, () -> farDivisor = TickControllerClientConfig.FileValues.farDivisor)
                    .setDefaultValue(4).setRange(1, 32, 1)
                    .setValueFormatter(v -> v <= 1 ? Component.translatable("createtickcontroller.sodium.divisor_vanilla") : Component.translatable("createtickcontroller.sodium.divisor_value", v)))
                .addOption(builder.createIntegerOption(id("be_render_distance"))
                    .setName(Component.translatable("createtickcontroller.sodium.render_distance"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.render_distance.tooltip"))
                    .setImpact(OptionImpact.HIGH).setStorageHandler(storage)
                    .setBinding(v -> renderDistance = v, () -> renderDistance = TickControllerClientConfig.FileValues.beRenderDistance)
                    .setDefaultValue(48).setRange(8, 64, 4)
                    .setValueFormatter(v -> v >= 64 ? Component.translatable("createtickcontroller.sodium.render_vanilla") : Component.translatable("createtickcontroller.sodium.blocks", v)))
                .addOption(builder.createIntegerOption(id("other_be_render_distance"))
                    .setName(Component.translatable("createtickcontroller.sodium.other_render_distance"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.other_render_distance.tooltip"))
                    .setImpact(OptionImpact.MEDIUM).setStorageHandler(storage)
                    .setBinding(v -> otherRenderDistance = v, () -> otherRenderDistance = TickControllerClientConfig.FileValues.otherBeRenderDistance)
                    .setDefaultValue(64).setRange(16, 64, 4)
                    .setValueFormatter(v -> v >= 64 ? Component.translatable("createtickcontroller.sodium.render_vanilla") : Component.translatable("createtickcontroller.sodium.blocks", v)))
                .addOption(builder.createBooleanOption(id("behind_camera_culling"))
                    .setName(Component.translatable("createtickcontroller.sodium.behind_camera"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.behind_camera.tooltip"))
                    .setImpact(OptionImpact.MEDIUM).setStorageHandler(storage)
                    .setBinding(v -> behindCamera = v, () -> behindCamera = TickControllerClientConfig.FileValues.behindCameraCulling)
                    .setDefaultValue(true))
                .addOption(builder.createBooleanOption(id("sound_distance_culling"))
                    .setName(Component.translatable("createtickcontroller.sodium.sound_culling"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.sound_culling.tooltip"))
                    .setImpact(OptionImpact.MEDIUM).setStorageHandler(storage)
                    .setBinding(v -> soundCulling = v, () -> soundCulling = TickControllerClientConfig.FileValues.soundDistanceCulling)
                    .setDefaultValue(true))
                .addOption(builder.createIntegerOption(id("sound_protect_distance"))
                    .setName(Component.translatable("createtickcontroller.sodium.sound_protect"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.sound_protect.tooltip"))
                    .setImpact(OptionImpact.LOW).setStorageHandler(storage)
                    .setBinding(v -> soundProtectDistance = v, () -> soundProtectDistance = TickControllerClientConfig.FileValues.soundProtectDistance)
                    .setDefaultValue(8).setRange(0, 32, 2)
                    .setValueFormatter(v -> v <= 0 ? Component.translatable("createtickcontroller.sodium.off") : Component.translatable("createtickcontroller.sodium.blocks", v)))
            );
        // Adds the Sable group only when the Sable mod id is found, or when the lookup throws,
        // since isModInstalled then returns true.
        if (isSableInstalled()) {
            // These four options share sableStorage, so editing any one of them pushes all four
            // values.
            page.addOptionGroup(builder.createOptionGroup()
                .setName(Component.translatable("createtickcontroller.sodium.sable_group"))
                .addOption(builder.createBooleanOption(id("sable_tick_reduction"))
                    .setName(Component.translatable("createtickcontroller.sodium.sable_tick"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.sable_tick.tooltip"))
                    .setImpact(OptionImpact.MEDIUM).setStorageHandler(sableStorage)
                    .setBinding(v -> sableTickReduction = v, () -> sableTickReduction = TickControllerClientConfig.FileValues.sableTickReduction)
                    .setDefaultValue(true))
                .addOption(builder.createIntegerOption(id("sable_full_rate_distance"))
                    .setName(Component.translatable("createtickcontroller.sodium.sable_full_rate"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.sable_full_rate.tooltip"))
                    .setImpact(OptionImpact.MEDIUM).setStorageHandler(sableStorage)
                    .setBinding(v -> sableFullRateDistance = v, () -> sableFullRateDistance = TickControllerClientConfig.FileValues.sableFullRateDistance)
                    .setDefaultValue(32).setRange(4, 128, 4)
                    .setValueFormatter(v -> Component.translatable("createtickcontroller.sodium.blocks", v)))
                .addOption(builder.createIntegerOption(id("sable_render_distance"))
                    .setName(Component.translatable("createtickcontroller.sodium.sable_render"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.sable_render.tooltip"))
                    .setImpact(OptionImpact.MEDIUM).setStorageHandler(sableStorage)
                    .setBinding(v -> sableRenderDistance = v, () -> sableRenderDistance = TickControllerClientConfig.FileValues.sableRenderDistance)
                    .setDefaultValue(48).setRange(8, 64, 4)
                    .setValueFormatter(v -> v >= 64 ? Component.translatable("createtickcontroller.sodium.render_vanilla") : Component.translatable("createtickcontroller.sodium.blocks", v)))
                .addOption(builder.createBooleanOption(id("sable_sound_projection"))
                    .setName(Component.translatable("createtickcontroller.sodium.sable_sound"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.sable_sound.tooltip"))
                    .setImpact(OptionImpact.LOW).setStorageHandler(sableStorage)
                    .setBinding(v -> sableSoundProjection = v, () -> sableSoundProjection = TickControllerClientConfig.FileValues.sableSoundProjection)
                    .setDefaultValue(true)));
        }
        // The ragdoll handler is created inside this branch because no option outside the ragdoll
        // group uses it.
        if (isModInstalled("sable_player_ragdoll")) {
            StorageEventHandler ragdollStorage = () -> TickControllerClientConfig.setRagdollValues(
                ragdollFastMobRender, ragdollSkinCache, ragdollLightPlayerLimbs);
            // The three options share ragdollStorage, so editing any one resends all three flags.
            page.addOptionGroup(builder.createOptionGroup()
                .setName(Component.translatable("createtickcontroller.sodium.ragdoll_group"))
                .addOption(builder.createBooleanOption(id("ragdoll_fast_mob_render"))
                    .setName(Component.translatable("createtickcontroller.sodium.ragdoll_fast_mob"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.ragdoll_fast_mob.tooltip"))
                    .setImpact(OptionImpact.HIGH).setStorageHandler(ragdollStorage)
                    .setBinding(v -> ragdollFastMobRender = v, () -> ragdollFastMobRender = TickControllerClientConfig.FileValues.ragdollFastMobRender)
                    .setDefaultValue(true))
                .addOption(builder.createBooleanOption(id("ragdoll_skin_cache"))
                    .setName(Component.translatable("createtickcontroller.sodium.ragdoll_skin_cache"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.ragdoll_skin_cache.tooltip"))
                    .setImpact(OptionImpact.LOW).setStorageHandler(ragdollStorage)
                    .setBinding(v -> ragdollSkinCache = v, () -> ragdollSkinCache = TickControllerClientConfig.FileValues.ragdollSkinCache)
                    .setDefaultValue(true))
                .addOption(builder.createBooleanOption(id("ragdoll_light_player_limbs"))
                    .setName(Component.translatable("createtickcontroller.sodium.ragdoll_light_limbs"))
                    .setTooltip(Component.translatable("createtickcontroller.sodium.ragdoll_light_limbs.tooltip"))
                    .setImpact(OptionImpact.HIGH).setStorageHandler(ragdollStorage)
                    .setBinding(v -> ragdollLightPlayerLimbs = v, () -> ragdollLightPlayerLimbs = TickControllerClientConfig.FileValues.ragdollLightPlayerLimbs)
                    .setDefaultValue(true)));
        }
        // RenderScaleSodium adds its own group to this same page, after the optional groups and
        // before the page is handed to Sodium.
        RenderScaleSodium.addGroup(builder, page);
        // Registers the finished page under this mod's own options, so every group has to be added
        // before this line.
        builder.registerOwnModOptions().addPage(page);
    }

    private static boolean isSableInstalled() {
        // Uses the same lookup as the ragdoll check, including its fallback of true when the mod
        // list can't be read.
        return isModInstalled("sable");
    }

    /**
     * Returns true when the loader's mod list has a file for the given id, and false when the
     * lookup gives null.
     */
    private static boolean isModInstalled(String modId) {
        // Any Throwable, such as the mod list not being ready, is caught and treated as installed.
        // The optional group is then shown instead of hidden.
        try {
            return LoadingModList.get().getModFileById(modId) != null;
        } catch (Throwable e) {
            // If the mod list can't be queried, assume the mod is present
            return true;
        }
    }

    /**
     * Builds option ids in the createtickcontroller namespace, for example id("far_divisor") gives
     * createtickcontroller:far_divisor.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("createtickcontroller", path);
    }

    // Reloads Sodium's option widgets from their bindings via reflection, so preset changes show up immediately
    private static void refreshOptionWidgets() {
        // ConfigManager is loaded by name and its static CONFIG field is read with get(null). Any
        // failure, such as a missing class, field or method, is swallowed, and then the widgets
        // simply keep their old values until the screen is reopened.
        try {
            Class<?> manager = Class.forName("net.caffeinemc.mods.sodium.client.config.ConfigManager");
            Object config = manager.getField("CONFIG").get(null);
            // CONFIG can be null when Sodium has not built its configuration yet, and there is
            // nothing to refresh in that case.
            if (config != null) {
                // resetAllOptionsFromBindings is found on the runtime class of the config object
                // and called with no arguments, so the widgets reload from their binding getters.
                config.getClass().getMethod("resetAllOptionsFromBindings").invoke(config);
            }
        } catch (Throwable ignored) {
        }
    }
}
