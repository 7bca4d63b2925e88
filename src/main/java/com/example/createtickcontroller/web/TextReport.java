/*
 * Builds a plain-text profiler report from the latest snapshots that other profiler and
 * compatibility classes keep in static fields, appending one section after another to a single
 * StringBuilder. build drives the whole report and calls logisticsSection and threadSection for
 * two of its parts and cluster to group chunk measurements into bases; f and l are the shared
 * formatting and line-append helpers. Lists that need ordering are copied before sorting, so the
 * snapshots themselves are not reordered. Timings arrive as nanoseconds summed over a measurement
 * window and are divided by the window length in ticks, or by its duration in seconds, to give
 * per-tick or per-second figures.
 */
package com.example.createtickcontroller.web;

import com.example.createtickcontroller.DynamicTickController;
import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.compat.LazyTickBelts;
import com.example.createtickcontroller.compat.SableCompat;
import com.example.createtickcontroller.compat.ShipStatsCompat;
import com.example.createtickcontroller.compat.TessellateRegionsCompat;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.profiler.LogisticsProbe;
import com.example.createtickcontroller.profiler.TickProfiler;
import com.example.createtickcontroller.profiler.WorldSnapshot;
import com.example.createtickcontroller.util.BlockDiag;
import com.example.createtickcontroller.util.FrozenLinkGuard;
import com.example.createtickcontroller.util.NetworkSummaryReuse;
import com.example.createtickcontroller.util.PackagerScanEpoch;
import com.example.createtickcontroller.util.PackagerScanPrint;
import com.example.createtickcontroller.util.ServerPerf160;
import com.example.createtickcontroller.util.ServerPerf162;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Rapport TEXTE du profileur : toutes les mesures en lignes simples, sans mise en forme.
 */
final class TextReport {

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private TextReport() {
    }

