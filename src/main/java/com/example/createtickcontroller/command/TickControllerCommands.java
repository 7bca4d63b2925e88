/*
 * Builds the Brigadier command tree for the three administrator roots and the player /lagmap root,
 * and holds the handlers behind it. Each literal node is wired to a static handler that calls the
 * tick manager, emergency controller, profiler, config or dashboard server. Results go back
 * through four output helpers that pick the chat colour and give the command's return value.
 * Setters write straight into the shared static state of those classes, and most handlers then
 * read the values back, so the reply shows the state in force rather than the value typed.
 * register adds all four roots to whatever dispatcher it is given.
 */
package com.example.createtickcontroller.command;

import com.example.createtickcontroller.DynamicTickController;
import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.compat.LazyTickBelts;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.profiler.TickProfiler;
import com.example.createtickcontroller.util.BlockDiag;
import com.example.createtickcontroller.util.ChainRoutingLazy;
import com.example.createtickcontroller.util.FrozenLinkGuard;
import com.example.createtickcontroller.util.NetworkSummaryReuse;
import com.example.createtickcontroller.util.PackagerScanPrint;
import com.example.createtickcontroller.util.ServerPerf160;
import com.example.createtickcontroller.util.ServerPerf162;
import com.example.createtickcontroller.web.AdminWebServer;
import com.example.createtickcontroller.web.WebSessions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Server commands: {@code /tickcontrol} (also {@code /tc} and {@code /ctc}) for administrators, and
 * {@code /lagmap} for players (a read-only link to the dashboard). Each handler returns 1 on success
 * or 0 after sending a failure.
 */
public final class TickControllerCommands {

    /** Validity of an admin link ({@code /tickcontrol panel}). */
    static final long PANEL_TTL_MS = 30 * 60_000L;
    /** Validity of a viewer link ({@code /lagmap}). */
    static final long LAGMAP_TTL_MS = 2 * 60 * 60_000L;

    /**
     * Suggests each known type name whose lower-cased form starts with the lower-cased text typed
     * so far. An empty remainder passes startsWith for every name, so a bare argument lists all
     * types, in the order getAllTypeNames returns them.
     */
    private static final SuggestionProvider<CommandSourceStack> TYPE_NAMES =
            (ctx, b) -> {
                String rest = b.getRemaining().toLowerCase(Locale.ROOT);
                for (String n : TickControllerManager.getAllTypeNames()) {
                    if (n.toLowerCase(Locale.ROOT).startsWith(rest)) b.suggest(n);
                }
                return b.buildFuture();
            };

    /**
     * Uses the same prefix match as TYPE_NAMES but only over blacklisted types. The TreeSet copy
     * sorts the suggestions and iterates over a snapshot instead of the manager's own collection.
     */
    private static final SuggestionProvider<CommandSourceStack> BLACKLISTED =
            (ctx, b) -> {
                String rest = b.getRemaining().toLowerCase(Locale.ROOT);
                for (String n : new TreeSet<>(TickControllerManager.getBlacklistedTypes())) {
                    if (n.toLowerCase(Locale.ROOT).startsWith(rest)) b.suggest(n);
                }
                return b.buildFuture();
            };

    /**
     * Static members only; no instances are made.
     */
    private TickControllerCommands() {}

