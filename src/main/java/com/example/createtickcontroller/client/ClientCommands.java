/*
 * Builds the client-only /ctcclient command tree when the client command registration event fires,
 * and prints the chat replies for its branches. Most leaves change a setting in
 * TickControllerClientConfig, either through a typed setter or by string key through setByKey, or
 * they call into a feature class such as the replay cache, statue fast paths or draw-merge stats,
 * and then re-send a status view. The status helpers turn describe() and statusLines() text into
 * styled chat lines. showStatus and showMasters both call appendMasters, so the master-switch
 * block appears in both views. This class keeps no state of its own apart from the fixed preset
 * table.
 */
package com.example.createtickcontroller.client;

import com.example.createtickcontroller.client.drawmerge.DrawMerge;
import com.example.createtickcontroller.client.drawmerge.DrawMergeVerify;
import com.example.createtickcontroller.client.irisbatch.IrisBatchSwitches;
import com.example.createtickcontroller.client.irisbatch.IrisRingUpload;
import com.example.createtickcontroller.client.lows.LowsStats;
import com.example.createtickcontroller.client.replay.BeReplay;
import com.example.createtickcontroller.client.statue.StatueFastPaths;
import com.example.createtickcontroller.client.upscale.RenderScaleCommands;
import com.example.createtickcontroller.client.xaero.XaeroRadarFastPath;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Subscribes only on the client dist, so register runs only when client commands are being
 * collected and never on a dedicated server.
 */
@EventBusSubscriber(modid = "createtickcontroller", value = Dist.CLIENT)
public class ClientCommands {

    /**
     * Presets: {name, full, reduced, divisor, mid}.
     */
    private static final String[][] PRESETS = {
            {"light",      "48", "96",  "2", "2"},
            {"default",    "32", "64",  "4", "2"},
            {"aggressive", "24", "48",  "8", "2"},
            {"extreme",    "4",  "16", "16", "4"},
    };

    /**
     * Every branch is attached to one root literal before the dispatcher builds it at the end.
     * Brigadier builds the node tree when register is called, so children added to root afterwards
     * would not appear in the command.
     */
    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        // Root = status (bare /ctcclient), then on, off, the presets and the other subcommands.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("ctcclient")
                .executes(ctx -> showStatus(ctx.getSource()));

        // The on and off leaves only flip the enabled flag and leave the distance and divisor
        // values untouched.
        root.then(Commands.literal("on").executes(ctx -> {
            TickControllerClientConfig.setEnabled(true);
            return showStatus(ctx.getSource());
        }));

        root.then(Commands.literal("off").executes(ctx -> {
            TickControllerClientConfig.setEnabled(false);
            return showStatus(ctx.getSource());
        }));

        // Each row is parsed into ints once, at registration, not on every command run. The loop
        // variables are fresh per iteration, so each lambda captures its own row: running
        // "aggressive" calls setValues(true, 24, 48, 8) and then setMidDivisor(2).
        for (String[] preset : PRESETS) {
            String name = preset[0];
            int full = Integer.parseInt(preset[1]);
            int reduced = Integer.parseInt(preset[2]);
            int divisor = Integer.parseInt(preset[3]);
            int mid = Integer.parseInt(preset[4]);
            root.then(Commands.literal(name).executes(ctx -> {
                // A preset always passes true, so choosing a preset also switches the reduction on
                // even if it was off before.
                TickControllerClientConfig.setValues(true, full, reduced, divisor);
                TickControllerClientConfig.setMidDivisor(mid);
                ctx.getSource().sendSuccess(() -> Component.literal(
                        "Preset '" + name + "' applique.").withStyle(ChatFormatting.GREEN), false);
                return showStatus(ctx.getSource());
            }));
        }