    /**
     * Returns the whole report as one string, with sections in a fixed order; several sections
     * print a placeholder line instead of numbers when their snapshot is missing or empty, so the
     * report can be built at any time.
     */
    static String build() {
        // The initial capacity only spares early regrowth; the builder still grows past it for
        // large reports.
        StringBuilder b = new StringBuilder(8192);
        l(b, "=== Create Tick Controller : rapport texte ===");
        // ZonedDateTime.now() uses the JVM default time zone, which the z pattern letter prints
        // after the time.
        l(b, "date : " + ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z")));
        l(b, "");

        l(b, "## Serveur");
        l(b, f("MSPT %.1f ms | TPS %.2f", DynamicTickController.getLastMspt(), DynamicTickController.getLastTps()));
        l(b, "diviseur global " + TickControllerManager.getEffectiveGlobalTickDivisor()
                + " (manuel " + TickControllerManager.getGlobalTickDivisor()
                + ", urgence " + TickControllerManager.getEmergencyOverlay() + ") | sync "
                + TickControllerManager.getGlobalSyncDivisor() + " | urgence "
                + (DynamicTickController.isEmergencyActive() ? "ACTIVE" : "inactive")
                + (DynamicTickController.isManualOverride() ? " (en pause)" : ""));
        // Only a notice: the later sections still print whatever their snapshots currently hold.
        if (!TickProfiler.isActive()) {
            l(b, "profiler : il vient de s'activer, les mesures arrivent dans ~5 s (recharger la page)");
        }
        l(b, "");

        // Tessellate : l'etat, puis les regions rangees de la plus lourde a la plus legere.
        l(b, "## Tessellate (r\u00e9gions multithread)");
        // Reading the field once into a local keeps the null check and every later read on the
        // same snapshot object, even if the field is reassigned while the report is built.
        TessellateRegionsCompat.Snapshot s = TessellateRegionsCompat.snapshot;
        // Availability is tested before null so an absent mod and a first snapshot not yet taken
        // give different messages.
        if (!TessellateRegionsCompat.available()) {
            l(b, "absent (tout le serveur tourne sur un seul thread)");
        } else if (s == null) {
            l(b, "pr\u00e9sent, premier instantan\u00e9 dans ~1 s (recharger la page)");
        } else {
            l(b, "mode : " + (s.parallel() ? "PARALL\u00c8LE" : "S\u00c9RIE (repli)")
                    + " | threads de r\u00e9gion : " + s.workers() + " | ex\u00e9cution " + s.mode()
                    + " | tick " + s.tick());
            // The fallback reason is only meaningful, and only printed, in serial mode.
            if (!s.parallel()) l(b, "cause du repli : " + s.degradeReason());
            // The thread range is derived from the worker count: with 4 workers it reads T0..T3.
            l(b, "principe : les r\u00e9gions tournent en parall\u00e8le sur T0..T" + (s.workers() - 1)
                    + " ; pendant ce temps le thread principal attend, puis fait seul la phase s\u00e9rie "
                    + "(tout ce qui n'est dans aucune r\u00e9gion).");

            threadSection(b, s);
            for (TessellateRegionsCompat.DimSnap d : s.dims()) {
                // Copied so that sorting does not reorder the region list held by the snapshot.
                List<TessellateRegionsCompat.RegionSnap> rs = new ArrayList<>(d.regions());
                rs.sort(Comparator.comparingDouble(TessellateRegionsCompat.RegionSnap::ms).reversed());
                // The total covers every region of the dimension, including those beyond the 25
                // printed below.
                double tot = rs.stream().mapToDouble(TessellateRegionsCompat.RegionSnap::ms).sum();
                // A negative orphan entity count suppresses the whole out-of-region suffix.
                l(b, f("- %s : %d r\u00e9gions, %.1f ms de travail r\u00e9parti", d.dim(), rs.size(), tot)
                        + (d.orphanEntities() >= 0
                                ? " | hors r\u00e9gion : " + d.orphanEntities() + " entit\u00e9s, " + d.orphanBlockEntities()
                                        + " BE (tick\u00e9s par le principal)" : ""));
                l(b, "  r\u00e9gions (les plus lourdes d'abord) : id | thread | ms (dont BE) | cellules | rythme | zone en blocs | BE/entit\u00e9s");
                // At most the 25 heaviest regions are listed; the remainder is only counted
                // afterwards.
                for (TessellateRegionsCompat.RegionSnap r : rs.subList(0, Math.min(25, rs.size()))) {
                    // Emprise en blocs, calculee depuis les cellules de la region.
                    int[] c = r.cells();
                    int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
                    // The cells array holds flat x,z pairs; the i + 1 bound ignores a trailing
                    // unpaired value, and the cell count printed below is c.length / 2.
                    for (int i = 0; i + 1 < c.length; i += 2) {
                        x0 = Math.min(x0, c[i]);     x1 = Math.max(x1, c[i]);
                        z0 = Math.min(z0, c[i + 1]); z1 = Math.max(z1, c[i + 1]);
                    }
                    // cellBlocks converts cell coordinates to blocks: a span x0..x1 covers blocks
                    // x0*cb to (x1+1)*cb-1. Example: cells (2,3) and (4,3) with cb 16 give x
                    // 32..79 and z 48..63.
                    int cb = d.cellBlocks();
                    // A negative worker index is labelled as the main thread, a divisor above 1
                    // shows the rate as 1/n, and the BE/entity suffix appears only when the block
                    // entity count is non-negative.
                    l(b, f("  R%-4d %-9s %7.2f (%.2f) %4d  %-6s x %d..%d z %d..%d",
                            r.id(), r.worker() < 0 ? "principal" : "T" + r.worker(),
                            r.ms(), r.beMs(), c.length / 2,
                            r.divisor() > 1 ? "1/" + r.divisor() : "normal",
                            x0 * cb, (x1 + 1) * cb - 1, z0 * cb, (z1 + 1) * cb - 1)
                            + (r.blockEntities() >= 0 ? f("  %d BE / %d entit\u00e9s", r.blockEntities(), r.entities()) : ""));
                }
                if (rs.size() > 25) l(b, "  ... " + (rs.size() - 25) + " autres r\u00e9gions");
            }
        }
        l(b, "");

        // Les bases.
        long window = Math.max(1L, TickProfiler.getWindowLengthTicks());
        // The window above is clamped to at least one tick so that every per-tick division here
        // and in later sections has a non-zero divisor.
        List<TickProfiler.ChunkSnap> chunks = TickProfiler.chunkSnapshot;
        l(b, "## Bases les plus lourdes (block entities, ms par tick)");
        // Chunks are grouped by dimension before clustering; HashMap iteration leaves the order of
        // dimensions in the output unspecified.
        Map<String, List<TickProfiler.ChunkSnap>> byDim = new HashMap<>();
        for (TickProfiler.ChunkSnap c : chunks) {
            byDim.computeIfAbsent(c.dim(), k -> new ArrayList<>()).add(c);
        }
        for (Map.Entry<String, List<TickProfiler.ChunkSnap>> e : byDim.entrySet()) {
            List<double[]> bases = cluster(e.getValue(), window); // {ms, blocs, minCx, maxCx, minCz, maxCz}
            // Descending by ms per tick; the total on the next line sums all bases, not only the
            // ten printed.
            bases.sort((a, c) -> Double.compare(c[0], a[0]));
            double tot = bases.stream().mapToDouble(x -> x[0]).sum();
            l(b, f("- %s : %.2f ms/tick au total", e.getKey(), tot));
            for (double[] x : bases.subList(0, Math.min(10, bases.size()))) {
                // Chunk bounds become block bounds as cx*16 to cx*16+15: a base spanning chunks
                // 0..12 prints x 0..207.
                l(b, f("  %6.2f ms  %5d BE  x %d..%d z %d..%d",
                        x[0], (int) x[1], (int) x[2] * 16, (int) x[3] * 16 + 15,
                        (int) x[4] * 16, (int) x[5] * 16 + 15));
            }
        }
        // The placeholder appears only when no chunk was measured at all.
        if (chunks.isEmpty()) l(b, "(pas encore de mesures)");
        l(b, "");

        // Les types.
        l(b, "## Types de block entities les plus co\u00fbteux");
        // Copied before sorting by total nanoseconds, heaviest first.
        List<TickProfiler.TypeSnap> types = new ArrayList<>(TickProfiler.typeSnapshot);
        types.sort((a, c) -> Long.compare(c.nanos(), a.nanos()));
        for (TickProfiler.TypeSnap t : types.subList(0, Math.min(15, types.size()))) {
            // Nanoseconds divided by 1e6 and the window give ms per tick: 50,000,000 ns over 100
            // ticks prints 0.500 ms; ticks divided by the window give average executions per tick.
            l(b, f("  %6.3f ms  %7.1f ex\u00e9cutions/tick  %s", t.nanos() / 1e6 / window,
                    t.ticks() / (double) window, t.type()));
        }
        l(b, "");

        // Les blocs individuels.
        l(b, "## Blocs individuels les plus co\u00fbteux");
        List<TickProfiler.PosSnap> pos = new ArrayList<>(TickProfiler.posSnapshot);
        pos.sort((a, c) -> Long.compare(c.nanos(), a.nanos()));
        for (TickProfiler.PosSnap p : pos.subList(0, Math.min(10, pos.size()))) {
            // Dividing by 1000 and the window gives microseconds per tick for one block position.
            l(b, f("  %7.1f \u00b5s  (%d, %d, %d)  %s  %s", p.nanos() / 1000.0 / window, p.x(), p.y(), p.z(), p.type(), p.dim()));
        }
        l(b, "");

        // La logistique Create.
        logisticsSection(b);

        l(b, "## Optimisations serveur 1.6.0");
        // Lines from ServerPerf160 and ServerPerf162 are printed exactly as returned, one per
        // report line.
        for (String line : ServerPerf160.lines()) l(b, line);
        l(b, "");

        l(b, "## Optimisations serveur 1.6.2");
        for (String line : ServerPerf162.lines()) l(b, line);
        l(b, "");

        // Frogports mesures, les plus couteux d'abord.
        l(b, "## Frogports les plus co\u00fbteux (diagnostic, lecture seule)");
        List<String> frogs = BlockDiag.frogportLines;
        // An empty list prints only the placeholder; the loop then adds nothing.
        if (frogs.isEmpty()) l(b, "(pas encore de mesures, ou aucun frogport mesur\u00e9)");
        for (String line : frogs) l(b, line);
        l(b, "");

        // Tapis : etat du tick paresseux, puis les tapis mesures.
        l(b, "## Tapis les plus co\u00fbteux (diagnostic, lecture seule)");
        // The lazy belt status line is printed even when no belt has been measured.
        l(b, LazyTickBelts.reportLine());
        List<String> belts = BlockDiag.beltLines;
        if (belts.isEmpty()) l(b, "(pas encore de mesures, ou aucun tapis mesur\u00e9)");
        for (String line : belts) l(b, line);
        l(b, "");

        // Entites qui comptent.
        l(b, "## Joueurs (" + WorldSnapshot.players.size() + ")");
        for (WorldSnapshot.PlayerMark p : WorldSnapshot.players) {
            l(b, f("  %-18s %s  x %.0f z %.0f", p.name(), p.dim(), p.x(), p.z()));
        }
        // The header counts held ships, but only loaded ships are listed, capped at 30.
        l(b, "## Vaisseaux Sable (" + WorldSnapshot.ships.size() + " charg\u00e9s, "
                + WorldSnapshot.heldShips.size() + " en attente)");
        for (SableCompat.ShipInfo sh : WorldSnapshot.ships.subList(0, Math.min(30, WorldSnapshot.ships.size()))) {
            l(b, f("  %-24s %s  x %.0f z %.0f", sh.name(), sh.dim(), sh.x(), sh.z()));
        }

        // Sommeil physique des vaisseaux.
        l(b, "## Vaisseaux : sommeil physique");
        // The ship summary closes the report; because l ends every line with a newline, the
        // returned text ends with one too.
        l(b, "  " + ShipStatsCompat.summary());
        return b.toString();
    }

    /**
     * Le cout de la logistique Create mesure sur toutes les gauges : reglages, totaux, resumes
     * de stock par reseau, relectures des packagers et gauges les plus couteuses.
     */
    private static void logisticsSection(StringBuilder b) {
        l(b, "## Logistique Create (factory gauges) : mesure exhaustive, chaque tick");
        // The guard line is printed before the snapshot check, so it appears even without
        // logistics measurements.
        l(b, FrozenLinkGuard.reportLine());
        LogisticsProbe.Snapshot s = LogisticsProbe.snapshot;
        // Returning early when no tick was measured keeps t positive for every later division by
        // t.
        if (s == null || s.ticks() <= 0) {
            l(b, "(pas encore de mesures, recharger dans ~5 s)");
            l(b, "");
            return;
        }
        double t = s.ticks();
        // Converts window counts to per-second rates: 300 calls over a 5.0 s window give 60/s.
        double perSec = 1.0 / s.seconds();
        // Empty slots are added because, per the printed text, they tick like configured gauges.
        int slots = s.panelsSeen() + s.emptySlots();
        // The "without backoff" figure assumes every slot runs the stock monitor each tick, slots
        // * ticks / seconds: 40 slots over 100 ticks in 5 s give 800/s, to set against the
        // measured monitor rate.
        l(b, f("fen\u00eatre %d ticks en %.1f s | %d gauges configur\u00e9es (+ %d emplacements vides, qui tickent aussi) "
                        + "| co\u00fbt mesur\u00e9 %.2f ms/tick | moniteur de stock ex\u00e9cut\u00e9 %.0f fois/s (sans backoff : %.0f)",
                s.ticks(), s.seconds(), s.panelsSeen(), s.emptySlots(), s.panelNanos() / 1e6 / t,
                s.monCalls() * perSec, slots * t * perSec));
        // Request grouping counts as on only when the alignment exceeds 1 and summary stack copy
        // is enabled, matching the stack-copy label; the Sophisticated cache has three states
        // (config off, allowed off by PackagerScanEpoch, active), and the retention suffix appears
        // only with the cache on and a positive max.
        l(b, "r\u00e9glages : regroupement des requ\u00eates "
                + (TickControllerConfig.factoryPanelRequestAlign > 1 && TickControllerConfig.inventorySummaryStackCopy
                ? "tous les " + TickControllerConfig.factoryPanelRequestAlign + " ticks" : "d\u00e9sactiv\u00e9")
                + " | relectures Sophisticated mises en cache "
                + (TickControllerConfig.packagerScanTickCache
                ? (PackagerScanEpoch.sophisticatedCacheAllowed() ? "activ\u00e9" : "inactif (version de Sophisticated Core non valid\u00e9e)")
                : "d\u00e9sactiv\u00e9")
                + (TickControllerConfig.packagerScanTickCache && TickControllerConfig.packagerScanCacheMaxTicks > 0
                ? " (gard\u00e9e jusqu'\u00e0 " + TickControllerConfig.packagerScanCacheMaxTicks + " ticks par inventaire inchang\u00e9)"
                : " (m\u00eame tick seulement)")
                + " | cache par empreinte (coffres, barils, autres inventaires) "
                + PackagerScanPrint.stateLabel() + " | copie des piles du r\u00e9sum\u00e9 "
                + (TickControllerConfig.inventorySummaryStackCopy ? "activ\u00e9e" : "d\u00e9sactiv\u00e9e (regroupement coup\u00e9 aussi)")
                + " | r\u00e9utilisation des r\u00e9sum\u00e9s r\u00e9seau " + NetworkSummaryReuse.stateLabel());
        LogisticsProbe.Totals tt = s.totals();
        // A null totals object simply omits the totals line.
        if (tt != null) {
            l(b, f("totaux sur TOUTES les gauges : %d ont tent\u00e9 une requ\u00eate | envoy\u00e9es %.2f/s, "
                            + "effets ok %.2f/s, \u00e9checs %.2f/s, annul\u00e9es car packager satur\u00e9 %.2f/s | gauges : "
                            + "%d ont envoy\u00e9, %d trouvent leurs objets mais n'envoient rien, %d \u00e9chouent (objets manquants)",
                    tt.requesting(), tt.sent() * perSec, tt.ok() * perSec, tt.fail() * perSec, tt.busy() * perSec,
                    tt.sentGauges(), tt.stuckGauges(), tt.failingGauges()));
        }

        // Reconstructions des resumes de stock, par reseau.
        l(b, "r\u00e9sum\u00e9s de stock des r\u00e9seaux (reconstruits en entier quand le cache expire : 20 ticks, ou 1 tick pour une requ\u00eate) :");
        // With no rebuilds during the window, only the "none" line is printed and the loop below
        // adds nothing.
        if (s.nets().isEmpty()) l(b, "  aucune reconstruction pendant la fen\u00eatre");
        for (LogisticsProbe.NetSnap n : s.nets()) {
            // Average per rebuild is guarded against zero rebuilds: 20 rebuilds totalling
            // 40,000,000 ns average 2.00 ms and, over 100 ticks, cost 0.400 ms/tick; payers print
            // "-" when empty and the off-gauge part only when other is positive.
            l(b, f("  r\u00e9seau %s  %.1f/s (dont %.1f/s pr\u00e9cises)  moy %.2f ms  pic %.2f ms  => %.3f ms/tick "
                            + "| %d inventaires, %d types d'objets",
                    n.net(), n.rebuilds() * perSec, n.accurate() * perSec,
                    n.rebuilds() == 0 ? 0.0 : n.nanos() / 1e6 / n.rebuilds(), n.max() / 1e6, n.nanos() / 1e6 / t,
                    n.links(), n.items())
                    + " | pay\u00e9 par : " + (n.payers().isEmpty() ? "-" : String.join(", ", n.payers()))
                    + (n.other() > 0 ? f(" ; hors gauge (stock ticker\u2026) %.1f/s, %.3f ms/tick", n.other() * perSec, n.otherNanos() / 1e6 / t) : ""));
        }
        // Resumes servis par reutilisation ou fusion, seulement pour les reseaux concernes.
        for (LogisticsProbe.NetSnap n : s.nets()) {
            // Networks with neither reuse nor merges are skipped, so this second pass lists only
            // the networks concerned.
            if (n.reused() <= 0 && n.merged() <= 0) continue;
            l(b, f("    r\u00e9seau %s : %.1f/s servis par r\u00e9utilisation (dont %.1f/s corrig\u00e9s "
                            + "en quantit\u00e9s) moy %.2f ms | %.1f/s fusions r\u00e9elles moy %.2f ms",
                    n.net(), n.reused() * perSec, n.patched() * perSec,
                    n.reused() == 0 ? 0.0 : n.reuseNanos() / 1e6 / n.reused(), n.merged() * perSec,
                    n.merged() == 0 ? 0.0 : n.mergeNanos() / 1e6 / n.merged()));
        }

        LogisticsProbe.PackTotals pt = s.packTotals();
        // A null pack totals object omits the packager read line.
        if (pt != null) {
            l(b, f("lectures d'inventaire des packagers (tous) : %.1f/s relues en entier (%.3f ms/tick) | "
                            + "%.1f/s servies par le cache CTC (Sophisticated) | %.1f/s servies par le cache par empreinte "
                            + "(coffres, barils, autres) | %.1f/s empreintes rat\u00e9es (contenu chang\u00e9, relu en entier) | "
                            + "%.1f/s par le cache de Create (coffres-forts)",
                    pt.rescans() * perSec, pt.rescanNanos() / 1e6 / t, pt.ctcHits() * perSec,
                    pt.printHits() * perSec, pt.printMisses() * perSec, pt.createHits() * perSec));
        }
        l(b, "packagers dont l'inventaire a \u00e9t\u00e9 relu en entier (contenu modifi\u00e9, ou inventaire non suivi : 0 slots / \"?\") :");
        if (s.packs().isEmpty()) l(b, "  aucun");
        // The first ten packagers are taken in the order the snapshot supplies; the average in
        // microseconds divides by the rescan count, guarded when it is zero.
        for (LogisticsProbe.PackSnap k : s.packs().subList(0, Math.min(10, s.packs().size()))) {
            l(b, f("  (%d, %d, %d) %s %d slots : %.1f relectures/s  moy %.0f \u00b5s  pic %.0f \u00b5s  => %.3f ms/tick | cache CTC %.1f/s, empreinte %.1f/s (rat\u00e9es %.1f/s), cache Create %.1f/s",
                    k.x(), k.y(), k.z(), k.inv(), k.slots(), k.rescans() * perSec,
                    k.rescans() == 0 ? 0.0 : k.nanos() / 1e3 / k.rescans(), k.max() / 1e3, k.nanos() / 1e6 / t,
                    k.ctcHits() * perSec, k.printHits() * perSec, k.printMisses() * perSec, k.createHits() * perSec));
        }
        l(b, "packagers satur\u00e9s (10 colis ou plus en attente de sortie) qui ont fait annuler des requ\u00eates :");
        if (s.busy().isEmpty()) l(b, "  aucun");
        // Every saturated packager is listed, without a cap.
        for (LogisticsProbe.PackSnap k : s.busy()) {
            l(b, f("  (%d, %d, %d) %s : %.2f requ\u00eates annul\u00e9es/s", k.x(), k.y(), k.z(), k.inv(), k.busy() * perSec));
        }

        // Les gauges les plus couteuses.
        l(b, "gauges les plus co\u00fbteuses : total \u00b5s/tick | pic d'un appel | position emplacement objet | moniteur | requ\u00eates | dont r\u00e9sum\u00e9 r\u00e9seau | dont relectures packager | m\u00e0j bloc/s | requ\u00eates envoy\u00e9es, effets ok, \u00e9checs, annul\u00e9es car packager satur\u00e9 (par seconde)");
        // Up to fifteen gauges in snapshot order; nanosecond fields divided by 1e3 and t give
        // microseconds per tick, counts times perSec give rates per second.
        for (LogisticsProbe.PanelSnap p : s.panels().subList(0, Math.min(15, s.panels().size()))) {
            l(b, f("  %7.1f \u00b5s  pic %7.0f \u00b5s  (%d, %d, %d) %s %s%s r\u00e9seau %s | mon %.1f \u00b5s (%.1f/s) | req %.1f \u00b5s (%.1f/s) "
                            + "| r\u00e9sum\u00e9 %.1f \u00b5s (%.1f/s, dont %.1f/s pr\u00e9cis) | packager %.1f \u00b5s (%.1f/s) "
                            + "| m\u00e0j %.1f/s | env %.2f ok %.2f \u00e9chec %.2f satur\u00e9 %.2f",
                    p.total() / 1e3 / t, p.maxCall() / 1e3, p.x(), p.y(), p.z(), p.slot(), p.item(),
                    p.restocker() ? " [restocker]" : "", p.net(),
                    p.monNanos() / 1e3 / t, p.monCalls() * perSec,
                    p.reqNanos() / 1e3 / t, p.reqCalls() * perSec,
                    p.rebuildNanos() / 1e3 / t, p.rebuilds() * perSec, p.accurateRebuilds() * perSec,
                    p.rescanNanos() / 1e3 / t, p.rescans() * perSec,
                    p.sendData() * perSec, p.sent() * perSec, p.okEffects() * perSec,
                    p.failEffects() * perSec, p.busy() * perSec));
        }
        // Both the full path and the early return end the section with a blank line.
        l(b, "");
    }

    /**
     * Sous Tessellate : MSPT decompose en phase parallele et travail seul du principal,
     * utilisation de chaque thread de region, ou passe le temps, et BE tickes sur le principal.
     */
    private static void threadSection(StringBuilder b, TessellateRegionsCompat.Snapshot s) {
        TessellateRegionsCompat.ThreadStats t = s.threads();
        // Without thread statistics the whole thread section is omitted.
        if (t == null) return;
        l(b, f("threads (moyenne sur %d ticks) : MSPT %.2f ms | phase parall\u00e8le %.2f ms "
                        + "(\u2248 le plus lent des threads) | principal seul %.2f ms",
                t.windowTicks(), t.mspt(), t.parallelWallMs(), t.mainWorkMs()));
        // The main thread's own work is shown next to the time it spends waiting for the regions.
        l(b, f("  %-10s %7.2f ms  travail seul du principal (= MSPT - phase parall\u00e8le) ; il attend les r\u00e9gions pendant %.2f ms",
                "Principal", t.mainWorkMs(), t.parallelWallMs()));
        double[] busy = t.workerBusyMs();
        for (int i = 0; i < busy.length; i++) {
            // Utilization is busy time over the parallel phase: 3.0 ms busy in a 4.0 ms phase
            // prints 75 %; a phase of 0.001 ms or less prints 0 instead of dividing by it.
            l(b, f("  %-10s %7.2f ms  utilisation %3.0f %% de la phase parall\u00e8le", "T" + i, busy[i],
                    t.parallelWallMs() > 0.001 ? 100.0 * busy[i] / t.parallelWallMs() : 0.0));
        }
        // Main-thread region time of 0.005 ms or less is treated as negligible and not printed.
        if (t.mainRegionMs() > 0.005) {
            l(b, f("  (dont %.2f ms de r\u00e9gions ex\u00e9cut\u00e9es directement sur le principal : repli s\u00e9rie ou r\u00e9gion unique)",
                    t.mainRegionMs()));
        }

        // Repartition du temps par poste, puis leur somme.
        l(b, "où passe le temps (ms/tick) :");
        // The breakdown entries are summed so the total can be set beside MSPT and any gap shows
        // unaccounted time.
        double sum = 0;
        for (TessellateRegionsCompat.TimeItem i : t.breakdown()) {
            sum += i.ms();
            l(b, f("  %7.2f  %-52s %s", i.ms(), i.label(), i.help()));
        }
        l(b, f("  %7.2f  total (\u2248 MSPT %.2f)", sum, t.mspt()));
        // Warns that the main-thread detail is unavailable when the phase counters could not be
        // read.
        if (!t.phasesOk()) {
            l(b, "  (compteurs de phases Tessellate illisibles : d\u00e9tail du principal indisponible)");
        }
        // Frontieres du principal d'au moins 0,005 ms.
        StringBuilder bd = new StringBuilder();
        for (TessellateRegionsCompat.PhaseSnap p : t.boundaries()) {
            // Boundaries under 0.005 ms are dropped, and the detail line is printed only if at
            // least one remains.
            if (p.mainMs() >= 0.005) bd.append(f(" %s=%.2f", p.key(), p.mainMs()));
        }
        if (bd.length() > 0) l(b, "  frontières principal (détail, déjà compté au-dessus) :" + bd);

        // BE tickes sur le thread principal, par type.
        long window = Math.max(1L, TickProfiler.getWindowLengthTicks());
        // Only types with positive main-thread nanoseconds are kept, and their per-tick cost is
        // accumulated into the printed total.
        List<TickProfiler.TypeSnap> mt = new ArrayList<>();
        double mainBe = 0.0;
        for (TickProfiler.TypeSnap ty : TickProfiler.typeSnapshot) {
            if (ty.mainNanos() <= 0L) continue;
            mt.add(ty); mainBe += ty.mainNanos() / 1e6 / window;
        }
        // Heaviest main-thread types first; at most twelve are printed below.
        mt.sort((a, c) -> Long.compare(c.mainNanos(), a.mainNanos()));
        l(b, f("BE tick\u00e9s sur le thread principal : %.2f ms/tick au total (mesure CTC, fen\u00eatre 5 s)", mainBe));
        for (TickProfiler.TypeSnap ty : mt.subList(0, Math.min(12, mt.size()))) {
            l(b, f("  %6.3f ms  %5d instances  %s", ty.mainNanos() / 1e6 / window, ty.mainInstances(), ty.type()));
        }
        if (mt.isEmpty()) l(b, "  (aucun pour le moment)");

        // The reserved type count is printed even when zero, but names only when there are some;
        // entity types print only when non-empty.
        List<String> types = s.mainBlockEntityTypes();
        l(b, "types de BE r\u00e9serv\u00e9s au principal (Tessellate, dont ceux ajout\u00e9s par regionsafe) : " + types.size());
        if (!types.isEmpty()) l(b, "  " + String.join(", ", types));
        if (!s.mainEntityTypes().isEmpty()) {
            l(b, "types d'entit\u00e9s r\u00e9serv\u00e9s au principal : " + String.join(", ", s.mainEntityTypes()));
        }
    }

    /** Regroupe en bases les chunks mesures distants d'au plus 8 chunks de proche en proche. */
    private static List<double[]> cluster(List<TickProfiler.ChunkSnap> cs, long window) {
        Map<Long, TickProfiler.ChunkSnap> byKey = new HashMap<>();
        for (TickProfiler.ChunkSnap c : cs) byKey.put(((long) c.cx() << 32) ^ (c.cz() & 0xffffffffL), c);
        // Keys of chunks already assigned to a base; each chunk therefore feeds exactly one base,
        // and a second entry with the same coordinates is skipped.
        Set<Long> seen = new HashSet<>();
        List<double[]> out = new ArrayList<>();
        for (TickProfiler.ChunkSnap start : cs) {
            // The key puts cx in the high 32 bits and cz, masked to avoid sign extension, in the
            // low 32, so distinct coordinate pairs give distinct keys.
            long k0 = ((long) start.cx() << 32) ^ (start.cz() & 0xffffffffL);
            // A chunk already claimed by an earlier base does not start a new one.
            if (!seen.add(k0)) continue;
            // Bounds start at the seed chunk; ms and the block count are added as each chunk is
            // popped.
            double[] acc = {0, 0, start.cx(), start.cx(), start.cz(), start.cz()};
            List<TickProfiler.ChunkSnap> stack = new ArrayList<>(List.of(start));
            // Depth-first flood fill over an explicit stack; linking is transitive, so (0,0),
            // (5,3) and (12,3) form one base with x bounds 0..12 though its ends are 12 chunks
            // apart.
            while (!stack.isEmpty()) {
                TickProfiler.ChunkSnap c = stack.remove(stack.size() - 1);
                acc[0] += c.nanos() / 1e6 / window; acc[1] += c.blocks();
                acc[2] = Math.min(acc[2], c.cx()); acc[3] = Math.max(acc[3], c.cx());
                acc[4] = Math.min(acc[4], c.cz()); acc[5] = Math.max(acc[5], c.cz());
                for (TickProfiler.ChunkSnap o : cs) {
                    // Neighbours lie within 8 chunks on both axes, compared against every measured
                    // chunk at each pop.
                    if (Math.abs(o.cx() - c.cx()) <= 8 && Math.abs(o.cz() - c.cz()) <= 8) {
                        long k = ((long) o.cx() << 32) ^ (o.cz() & 0xffffffffL);
                        // Marking a chunk as seen before pushing it means it is pushed at most
                        // once.
                        if (seen.add(k)) stack.add(o);
                    }
                }
            }
            out.add(acc);
        }
        return out;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server's default locale.
     */
    private static String f(String fmt, Object... args) { return String.format(Locale.ROOT, fmt, args); }
    /**
     * Every appended line is newline-terminated, including the last.
     */
    private static void l(StringBuilder b, String s) { b.append(s).append('\n'); }
}
