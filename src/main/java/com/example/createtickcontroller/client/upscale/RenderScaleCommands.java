/*
 * Builds the client command branch for render scale. A bare call prints the status; the
 * sub-branches write a fixed scale, the filter, the sharpness or the auto-mode settings through
 * the client configuration, then echo the status. Each setter passes the values stored in the
 * configuration file (Upscaler.file* and RenderScaleAuto.file*) for the fields it does not change.
 * A partial change therefore keeps the rest as saved, not as the auto mode has currently adjusted
 * them.
 */
package com.example.createtickcontroller.client.upscale;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Registers {@code renderscale} under the given root command: fixed scale, filter,
 * sharpness and the auto mode.
 */
public final class RenderScaleCommands {
    private RenderScaleCommands() {
    }

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal("renderscale")
                .executes(ctx -> show(ctx.getSource()))
                // Fixed scale in percent.
                .then(Commands.argument("percent", IntegerArgumentType.integer(50, 100)).executes(ctx -> {
                    // Only the percent changes here; brigadier rejects values outside 50..100
                    // before this lambda runs.
                    TickControllerClientConfig.setRenderScaleValues(
                            IntegerArgumentType.getInteger(ctx, "percent"),
                            Upscaler.fileFilter, Upscaler.fileSharpness);
                    return show(ctx.getSource());
                }))
                .then(Commands.literal("sharpness")
                        .then(Commands.argument("sharpness", IntegerArgumentType.integer(0, 100)).executes(ctx -> {
                            TickControllerClientConfig.setRenderScaleValues(Upscaler.filePercent, Upscaler.fileFilter,
                                    IntegerArgumentType.getInteger(ctx, "sharpness"));
                            return show(ctx.getSource());
                        })));
        LiteralArgumentBuilder<CommandSourceStack> filter = Commands.literal("filter");
        // Adds one literal per enum constant, lowercased with Locale.ROOT (FSR1 becomes "fsr1"),
        // so a new constant gets its own subcommand with no extra code.
        for (RenderScaleFilter f : RenderScaleFilter.values()) {
            filter.then(Commands.literal(f.name().toLowerCase(Locale.ROOT)).executes(ctx -> {
                // The lambda captures this iteration's constant f, so each literal stores its own
                // filter.
                TickControllerClientConfig.setRenderScaleValues(Upscaler.filePercent, f, Upscaler.fileSharpness);
                return show(ctx.getSource());
            }));
        }
        node.then(filter);

        LiteralArgumentBuilder<CommandSourceStack> auto = Commands.literal("auto")
                .executes(ctx -> show(ctx.getSource()));
        // Switching on or off keeps the file target and minimum, not the live clamped ones.
        auto.then(Commands.literal("on").executes(
                ctx -> setAuto(ctx.getSource(), true, RenderScaleAuto.fileTarget, RenderScaleAuto.fileMin)));
        auto.then(Commands.literal("off").executes(
                ctx -> setAuto(ctx.getSource(), false, RenderScaleAuto.fileTarget, RenderScaleAuto.fileMin)));
        // The argument bounds 20..240 and 50..90 equal the limits that RenderScaleAuto.applyConfig
        // clamps to.
        auto.then(Commands.literal("target")
                .then(Commands.argument("fps", IntegerArgumentType.integer(20, 240)).executes(
                        ctx -> setAuto(ctx.getSource(), RenderScaleAuto.fileEnabled,
                                IntegerArgumentType.getInteger(ctx, "fps"), RenderScaleAuto.fileMin))));
        auto.then(Commands.literal("min")
                .then(Commands.argument("min", IntegerArgumentType.integer(50, 90)).executes(
                        ctx -> setAuto(ctx.getSource(), RenderScaleAuto.fileEnabled,
                                RenderScaleAuto.fileTarget, IntegerArgumentType.getInteger(ctx, "min")))));
        node.then(auto);
        // The branch is attached to the root only after all its children have been added.
        root.then(node);
    }

    private static int setAuto(CommandSourceStack source, boolean on, int target, int min) {
        TickControllerClientConfig.setRenderScaleAutoValues(on, target, min);
        return show(source);
    }

    private static int show(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal(Upscaler.status()), false);
        // The second message is a usage hint in dark gray, sent after the status line.
        source.sendSuccess(() -> Component
                .literal("/ctcclient renderscale <50-100> | filter fsr1|bilinear | sharpness <0-100> | auto on|off | auto target <20-240> | auto min <50-90>  (NOT exact: softer world, HUD stays sharp)")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        // Returns 1 to brigadier as the success count, whichever branch called it.
        return 1;
    }
}