    /**
     * /lagmap needs the allowLagmap switch as well as the LAGMAP permission. It passes 0 as the
     * level argument, where the admin roots pass 2. Either check failing hides the whole command
     * from the source.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Three roots with the same tree: a redirect would not carry requires and executes.
        for (String name : new String[] {"tickcontrol", "tc", "ctc"}) {
            // Each root gets its own tree from a separate admin call, so the three never share
            // builder objects.
            dispatcher.register(admin(name));
        }
        // This top-level /lagmap and the lagmap subcommand of the admin tree both end in the same
        // viewer link.
        dispatcher.register(Commands.literal("lagmap")
                .requires(src -> TickControllerConfig.allowLagmap
                        && TickControllerPermissions.check(src, TickControllerPermissions.LAGMAP, 0))
                .executes(ctx -> link(ctx.getSource(), WebSessions.Access.VIEWER)));
    }

    /**
     * The requires test sits only on the root, and Brigadier never descends into a node whose
     * requirement fails, so it guards every subcommand below. Running the bare root prints the
     * same report as status.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> admin(String name) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal(name)
                .requires(src -> TickControllerPermissions.check(src, TickControllerPermissions.ADMIN, 2))
                .executes(ctx -> status(ctx.getSource()));
        root.then(Commands.literal("status").executes(ctx -> status(ctx.getSource())));

        // The argument type limits the divisor to 1..200, so the manager never receives 0 or a
        // negative from here. The reply reads the manual and effective values back separately,
        // because the effective one is not necessarily the number just set.
        root.then(Commands.literal("global")
                .then(Commands.argument("divisor", IntegerArgumentType.integer(1, 200)).executes(ctx -> {
                    TickControllerManager.setGlobalTickDivisor(IntegerArgumentType.getInteger(ctx, "divisor"));
                    return ok(ctx.getSource(), "Diviseur global manuel : " + TickControllerManager.getGlobalTickDivisor()
                            + " (effectif " + TickControllerManager.getEffectiveGlobalTickDivisor() + ")");
                })));
        // Uses the same 1..200 range as global. The reply reads the stored value back instead of
        // echoing the argument.
        root.then(Commands.literal("sync")
                .then(Commands.argument("divisor", IntegerArgumentType.integer(1, 200)).executes(ctx -> {
                    TickControllerManager.setGlobalSyncDivisor(IntegerArgumentType.getInteger(ctx, "divisor"));
                    return ok(ctx.getSource(), "Diviseur de sync : " + TickControllerManager.getGlobalSyncDivisor());
                })));

        // Three forms share the name argument: alone it shows the type, followed by reset it drops
        // the per-type divisor, and followed by a number it sets one. StringArgumentType.word
        // reads a single unquoted token.
        root.then(Commands.literal("type")
                .then(Commands.argument("name", StringArgumentType.word()).suggests(TYPE_NAMES)
                        .executes(ctx -> showType(ctx.getSource(), StringArgumentType.getString(ctx, "name")))
                        .then(Commands.literal("reset").executes(ctx -> {
                            String type = StringArgumentType.getString(ctx, "name");
                            TickControllerManager.resetType(type);
                            return ok(ctx.getSource(), type + " : diviseur retir\u00e9 (suit le diviseur global)");
                        }))
                        .then(Commands.argument("divisor", IntegerArgumentType.integer(1, 200)).executes(ctx -> {
                            String type = StringArgumentType.getString(ctx, "name");
                            int d = IntegerArgumentType.getInteger(ctx, "divisor");
                            TickControllerManager.setTypeTickDivisor(type, d);
                            // The argument's minimum is 1, so d <= 1 only catches 1, which is
                            // reported with the same wording as reset. For example, name X with 3
                            // prints "X : 1/3".
                            return ok(ctx.getSource(), d <= 1 ? type + " : diviseur retir\u00e9" : type + " : 1/" + d);
                        }))));
        root.then(Commands.literal("types").executes(ctx -> {
            // The TreeMap copy prints types in alphabetical order and iterates over a snapshot.
            Map<String, Integer> all = new TreeMap<>(TickControllerManager.getAllTypeTickDivisors());
            // An empty map still counts as success, because info returns 1.
            if (all.isEmpty()) return info(ctx.getSource(), "Aucun diviseur par type.");
            title(ctx.getSource(), "Diviseurs par type (" + all.size() + ")");
            // Each info call returns 1, but forEach discards it, so the explicit return below
            // gives the result.
            all.forEach((t, d) -> info(ctx.getSource(), t + " : " + d));
            return 1;
        }));
        root.then(Commands.literal("reset").executes(ctx -> {
            TickControllerManager.resetAll();
            // The reply says everything is back to 1 with the default blacklist; it does not read
            // any value back.
            return ok(ctx.getSource(), "Tout remis \u00e0 1, liste noire par d\u00e9faut.");
        }));

        // The bare blacklist node and list print the same sorted listing.
        root.then(Commands.literal("blacklist")
                .executes(ctx -> showBlacklist(ctx.getSource()))
                .then(Commands.literal("list").executes(ctx -> showBlacklist(ctx.getSource())))
                .then(Commands.literal("add")
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(TYPE_NAMES).executes(ctx -> {
                            String type = StringArgumentType.getString(ctx, "name");
                            TickControllerManager.addToBlacklist(type);
                            return ok(ctx.getSource(), type + " ajout\u00e9 \u00e0 la liste noire (config enregistr\u00e9e)");
                        })))
                .then(Commands.literal("remove")
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(BLACKLISTED).executes(ctx -> {
                            String type = StringArgumentType.getString(ctx, "name");
                            // The membership test comes first, so a name not on the list returns 0
                            // with a failure message instead of a success reply.
                            if (!TickControllerManager.isBlacklisted(type)) {
                                return fail(ctx.getSource(), type + " n'est pas dans la liste noire");
                            }
                            TickControllerManager.removeFromBlacklist(type);
                            return ok(ctx.getSource(), type + " retir\u00e9 de la liste noire (config enregistr\u00e9e)");
                        })))
                .then(Commands.literal("clear").executes(ctx -> {
                    TickControllerManager.clearBlacklist();
                    return ok(ctx.getSource(), "Liste noire remise aux valeurs par d\u00e9faut (config enregistr\u00e9e)");
                }))
                .then(Commands.literal("defaults").executes(ctx -> {
                    title(ctx.getSource(), "Liste noire par d\u00e9faut");
                    // Only prints the default set, sorted through a TreeSet; nothing is changed.
                    for (String t : new TreeSet<>(TickControllerManager.getDefaultBlacklistedTypes())) {
                        info(ctx.getSource(), t);
                    }
                    return 1;
                }))
                .then(Commands.literal("reload").executes(ctx -> {
                    // Only RuntimeException is caught, and it becomes a 0 result. If the exception
                    // has no message, string concatenation prints "null" after the colon.
                    try {
                        TickControllerConfig.loadBlacklistFromConfig();
                    } catch (RuntimeException e) {
                        return fail(ctx.getSource(), "Relecture impossible : " + e.getMessage());
                    }
                    // The count is read from the manager after the reload, so it shows what the
                    // reload actually left in the list.
                    return ok(ctx.getSource(), "Liste noire relue depuis la config : "
                            + TickControllerManager.getBlacklistedTypes().size() + " type(s)");
                })));

        root.then(Commands.literal("stats").executes(ctx -> stats(ctx.getSource())));
        // By default only the sender's level is counted. "all" passes null in place of the level,
        // and the title then marks the output as covering every dimension.
        root.then(Commands.literal("count")
                .executes(ctx -> count(ctx.getSource(), false))
                .then(Commands.literal("all").executes(ctx -> count(ctx.getSource(), true))));
        // The limit defaults to 10 and is bounded to 1..100 by the argument type.
        root.then(Commands.literal("find")
                .then(Commands.argument("type", StringArgumentType.word()).suggests(TYPE_NAMES)
                        .executes(ctx -> find(ctx.getSource(), StringArgumentType.getString(ctx, "type"), 10))
                        .then(Commands.argument("limit", IntegerArgumentType.integer(1, 100))
                                .executes(ctx -> find(ctx.getSource(), StringArgumentType.getString(ctx, "type"),
                                        IntegerArgumentType.getInteger(ctx, "limit"))))));
        // The count defaults to 10 and is bounded to 1..50.
        root.then(Commands.literal("top")
                .executes(ctx -> top(ctx.getSource(), 10))
                .then(Commands.argument("n", IntegerArgumentType.integer(1, 50))
                        .executes(ctx -> top(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "n")))));
        // forcedMode is three-valued: TRUE forces on, FALSE forces off and null returns to
        // automatic. Each branch sets it and then prints the resulting state.
        root.then(Commands.literal("profiler")
                .executes(ctx -> profiler(ctx.getSource()))
                .then(Commands.literal("on").executes(ctx -> {
                    TickProfiler.forcedMode = Boolean.TRUE;
                    return profiler(ctx.getSource());
                }))
                .then(Commands.literal("off").executes(ctx -> {
                    TickProfiler.forcedMode = Boolean.FALSE;
                    return profiler(ctx.getSource());
                }))
                .then(Commands.literal("auto").executes(ctx -> {
                    TickProfiler.forcedMode = null;
                    return profiler(ctx.getSource());
                })));

        // pause and resume only toggle the manual override, while reset calls resetEmergency.
        // Every branch ends by printing the emergency state, so the reply reflects what the
        // controller reports afterwards.
        root.then(Commands.literal("emergency")
                .executes(ctx -> emergency(ctx.getSource()))
                .then(Commands.literal("pause").executes(ctx -> {
                    DynamicTickController.setManualOverride(true);
                    return emergency(ctx.getSource());
                }))
                .then(Commands.literal("resume").executes(ctx -> {
                    DynamicTickController.setManualOverride(false);
                    return emergency(ctx.getSource());
                }))
                .then(Commands.literal("reset").executes(ctx -> {
                    DynamicTickController.resetEmergency();
                    return emergency(ctx.getSource());
                })));

        root.then(Commands.literal("diag").executes(ctx -> diag(ctx.getSource())));
        // This is a second literal for the same handler as diag.
        root.then(Commands.literal("diagnostics").executes(ctx -> diag(ctx.getSource())));

        root.then(Commands.literal("web")
                .executes(ctx -> webStatus(ctx.getSource()))
                .then(Commands.literal("start").executes(ctx -> {
                    // start returns false when the server could not come up; the failure message
                    // points to the log.
                    if (!AdminWebServer.start(ctx.getSource().getServer())) {
                        return fail(ctx.getSource(), "Le tableau de bord n'a pas pu d\u00e9marrer (voir le log)");
                    }
                    // On success the reply is the same report as web status, so it shows the URL
                    // the server actually bound.
                    return webStatus(ctx.getSource());
                }))
                .then(Commands.literal("stop").executes(ctx -> {
                    // The reply says links issued earlier stop working once the dashboard is
                    // stopped.
                    AdminWebServer.stop();
                    return ok(ctx.getSource(), "Tableau de bord arr\u00eat\u00e9 (les liens \u00e9mis ne valent plus)");
                }))
                .then(Commands.literal("status").executes(ctx -> webStatus(ctx.getSource()))));
        // panel issues an admin key with the 30-minute validity. The admin lagmap below issues a
        // viewer key with the two-hour validity.
        root.then(Commands.literal("panel").executes(ctx -> link(ctx.getSource(), WebSessions.Access.ADMIN)));
        root.then(Commands.literal("lagmap").executes(ctx -> link(ctx.getSource(), WebSessions.Access.VIEWER)));
        return root;
    }

    // ---- handlers ------------------------------------------------------------------------------

    private static int status(CommandSourceStack src) {
        title(src, "Create Tick Controller");
        // Locale.ROOT keeps the decimal separator a dot whatever the server locale, for example
        // "MSPT 48.3 ms | TPS 20.00".
        info(src, String.format(Locale.ROOT, "MSPT %.1f ms | TPS %.2f",
                DynamicTickController.getLastMspt(), DynamicTickController.getLastTps()));
        // The effective divisor comes first, then the manual value and the emergency overlay that
        // feed it.
        info(src, "diviseur global " + TickControllerManager.getEffectiveGlobalTickDivisor()
                + " (manuel " + TickControllerManager.getGlobalTickDivisor()
                + ", urgence " + TickControllerManager.getEmergencyOverlay() + ") | sync "
                + TickControllerManager.getGlobalSyncDivisor());
        info(src, "urgence : " + (DynamicTickController.isEmergencyActive() ? "ACTIVE" : "inactive")
                + (DynamicTickController.isManualOverride() ? " (en pause)" : "")
                + (TickControllerConfig.emergencyEnabled ? "" : " (d\u00e9sactiv\u00e9e dans la config)"));
        info(src, TickControllerManager.getAllTypeTickDivisors().size() + " diviseur(s) par type | "
                + TickControllerManager.getBlacklistedTypes().size() + " type(s) en liste noire");
        // A null blocker means the fast path is active; any other value is a reason string shown
        // in parentheses.
        String blocker = TickControllerManager.gateFastPathBlocker();
        info(src, "voie rapide : " + (blocker == null ? "active" : "inactive (" + blocker + ")"));
        info(src, "profiler : " + (TickProfiler.isActive() ? "actif" : "inactif"));
        info(src, "tableau de bord : " + (AdminWebServer.isRunning() ? AdminWebServer.getUrl() : "arr\u00eat\u00e9"));
        return 1;
    }

    private static int showType(CommandSourceStack src, String type) {
        // A null divisor means the type has no divisor of its own. The line then shows the
        // effective global divisor instead.
        Integer d = TickControllerManager.getTypeTickDivisor(type);
        info(src, type + " : " + (d != null ? "1/" + d : "diviseur global ("
                + TickControllerManager.getEffectiveGlobalTickDivisor() + ")")
                + (TickControllerManager.isBlacklisted(type) ? " | en liste noire" : ""));
        // The second line appears only when the type has gathered statistics; otherwise the reply
        // is the single status line.
        TickControllerManager.EntityStats s = TickControllerManager.getTypeStats().get(type);
        if (s != null) {
            info(src, String.format(Locale.ROOT, "ticks : %d, saut\u00e9s : %d (%.1f %%)",
                    s.totalTicks, s.skippedTicks, s.getSkipPercentage()));
        }
        return 1;
    }

    private static int showBlacklist(CommandSourceStack src) {
        TreeSet<String> all = new TreeSet<>(TickControllerManager.getBlacklistedTypes());
        title(src, "Liste noire (" + all.size() + ")");
        for (String t : all) info(src, t);
        return 1;
    }

    private static int stats(CommandSourceStack src) {
        title(src, "Statistiques de la gate");
        // With local counters enabled, the gate totals are shown instead of per-type figures. A
        // zero call count gives 0.0 instead of dividing by zero; for example, 200 calls with 50
        // skipped prints 25.0 %.
        if (TickControllerConfig.beTickGateLocalCounters) {
            long calls = TickControllerManager.GATE_CALLS.sum();
            long skipped = TickControllerManager.GATE_SKIPPED.sum();
            info(src, String.format(Locale.ROOT, "appels : %d, saut\u00e9s : %d (%.1f %%)",
                    calls, skipped, calls == 0 ? 0.0 : skipped * 100.0 / calls));
        } else {
            List<Map.Entry<String, TickControllerManager.EntityStats>> l =
                    new ArrayList<>(TickControllerManager.getTypeStats().entrySet());
            // Entries are sorted by skipped ticks, highest first, and the loop below stops after
            // 15 entries.
            l.sort((a, b) -> Long.compare(b.getValue().skippedTicks, a.getValue().skippedTicks));
            if (l.isEmpty()) info(src, "aucune statistique par type");
            for (int i = 0; i < l.size() && i < 15; i++) {
                TickControllerManager.EntityStats s = l.get(i).getValue();
                info(src, String.format(Locale.ROOT, "%s : %d/%d saut\u00e9s (%.1f %%)",
                        l.get(i).getKey(), s.skippedTicks, s.totalTicks, s.getSkipPercentage()));
            }
        }
        // The two counters are printed as "first/second server ticks", in that index order.
        long[] fp = TickControllerManager.gateFastPathTicks();
        info(src, "voie rapide : " + fp[0] + "/" + fp[1] + " ticks serveur");
        return 1;
    }

    private static int count(CommandSourceStack src, boolean all) {
        Map<String, Integer> counts = TickControllerManager.countEntitiesByType(all ? null : src.getLevel());
        // An empty map is reported as information with result 1, not as a failure.
        if (counts.isEmpty()) return info(src, "Aucun block entity suivi.");
        title(src, "Block entities suivis" + (all ? " (toutes dimensions)" : ""));
        counts.forEach((t, n) -> info(src, t + " : " + n));
        return 1;
    }

    private static int find(CommandSourceStack src, String type, int limit) {
        // The lookup covers only the sender's level and passes the limit down. The title shows how
        // many positions actually came back.
        List<BlockPos> found = TickControllerManager.getEntityPositions(type, src.getLevel(), limit);
        if (found.isEmpty()) return info(src, "Aucun " + type + " dans cette dimension.");
        title(src, type + " (" + found.size() + ")");
        for (BlockPos p : found) info(src, p.getX() + " " + p.getY() + " " + p.getZ());
        return 1;
    }

    private static int top(CommandSourceStack src, int n) {
        // touch is called before reading the snapshot. When the snapshot is still empty, the reply
        // asks the player to retry in about 5 seconds instead of printing an empty table.
        TickProfiler.touch();
        List<TickProfiler.TypeSnap> snap = new ArrayList<>(TickProfiler.typeSnapshot);
        if (snap.isEmpty()) return info(src, "Profiler lanc\u00e9 : mesures dans ~5 s, relancer la commande.");
        // Types are sorted by total nanoseconds, most expensive first.
        snap.sort((a, b) -> Long.compare(b.nanos(), a.nanos()));
        // The window is floored at 1 so the division can never be by zero. For example, 4,000,000
        // ns over a 200-tick window prints 20.0 µs.
        long window = Math.max(1L, TickProfiler.getWindowLengthTicks());
        title(src, "Types les plus co\u00fbteux (\u00b5s par tick serveur)");
        for (int i = 0; i < snap.size() && i < n; i++) {
            TickProfiler.TypeSnap s = snap.get(i);
            info(src, String.format(Locale.ROOT, "%8.1f \u00b5s  %s", s.nanos() / 1000.0 / window, s.type()));
        }
        return 1;
    }

    private static int profiler(CommandSourceStack src) {
        // forcedMode is read once into a local so that one value decides the whole mode text.
        Boolean forced = TickProfiler.forcedMode;
        info(src, "profiler : " + (TickProfiler.isActive() ? "actif" : "inactif") + " | mode "
                + (forced == null ? "auto" : forced ? "forc\u00e9 (on)" : "forc\u00e9 (off)")
                + " | 1 tick mesur\u00e9 sur ~" + TickProfiler.sampleEvery()
                + " | fen\u00eatre : " + TickProfiler.getWindowLengthTicks() + " ticks mesur\u00e9s");
        return 1;
    }

    private static int emergency(CommandSourceStack src) {
        info(src, "urgence : " + (DynamicTickController.isEmergencyActive() ? "ACTIVE" : "inactive")
                + (DynamicTickController.isManualOverride() ? " (en pause)" : "")
                + " | surcouche " + TickControllerManager.getEmergencyOverlay()
                + (TickControllerConfig.emergencyEnabled ? "" : " | d\u00e9sactiv\u00e9e dans la config"));
        // These are the raw config thresholds. The overlay rises by the increment above the first
        // MSPT value, falls by the decrement below the recovery value, is capped at the max, and
        // is re-evaluated at the given tick interval.
        info(src, String.format(Locale.ROOT, "seuils : au-dessus de %.1f ms +%d, sous %.1f ms -%d, max %d, tous les %d ticks",
                TickControllerConfig.emergencyMsptThreshold, TickControllerConfig.emergencyIncrement,
                TickControllerConfig.emergencyRecoveryMspt, TickControllerConfig.emergencyDecrement,
                TickControllerConfig.emergencyMaxDivisor, TickControllerConfig.emergencyUpdateInterval));
        return 1;
    }

    private static int diag(CommandSourceStack src) {
        title(src, "Diagnostics");
        for (String line : ServerPerf160.lines()) info(src, line);
        for (String line : ServerPerf162.lines()) info(src, line);
        info(src, FrozenLinkGuard.reportLine());
        info(src, "scan des packagers : " + PackagerScanPrint.stateLabel());
        info(src, "r\u00e9utilisation des r\u00e9sum\u00e9s r\u00e9seau : " + NetworkSummaryReuse.stateLabel());
        // A null label means lazy chain routing is active, so "actif" is printed in its place.
        String chainRouting = ChainRoutingLazy.stateLabel();
        info(src, "routage paresseux des cha\u00eenes : " + (chainRouting != null ? chainRouting : "actif"));
        info(src, LazyTickBelts.reportLine());
        for (String line : BlockDiag.frogportLines) info(src, line);
        for (String line : BlockDiag.beltLines) info(src, line);
        return 1;
    }

    private static int webStatus(CommandSourceStack src) {
        // A stopped dashboard is reported as information with result 1 and a hint to start it, not
        // as a failure.
        if (!AdminWebServer.isRunning()) {
            return info(src, "tableau de bord : arr\u00eat\u00e9 (/tickcontrol web start)");
        }
        info(src, "tableau de bord : " + AdminWebServer.getUrl()
                + " | adresse publique : " + AdminWebServer.getPublicBaseUrl(src.getServer()));
        return 1;
    }

    /** A dashboard link carrying a fresh key: admin for {@code panel}, viewer for {@code /lagmap}. */
    private static int link(CommandSourceStack src, WebSessions.Access access) {
        // With the dashboard stopped, no key is issued and the command returns 0. Only the admin
        // variant adds the start hint.
        if (!AdminWebServer.isRunning()) {
            return fail(src, "Le tableau de bord est arr\u00eat\u00e9"
                    + (access == WebSessions.Access.ADMIN ? " (/tickcontrol web start)" : "."));
        }
        // For example, the admin TTL of 1,800,000 ms divided by 60,000 prints "30 min", and the
        // viewer TTL prints "120 min".
        long ttl = access == WebSessions.Access.ADMIN ? PANEL_TTL_MS : LAGMAP_TTL_MS;
        String key = WebSessions.issue(access, ttl);
        // Opening the page right away then finds measures ready.
        TickProfiler.touch();
        // The key travels as the key query parameter on the public base URL.
        String url = AdminWebServer.getPublicBaseUrl(src.getServer()) + "/?key=" + key;
        // Passing false to sendSuccess keeps the link in the sender's chat only; it is not
        // broadcast to other operators.
        src.sendSuccess(() -> Component.literal((access == WebSessions.Access.ADMIN ? "Panneau admin" : "Carte des lags")
                + " (valable " + ttl / 60_000L + " min) : ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(url).withStyle(ChatFormatting.AQUA)), false);
        return 1;
    }

    // ---- output --------------------------------------------------------------------------------

    private static void title(CommandSourceStack src, String text) {
        // Headings are gold and wrapped in "===" markers.
        send(src, () -> Component.literal("=== " + text + " ===").withStyle(ChatFormatting.GOLD));
    }

    /**
     * Returns 1 so a handler can end with return info(...) and still succeed.
     */
    private static int info(CommandSourceStack src, String text) {
        send(src, () -> Component.literal(text).withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Gives the same success result as info but in green, for replies that confirm a change.
     */
    private static int ok(CommandSourceStack src, String text) {
        send(src, () -> Component.literal(text).withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * sendFailure shows the message as an error, and the 0 result tells Brigadier the command
     * failed.
     */
    private static int fail(CommandSourceStack src, String text) {
        src.sendFailure(Component.literal(text));
        return 0;
    }

    private static void send(CommandSourceStack src, Supplier<Component> text) {
        // The supplier lets Minecraft build the component lazily. False keeps the feedback from
        // being broadcast to other operators.
        src.sendSuccess(text, false);
    }
}