        // Quality profiles (all but CUSTOM) under /ctcclient quality <name>.
        for (QualityPresets preset : QualityPresets.values()) {
            // CUSTOM gets no subcommand; it is the value showStatus prints as "personnalise" when
            // the current settings match no profile.
            if (preset == QualityPresets.CUSTOM) continue;
            // Each iteration adds a new "quality" literal to root, and Brigadier merges a child
            // added under an existing name, so this yields one quality node with one child per
            // profile. Locale.ROOT keeps the lowercased literal from depending on the default
            // locale.
            root.then(Commands.literal("quality").then(Commands.literal(preset.name().toLowerCase(java.util.Locale.ROOT))
                    .executes(ctx -> {
                        // The reply says the profile changes tick, render and sound settings but
                        // leaves the exact optimizations as they are.
                        preset.apply();
                        ctx.getSource().sendSuccess(() -> Component.literal(
                                        "Profil '" + preset.name().toLowerCase(java.util.Locale.ROOT)
                                                + "' applique (tick, rendu, sons ; les optimisations exactes"
                                                + " ne changent pas).")
                                .withStyle(ChatFormatting.GREEN), false);
                        return showStatus(ctx.getSource());
                    })));
        }

        // Exact optimizations: master switch.
        root.then(Commands.literal("exact")
                .executes(ctx -> showMasters(ctx.getSource()))
                .then(Commands.literal("on").executes(ctx -> {
                    // This master switch for the exact optimizations answers with the masters
                    // block only, not the full tick status.
                    TickControllerClientConfig.setExactOptimizations(true);
                    return showMasters(ctx.getSource());
                }))
                .then(Commands.literal("off").executes(ctx -> {
                    TickControllerClientConfig.setExactOptimizations(false);
                    return showMasters(ctx.getSource());
                })));

        // Client-side CTC master switch.
        root.then(Commands.literal("desactiver").executes(ctx -> {
            // "desactiver" sets the client-disabled flag. appendMasters then prints the red
            // banner, and the exact line reads "coupees" whatever the exact switch holds.
            TickControllerClientConfig.setClientDisabled(true);
            return showMasters(ctx.getSource());
        }));
        root.then(Commands.literal("reactiver").executes(ctx -> {
            TickControllerClientConfig.setClientDisabled(false);
            return showMasters(ctx.getSource());
        }));

