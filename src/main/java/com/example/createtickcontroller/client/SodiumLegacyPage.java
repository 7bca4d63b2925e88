package com.example.createtickcontroller.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.google.common.collect.ImmutableList;

import net.caffeinemc.mods.sodium.client.gui.options.OptionGroup;
import net.caffeinemc.mods.sodium.client.gui.options.OptionImpact;
import net.caffeinemc.mods.sodium.client.gui.options.OptionImpl;
import net.caffeinemc.mods.sodium.client.gui.options.OptionPage;
import net.caffeinemc.mods.sodium.client.gui.options.control.SliderControl;
import net.caffeinemc.mods.sodium.client.gui.options.control.TickBoxControl;
import net.caffeinemc.mods.sodium.client.gui.options.storage.OptionStorage;
import net.minecraft.network.chat.Component;

/**
 * Sodium options page for the tick controller settings. Every option reads and
 * writes a plain record of values, which is committed to
 * {@link TickControllerClientConfig} on save.
 */
public class SodiumLegacyPage {

    /** Plain mutable record of option values displayed by this page. */
    public static class Values {
        /**
         * Each field copies the current config value when the record is created, so the page opens
         * showing the settings as they were at build time.
         */
        boolean enabled = TickControllerClientConfig.FileValues.distanceTickReduction;
        int fullRate = TickControllerClientConfig.FileValues.fullRateDistance;
        int reducedRate = TickControllerClientConfig.FileValues.reducedRateDistance;
        int farDivisor = TickControllerClientConfig.FileValues.farDivisor;
        int renderDistance = TickControllerClientConfig.FileValues.beRenderDistance;
        int otherRenderDistance = TickControllerClientConfig.FileValues.otherBeRenderDistance;
        boolean behindCamera = TickControllerClientConfig.FileValues.behindCameraCulling;
        boolean soundCulling = TickControllerClientConfig.FileValues.soundDistanceCulling;
        boolean exactOptimizations = TickControllerClientConfig.exactOptimizationsSetting();
        boolean clientDisabled = TickControllerClientConfig.clientDisabledSetting();
    }

    /**
     * One Storage owns one Values record. Every option on the page reads and writes that record,
     * and save() pushes all of it to the config at once.
     */
    private static class Storage implements OptionStorage<Values> {
        private final Values values = new Values();

        @Override
        public Values getData() {
            // This always returns the same instance, so edits made through the bindings are what
            // save() later reads.
            return this.values;
        }

        /**
         * The distance settings, the second render distance and both culling flags are always
         * written. The two global settings are written only when they differ from the config's
         * current value.
         */
        public void save() {
            TickControllerClientConfig.setValues(
                this.values.enabled,
                this.values.fullRate,
                this.values.reducedRate,
                this.values.farDivisor,
                this.values.renderDistance
            );
            // The other render distance is not part of setValues and needs its own call.
            TickControllerClientConfig.setOtherRenderDistance(this.values.otherRenderDistance);
            TickControllerClientConfig.setCullingFlags(this.values.behindCamera, this.values.soundCulling);
            // Rewrite only the global settings that actually changed.
            if (this.values.exactOptimizations != TickControllerClientConfig.exactOptimizationsSetting()) {
                // Comparing with the live setting keeps an unchanged tick box from triggering a
                // rewrite.
                TickControllerClientConfig.setExactOptimizations(this.values.exactOptimizations);
            }
            if (this.values.clientDisabled != TickControllerClientConfig.clientDisabledSetting()) {
                TickControllerClientConfig.setClientDisabled(this.values.clientDisabled);
            }
        }
    }

    /**
     * Each call creates a fresh Storage, so the page's values are read from the config at that
     * moment.
     */
    public static OptionPage build() {
        Storage storage = new Storage();

        // Master switches.
        OptionGroup masters = OptionGroup.createBuilder()
            .add(OptionImpl.createBuilder(Boolean.class, storage)
                .setName(Component.translatable("createtickcontroller.sodium.exact"))
                .setTooltip(Component.translatable("createtickcontroller.sodium.exact.tooltip"))
                .setImpact(OptionImpact.HIGH)
                .setBinding((opts, v) -> opts.exactOptimizations = v, opts -> opts.exactOptimizations)
                .setControl(TickBoxControl::new)
                .build())
            .add(OptionImpl.createBuilder(Boolean.class, storage)
                .setName(Component.translatable("createtickcontroller.sodium.disable"))
                .setTooltip(Component.translatable("createtickcontroller.sodium.disable.tooltip"))
                .setImpact(OptionImpact.HIGH)
                .setBinding((opts, v) -> opts.clientDisabled = v, opts -> opts.clientDisabled)
                .setControl(TickBoxControl::new)
                .build())
            .build();

        // Slider ranges, given as min, max and step: full rate is 4 to 128 by 4, reduced rate is
        // 16 to 256 by 16, and the divisor is 1 to 32 by 1. The divisor shows the vanilla label at
        // 1. Both render distances show the vanilla label at their maximum of 64.
        OptionGroup group = OptionGroup.createBuilder()
            // === Block Entity Distance Reduction ===
            .add(OptionImpl.createBuilder(Boolean.class, storage)
                .setName(Component.translatable("createtickcontroller.sodium.enabled"))
                .setTooltip(Component.translatable("createtickcontroller.sodium.enabled.tooltip"))
                .setImpact(OptionImpact.HIGH)
                .setBinding((opts, v) -> opts.enabled = v, opts -> opts.enabled)
                .setControl(TickBoxControl::new)
                .build())
            .add(OptionImpl.createBuilder(Integer.class, storage)
                .setName(Component.translatable("createtickcontroller.sodium.full_rate"))
                .setTooltip(Component.translatable("createtickcontroller.sodium.full_rate.tooltip"))
                .setImpact(OptionImpact.MEDIUM)
                .setBinding((opts, v) -> opts.fullRate = v, opts -> opts.fullRate)
                .setControl(o -> new SliderControl(o, 4, 128, 4,
                    v -> Component.translatable("createtickcontroller.sodium.blocks", v)))
                .build())
            .add(OptionImpl.createBuilder(Integer.class, storage)
                .setName(Component.translatable("createtickcontroller.sodium.reduced_rate"))
                .setTooltip(Component.translatable("createtickcontroller.sodium.reduced_rate.tooltip"))
                .setImpact(OptionImpact.MEDIUM)
                .setBinding((opts, v) -> opts.reducedRate = v, opts -> opts.reducedRate)
                .setControl(o -> new SliderControl(o, 16, 256, 16,
                    v -> Component.translatable("createtickcontroller.sodium.blocks", v)))
                .build())
            .add(OptionImpl.createBuilder(Integer.class, storage)
                .setName(Component.translatable("createtickcontroller.sodium.divisor"))
                .setTooltip(Component.translatable("createtickcontroller.sodium.divisor.tooltip"))
                .setImpact(OptionImpact.MEDIUM)
                .setBinding((opts, v) -> opts.farDivisor = v, opts -> opts.farDivisor)
                .setControl(o -> new SliderControl(o, 1, 32, 1,
                    v -> v <= 1 ? Component.translatable("createtickcontroller.sodium.divisor_vanilla")
                        : Component.translatable("createtickcontroller.sodium.divisor_value", v)))
                .build())

            // === Block-entity render distance culling ===
            .add(OptionImpl.createBuilder(Integer.class, storage)
                .setName(Component.translatable("createtickcontroller.sodium.render_distance"))
                .setTooltip(Component.translatable("createtickcontroller.sodium.render_distance.tooltip"))
                .setImpact(OptionImpact.HIGH)
                .setBinding((opts, v) -> opts.renderDistance = v, opts -> opts.renderDistance)
                .setControl(o -> new SliderControl(o, 8, 64, 4,
                    v -> v >= 64 ? Component.translatable("createtickcontroller.sodium.render_vanilla")
                        : Component.translatable("createtickcontroller.sodium.blocks", v)))
                .build())
            .add(OptionImpl.createBuilder(Integer.class, storage)
                .setName(Component.translatable("createtickcontroller.sodium.other_render_distance"))
                .setTooltip(Component.translatable("createtickcontroller.sodium.other_render_distance.tooltip"))
                .setImpact(OptionImpact.MEDIUM)
                .setBinding((opts, v) -> opts.otherRenderDistance = v, opts -> opts.otherRenderDistance)
                .setControl(o -> new SliderControl(o, 16, 64, 4,
                    v -> v >= 64 ? Component.translatable("createtickcontroller.sodium.render_vanilla")
                        : Component.translatable("createtickcontroller.sodium.blocks", v)))
                .build())

            // === BE culling ===
            .add(OptionImpl.createBuilder(Boolean.class, storage)
                .setName(Component.translatable("createtickcontroller.sodium.behind_camera"))
                .setTooltip(Component.translatable("createtickcontroller.sodium.behind_camera.tooltip"))
                .setImpact(OptionImpact.MEDIUM)
                .setBinding((opts, v) -> opts.behindCamera = v, opts -> opts.behindCamera)
                .setControl(TickBoxControl::new)
                .build())
            .add(OptionImpl.createBuilder(Boolean.class, storage)
                .setName(Component.translatable("createtickcontroller.sodium.sound_culling"))
                .setTooltip(Component.translatable("createtickcontroller.sodium.sound_culling.tooltip"))
                .setImpact(OptionImpact.MEDIUM)
                .setBinding((opts, v) -> opts.soundCulling = v, opts -> opts.soundCulling)
                .setControl(TickBoxControl::new)
                .build())
            .build();

        // The master switches come first in the list, so they appear above the distance and
        // culling group.
        return new OptionPage(Component.translatable("createtickcontroller.sodium.page"), ImmutableList.of(masters, group));
    }
}