        // BE replay: status, toggle, or reset of the render cache.
        root.then(Commands.literal("replay")
                .executes(ctx -> showReplay(ctx.getSource()))
                .then(Commands.literal("on").executes(ctx -> {
                    // Toggling replay only writes the config flag; the reply is rebuilt from
                    // BeReplay.statusLines().
                    TickControllerClientConfig.setBeReplay(true);
                    return showReplay(ctx.getSource());
                }))
                .then(Commands.literal("off").executes(ctx -> {
                    TickControllerClientConfig.setBeReplay(false);
                    return showReplay(ctx.getSource());
                }))
                .then(Commands.literal("reset").executes(ctx -> {
                    // The reset is only requested here. The reply states the cache is cleared and
                    // learned exclusions are forgotten, and returns 1 without a status view.
                    BeReplay.requestReset();
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "Cache de rendu vide, exclusions apprises oubliees.")
                            .withStyle(ChatFormatting.GREEN), false);
                    return 1;
                })));

        // Straw Statues fast paths: status, or reset.
        root.then(Commands.literal("statues")
                .executes(ctx -> showStatues(ctx.getSource()))
                .then(Commands.literal("reset").executes(ctx -> {
                    // The statue counters or state are reset first, so the status printed next
                    // reflects the reset.
                    StatueFastPaths.reset();
                    return showStatues(ctx.getSource());
                })));

        // Frame-time lows: one chat line per report section.
        root.then(Commands.literal("lows").executes(ctx -> {
            // The report is one string whose sections are joined by " | ". The pipe sits in a
            // character class because a bare | in a regex means alternation. For example, "a | b |
            // c" becomes three chat lines.
            for (String line : LowsStats.describe().split(" [|] ")) {
                ctx.getSource().sendSuccess(() -> Component.literal(line), false);
            }
            return 1;
        }));

        // BE cull check: status, or reset.
        root.then(Commands.literal("becull")
                .executes(ctx -> showBeCull(ctx.getSource()))
                .then(Commands.literal("reset").executes(ctx -> {
                    // Resetting first means the status shown right after starts from the cleared
                    // state.
                    BeCullCheck.reset();
                    return showBeCull(ctx.getSource());
                })));

        // Render distance (8..64); 64 = vanilla.
        root.then(Commands.literal("render")
                .then(Commands.argument("distance", IntegerArgumentType.integer(8, 64))
                        .executes(ctx -> {
                            // IntegerArgumentType rejects values outside 8..64 before this lambda
                            // runs, so the setter only ever receives that range.
                            TickControllerClientConfig.setRenderDistance(
                                    IntegerArgumentType.getInteger(ctx, "distance"));
                            return showStatus(ctx.getSource());
                        })));

        // Iris batch switches: status, or toggle all three together.
        root.then(Commands.literal("irisbatch")
                .executes(ctx -> showIrisBatch(ctx.getSource()))
                .then(Commands.literal("on").executes(ctx -> setIrisBatch(ctx.getSource(), true)))
                .then(Commands.literal("off").executes(ctx -> setIrisBatch(ctx.getSource(), false))));

        // Draw-merge batching: status, toggle, stat counting, reset, pixel verification.
        root.then(Commands.literal("batch")
                .executes(ctx -> showDrawMerge(ctx.getSource()))
                .then(Commands.literal("on").executes(ctx -> setDrawMerge(ctx.getSource(), "drawMerge", "true")))
                .then(Commands.literal("off").executes(ctx -> setDrawMerge(ctx.getSource(), "drawMerge", "false")))
                .then(Commands.literal("count")
                        .then(Commands.literal("on").executes(ctx -> setDrawMerge(ctx.getSource(), "drawMergeStats", "true")))
                        .then(Commands.literal("off").executes(ctx -> setDrawMerge(ctx.getSource(), "drawMergeStats", "false"))))
                .then(Commands.literal("reset").executes(ctx -> {
                    // Only the draw-merge statistics are cleared; the drawMerge and drawMergeStats
                    // switches keep their values.
                    DrawMerge.resetStats();
                    return showDrawMerge(ctx.getSource());
                }))
                .then(Commands.literal("verify")
                        .executes(ctx -> requestVerify(ctx.getSource(), 1))
                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 50))
                                .executes(ctx -> requestVerify(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "n"))))));

        // FTB map render options: status, or toggle them together.
        root.then(Commands.literal("ftbmap")
                .executes(ctx -> showFtbMap(ctx.getSource()))
                .then(Commands.literal("on").executes(ctx -> setFtbMap(ctx.getSource(), true)))
                .then(Commands.literal("off").executes(ctx -> setFtbMap(ctx.getSource(), false))));

        // Manual arbitrary preset: /ctcclient set <full> <reduced> <far> [mid]
        root.then(Commands.literal("set")
                .then(Commands.argument("pleineVitesse", IntegerArgumentType.integer(4, 128))
                        .then(Commands.argument("vitesseReduite", IntegerArgumentType.integer(16, 256))
                                .then(Commands.argument("diviseurLoin", IntegerArgumentType.integer(1, 64))
                                        .executes(ctx -> {
                                            // Brigadier has already bounded each argument: full
                                            // 4..128, reduced 16..256, far 1..64. In this
                                            // three-argument form the mid divisor keeps its
                                            // current value.
                                            int full = IntegerArgumentType.getInteger(ctx, "pleineVitesse");
                                            int reduced = IntegerArgumentType.getInteger(ctx, "vitesseReduite");
                                            int far = IntegerArgumentType.getInteger(ctx, "diviseurLoin");
                                            TickControllerClientConfig.setValues(true, full, reduced, far);
                                            return showStatus(ctx.getSource());
                                        })
                                        .then(Commands.argument("diviseurMoyen", IntegerArgumentType.integer(1, 16))
                                                .executes(ctx -> {
                                                    // The four-argument form repeats the three-argument
                                                    // path and also sets the mid divisor, which is
                                                    // limited to 1..16.
                                                    int full = IntegerArgumentType.getInteger(ctx, "pleineVitesse");
                                                    int reduced = IntegerArgumentType.getInteger(ctx, "vitesseReduite");
                                                    int far = IntegerArgumentType.getInteger(ctx, "diviseurLoin");
                                                    int mid = IntegerArgumentType.getInteger(ctx, "diviseurMoyen");
                                                    TickControllerClientConfig.setValues(true, full, reduced, far);
                                                    TickControllerClientConfig.setMidDivisor(mid);
                                                    return showStatus(ctx.getSource());
                                                }))))));

        // RenderScaleCommands adds its own children to root here, before the whole tree is handed
        // to the dispatcher.
        RenderScaleCommands.register(root);
        event.getDispatcher().register(root);
    }

    /**
     * The feature writes a multi-line report into the builder, which is split on newlines because
     * each chat line is sent as a separate gray message, followed by a usage hint.
     */
    private static int showDrawMerge(CommandSourceStack source) {
        StringBuilder sb = new StringBuilder();
        DrawMerge.appendReport(sb, 12);
        for (String line : sb.toString().split("\n")) {
            source.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GRAY), false);
        }
        source.sendSuccess(() -> Component.literal(
                "/ctcclient batch on | off | count on|off | reset | verify [n]")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /**
     * setByKey returns null on success or an error text. On error the text is sent as a failure
     * and 0 is returned, so the command reports no success. Otherwise the draw-merge status is
     * shown.
     */
    private static int setDrawMerge(CommandSourceStack source, String key, String value) {
        String err = TickControllerClientConfig.setByKey(key, value);
        if (err != null) {
            source.sendFailure(Component.literal(err));
            return 0;
        }
        return showDrawMerge(source);
    }

    /**
     * The requested count is written straight into the static field on DrawMergeVerify, and any
     * earlier pending value is replaced. The reply says the result will appear in the log and in
     * /ctcclient batch.
     */
    private static int requestVerify(CommandSourceStack source, int n) {
        DrawMergeVerify.requested = n;
        source.sendSuccess(() -> Component.literal(
                "drawMerge: " + n + " pixel check(s) requested (next merged draws; result"
                        + " in the log and /ctcclient batch)").withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * One gray line from FtbMapPerf.describe(), then the usage hint.
     */
    private static int showFtbMap(CommandSourceStack source) {
        String line = FtbMapPerf.describe();
        source.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Component.literal(
                "/ctcclient ftbmap on | off").withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /**
     * One switch drives every FTB map key. Boolean keys get "true" or "false", while the two
     * budget keys get numbers: on gives 8 and 512, off gives 0 and 0.
     */
    private static int setFtbMap(CommandSourceStack source, boolean enabled) {
        String v = Boolean.toString(enabled);
        // All FTB map options follow the switch; the tile init budget and the
        // image budget get 8 / 512 when on and 0 when off.
        String[][] keys = {
                {"ftbMapLockFreeTiles", v},
                {"ftbMapReadOutsideLock", v},
                {"ftbMapBufferedRegionRender", v},
                {"ftbMapSkipEmptyRegions", v},
                {"ftbMapTileInitsPerFrame", enabled ? "8" : "0"},
                {"ftbMapSkipRedundantClear", v},
                {"ftbMapFastRegionDecode", v},
                {"ftbMapRenderPriority", v},
                {"ftbMapImageBudgetMb", enabled ? "512" : "0"},
                {"ftbMapGridBatching", v},
                {"ftbMapTileFilterDedupe", v},
        };
        // Keys are written in array order, and the first error stops the loop. Keys written before
        // the failing one keep their new values, so a failure can leave the map options partly
        // switched.
        for (String[] kv : keys) {
            String err = TickControllerClientConfig.setByKey(kv[0], kv[1]);
            if (err != null) {
                source.sendFailure(Component.literal(err));
                return 0;
            }
        }
        return showFtbMap(source);
    }

    /**
     * Two gray lines follow: the Iris batch switches, then the ring upload state, and finally the
     * usage hint.
     */
    private static int showIrisBatch(CommandSourceStack source) {
        String line = IrisBatchSwitches.describe();
        source.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GRAY), false);
        java.lang.String ring = IrisRingUpload.describe();
        source.sendSuccess(() -> Component.literal(ring).withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Component.literal(
                "/ctcclient irisbatch on | off").withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /**
     * The three Iris batch keys always receive the same value. As with the FTB map, the first
     * setByKey error returns 0 and leaves any earlier keys already changed.
     */
    private static int setIrisBatch(CommandSourceStack source, boolean enabled) {
        String v = Boolean.toString(enabled);
        for (String key : new String[]{"irisBatchSameTypeFastPath", "irisBatchFastQuadSort",
                "irisBatchStateTransitions"}) {
            String err = TickControllerClientConfig.setByKey(key, v);
            if (err != null) {
                source.sendFailure(Component.literal(err));
                return 0;
            }
        }
        return showIrisBatch(source);
    }

    /**
     * A gold header, one gray line per entry from statusLines(), then the reset hint.
     */
    private static int showStatues(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("=== Straw Statues (CTC 1.7.14) ===")
                .withStyle(ChatFormatting.GOLD), false);
        for (String line : StatueFastPaths.statusLines()) {
            source.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GRAY), false);
        }
        source.sendSuccess(() -> Component.literal("/ctcclient statues reset")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /**
     * The first status line is styled gold as a heading and the rest gray. An empty list prints
     * only the usage hint.
     */
    private static int showReplay(CommandSourceStack source) {
        List<String> lines = BeReplay.statusLines();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            ChatFormatting style = i == 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY;
            source.sendSuccess(() -> Component.literal(line).withStyle(style), false);
        }
        source.sendSuccess(() -> Component.literal("/ctcclient replay on | off | reset")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /**
     * Shared by showMasters and showStatus, this sends up to four lines. The red disabled banner
     * appears only when the client is disabled. The exact-optimizations line always appears. The
     * hand-disabled keys line appears when that list is non-empty, and the migration note when it
     * is non-null.
     */
    private static void appendMasters(CommandSourceStack source) {
        boolean disabled = TickControllerClientConfig.clientDisabledSetting();
        boolean exact = TickControllerClientConfig.exactOptimizationsSetting();
        if (disabled) {
            source.sendSuccess(() -> Component.literal("CTC cote client: ")
                    .append(Component.literal("DESACTIVE (depannage) - tout passe au code d'origine")
                            .withStyle(ChatFormatting.RED))
                    .append(Component.literal("   (/ctcclient reactiver)")
                            .withStyle(ChatFormatting.DARK_GRAY)), false);
        }
        // The active count is total minus the keys switched off by hand. With 20 keys present and
        // 2 off by hand, the line reads "ACTIVES (18/20 cles, tous profils)".
        int total = TickControllerClientConfig.exactKeysPresent();
        java.util.List<String> offByHand = TickControllerClientConfig.exactKeysOffByHand();
        // The disabled state takes precedence over the exact switch in the text. Green is used
        // only when the client is enabled and the exact switch is on; every other case is red.
        source.sendSuccess(() -> Component.literal("Optimisations exactes: ")
                .append(Component.literal(disabled ? "coupees (CTC desactive)"
                        : exact ? "ACTIVES (" + (total - offByHand.size()) + "/" + total + " cles, tous profils)"
                        : "DESACTIVEES")
                        .withStyle(!disabled && exact ? ChatFormatting.GREEN : ChatFormatting.RED))
                .append(Component.literal("   (/ctcclient exact on|off)")
                        .withStyle(ChatFormatting.DARK_GRAY)), false);
        // Hand-disabled keys are listed even while the exact switch is off or the client is
        // disabled, since per the message they stay off regardless.
        if (!offByHand.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "Cles exactes coupees a la main (restent coupees): "
                            + String.join(", ", offByHand)).withStyle(ChatFormatting.YELLOW), false);
        }
        // The note is read at call time, so the line simply disappears once the field holds null.
        String note = TickControllerClientConfig.migration1718Note;
        if (note != null) {
            source.sendSuccess(() -> Component.literal("Migration 1.7.18: " + note)
                    .withStyle(ChatFormatting.DARK_GRAY), false);
        }
    }

    /**
     * Gold header followed by the shared masters block, and nothing else.
     */
    private static int showMasters(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("=== CTC client ===")
                .withStyle(ChatFormatting.GOLD), false);
        appendMasters(source);
        return 1;
    }

    /**
     * The reduction flag is read once at the start, so the state line and the threshold line both
     * use the same value.
     */
    private static int showStatus(CommandSourceStack source) {
        boolean on = TickControllerClientConfig.FileValues.distanceTickReduction;

        source.sendSuccess(() -> Component.literal("=== Reduction de tick client (Create) ===")
                .withStyle(ChatFormatting.GOLD), false);
        appendMasters(source);
        // detect() maps the current settings back to a named profile, or to CUSTOM, which is
        // printed as "personnalise".
        QualityPresets quality = QualityPresets.detect();
        source.sendSuccess(() -> Component.literal("Profil: ")
                .append(Component.literal(quality == QualityPresets.CUSTOM ? "personnalise"
                        : quality.name().toLowerCase(java.util.Locale.ROOT)).withStyle(ChatFormatting.AQUA))
                .append(Component.literal("   (/ctcclient quality vanilla|ultra|normal|light|potato)")
                        .withStyle(ChatFormatting.DARK_GRAY)), false);
        // State
        source.sendSuccess(() -> Component.literal("Etat: ")
                .append(Component.literal(on ? "ACTIVE" : "DESACTIVE")
                        .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED)), false);
        // Thresholds
        if (on) {
            // fullRateDistance is passed twice because it is both the end of the full-speed band
            // and the start of the middle band. With full 32, reduced 64, mid 2 and far 4 the line
            // reads "< 32 blocs: pleine vitesse | 32-64 blocs: 1 tick sur 2 | au-dela: 1 tick sur
            // 4". The line is sent only while reduction is on.
            source.sendSuccess(() -> Component.literal(String.format(
                    "< %d blocs: pleine vitesse | %d-%d blocs: 1 tick sur %d | au-dela: 1 tick sur %d",
                    TickControllerClientConfig.FileValues.fullRateDistance,
                    TickControllerClientConfig.FileValues.fullRateDistance,
                    TickControllerClientConfig.FileValues.reducedRateDistance,
                    TickControllerClientConfig.FileValues.midDivisor,
                    TickControllerClientConfig.FileValues.farDivisor))
                    .withStyle(ChatFormatting.GRAY), false);
        }
        // BE render distance
        int rd = TickControllerClientConfig.FileValues.beRenderDistance;
        // Any value of 64 or more is shown as vanilla in gray; a smaller value such as 32 shows as
        // "32 blocs" in green.
        source.sendSuccess(() -> Component.literal("Rendu des BE Create: ")
                .append(Component.literal(rd >= 64 ? "vanilla (64 blocs)" : rd + " blocs")
                        .withStyle(rd >= 64 ? ChatFormatting.GRAY : ChatFormatting.GREEN)), false);
        // Hints
        source.sendSuccess(() -> Component.literal(
                "Presets: /ctcclient light | default | aggressive | extreme | off")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        source.sendSuccess(() -> Component.literal(
                "Reglage fin: /ctcclient set <pleineVitesse> <vitesseReduite> <diviseurLoin> [diviseurMoyen]")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        source.sendSuccess(() -> Component.literal(
                "Distance de rendu: /ctcclient render <8-64> (64 = vanilla)")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /** BE cull check and Xaero radar fast path status. */
    private static int showBeCull(CommandSourceStack source) {
        // Both describe() strings are sent unstyled and without a usage hint. Unlike the other
        // reset branches, a reset here also lands on this same view.
        String summary = BeCullCheck.describe();
        String radar = XaeroRadarFastPath.describe();
        source.sendSuccess(() -> Component.literal(summary), false);
        source.sendSuccess(() -> Component.literal(radar), false);
        return 1;
    }
}
