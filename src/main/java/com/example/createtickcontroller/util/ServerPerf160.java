/*
 * Builds the diagnostic report lines from the static counters of several optimisation classes.
 * read() snapshots every counter sum into one array in a fixed order, and lines() formats those
 * totals. lines() also diffs the snapshot against a stored baseline to print per-tick rates. The
 * baseline fields are shared between calls and are only touched inside the synchronized lines(),
 * so concurrent reports cannot interleave their updates.
 */
package com.example.createtickcontroller.util;

import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.config.TickControllerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Report lines for the 1.6 counters: totals since start, plus per-tick rates against the previous
 * report when at least 100 ticks have passed since it.
 */
public final class ServerPerf160 {
    private ServerPerf160() {}

    // Number of counters returned by read().
    private static final int N = 26;

    /**
     * Snapshot and tick of the last report that moved the baseline; null until the first call to
     * lines(), which therefore never shows rates.
     */
    private static long[] lastValues = null;
    private static long lastTick = 0L;

    /**
     * The position of each sum is its index in lines(), so a counter added here must go in the
     * same place there and N must be raised to match. If the array were shorter than N, the diff
     * loop would run past its end.
     */
    private static long[] read() {
        return new long[] {
            DupeFixWalk.DEFERRED_SKIPPED.sum(),
            DupeFixWalk.DEFERRED_WALKED.sum(),
            DupeFixWalk.WALKS.sum(),
            TickControllerManager.GATE_CALLS.sum(),
            TickControllerManager.GATE_SKIPPED.sum(),
            GlobPatternCache.HITS.sum(),
            GlobPatternCache.MISSES.sum(),
            ChainPackageTagCache.HITS.sum(),
            ChainPackageTagCache.MISSES.sum(),
            PackagerStockCoalesce.DEFERRED.sum(),
            PackagerStockCoalesce.WAITING.sum(),
            PackagerStockCoalesce.FLUSHED.sum(),
            PackagerStockCoalesce.READER_DROPPED.sum(),
            PackagerStockCoalesce.MATERIALIZED_EARLY.sum(),
            PackagerStockCoalesce.BASELINE_LOST.sum(),
            PackagerStockCoalesce.BEFORE_LOSS.sum(),
            PackagerStockCoalesce.DEAD_WRAPPER.sum(),
            PackagerScanPrint.HITS.sum(),
            PackagerScanPrint.MISSES.sum(),
            PackagerScanPrint.EXPIRED.sum(),
            PackagerScanPrint.RECORDED.sum(),
            PackagerScanPrint.SLOTS_CHECKED.sum(),
            PackagerScanPrint.SKIPPED.sum(),
            PackagerScanPrint.OFF_THREAD_HITS.sum(),
            PackagerScanPrint.OFF_THREAD_FULL.sum(),
            PackagerScanPrint.READ_ERRORS.sum(),
        };
    }

    /** The report lines; also advances the rate baseline once 100 ticks have passed. */
    public static synchronized List<String> lines() {
        long[] v = read();
        long tick = TickControllerManager.getTickCounter();
        long[] d = null;
        long dt = 0L;

        // Worked example: baseline at tick 1000 and a report at tick 1250 give dt = 250 and
        // per-counter deltas. A report at tick 1050 leaves d null, so no rates are printed.
        if (lastValues != null && tick - lastTick >= 100L) {
            d = new long[N];
            for (int i = 0; i < N; i++) {
                d[i] = v[i] - lastValues[i];
            }
            dt = tick - lastTick;
        }
        // The baseline only moves after 100 ticks, so quick reloads keep comparing to the same one.
        if (lastValues == null || tick - lastTick >= 100L) {
            // The array is kept as is rather than copied; this is sound because read() returns a
            // fresh array on each call.
            lastValues = v;
            lastTick = tick;
        }

        List<String> out = new ArrayList<>();
        // The header says which mode applies: with rates it shows the tick span, otherwise it asks
        // for a reload at least 100 ticks (5 s) later.
        out.add("totaux depuis le d\u00e9marrage" + (d != null
            ? " | entre crochets : par tick depuis le rapport pr\u00e9c\u00e9dent (" + dt + " ticks)"
            : " (recharger dans 5 s ou plus pour les taux par tick)"));

        // The C1 state is active only when both dupe-fix options are on. The suffix shows whether
        // create_dupe_fix is missing or is an unvalidated version.
        out.add(String.format(Locale.ROOT,
            "C1 create_dupe_fix (canSurvive diff\u00e9r\u00e9) %s : %s v\u00e9rifications sans parcours de pile%s"
                + " | %s parcours diff\u00e9r\u00e9s (bloc qui tombe)%s | %s parcours au total%s",
            onOff(TickControllerConfig.dupeFixDeferCanSurvive && TickControllerConfig.dupeFixFastStackWalk)
                + (!DupeFixWalk.dupeFixInstalled() ? " (create_dupe_fix absent)"
                    : DupeFixWalk.dupeFixValidated() ? "" : " (version de create_dupe_fix non valid\u00e9e)"),
            v[0], rate(d, dt, 0),
            v[1], rate(d, dt, 1),
            v[2], rate(d, dt, 2)));
        out.add(String.format(Locale.ROOT,
            "C2 porte de tick des BE (compteurs par thread) %s : %s d\u00e9cisions prises (hors voie rapide G1 1.6.2)%s,"
                + " dont %s ticks saut\u00e9s%s",
            onOff(TickControllerConfig.beTickGateLocalCounters),
            v[3], rate(d, dt, 3),
            v[4], rate(d, dt, 4)));

        out.add(String.format(Locale.ROOT,
            "C3a adresses de colis (motifs compil\u00e9s) %s : %s r\u00e9utilis\u00e9s%s"
                + " | %s compil\u00e9s%s | %d en cache",
            onOff(TickControllerConfig.packageAddressPatternCache),
            v[5], rate(d, dt, 5),
            v[6], rate(d, dt, 6),
            GlobPatternCache.size()));
        out.add(String.format(Locale.ROOT,
            "C3b cha\u00eenes (objet du colis encod\u00e9 une fois) %s : %s encodages \u00e9vit\u00e9s%s"
                + " | %s encodages%s",
            onOff(TickControllerConfig.chainConveyorItemTagCache),
            v[7], rate(d, dt, 7),
            v[8], rate(d, dt, 8)));
        // Arguments go 9 to 13, then 15 and 16, and only then 14. This places BASELINE_LOST under
        // the final "baseline" label and BEFORE_LOSS and DEAD_WRAPPER in the two slots before it.
        // Reordering the labels needs the same change here.
        out.add(String.format(Locale.ROOT,
            "C4 packagers sur coffre-fort (relectures regroup\u00e9es) %s : %s relectures diff\u00e9r\u00e9es%s"
                + " | %s d\u00e9j\u00e0 \u00e0 jour chez Create%s | %s relectures de fin de tick%s | %s rendues \u00e0 une lecture%s"
                + " | %s reconstruites avant lecture ou sauvegarde%s | %s reconstruites avant une perte de contenu%s"
                + " | %s abandonn\u00e9es (coffre-fort remplac\u00e9)%s | baseline : cas d\u00e9tect\u00e9s (borne basse) %s%s",
            onOff(PackagerStockCoalesce.active())
                + (TickControllerConfig.packagerStockCheckCoalesce && PackagerStockCoalesce.asyncBlocked()
                ? " (bloqu\u00e9 : Tessellate asyncRegionLoops)" : ""),
            v[9], rate(d, dt, 9),
            v[10], rate(d, dt, 10),
            v[11], rate(d, dt, 11),
            v[12], rate(d, dt, 12),
            v[13], rate(d, dt, 13),
            v[15], rate(d, dt, 15),
            v[16], rate(d, dt, 16),
            v[14], rate(d, dt, 14)));
        // This line uses PackagerScanPrint's own state label instead of onOff, so it can name why
        // the cache is inactive. Indices 17 to 25 follow read() order: hits, misses, expired,
        // recorded, slots checked, skipped, off-thread hits, off-thread full reads, read errors.
        out.add(String.format(Locale.ROOT,
            "1.6.1 packagers, cache par empreinte (coffres, barils, Storage Output, autres) %s : %s lectures servies%s"
                + " | %s empreintes rat\u00e9es (contenu chang\u00e9)%s | %s trop anciennes (relues)%s"
                + " | %s lectures compl\u00e8tes m\u00e9moris\u00e9es%s | %s emplacements compar\u00e9s%s"
                + " | %s lectures sans empreinte (inventaire qui change sans cesse)%s"
                + " | hors thread principal : %s servies sur un worker de r\u00e9gion%s, %s relues en entier%s"
                + " | %s erreurs de l'inventaire pendant la v\u00e9rification%s",
            PackagerScanPrint.stateLabel(),
            v[17], rate(d, dt, 17),
            v[18], rate(d, dt, 18),
            v[19], rate(d, dt, 19),
            v[20], rate(d, dt, 20),
            v[21], rate(d, dt, 21),
            v[22], rate(d, dt, 22),
            v[23], rate(d, dt, 23),
            v[24], rate(d, dt, 24),
            v[25], rate(d, dt, 25)));
        return out;
    }

    private static String onOff(boolean on) {
        return on ? "[actif]" : "[d\u00e9sactiv\u00e9]";
    }

    /**
     * Returns an empty string when there is no baseline diff, so the label reads as a bare total.
     */
    private static String rate(long[] d, long dt, int i) {
        if (d == null || dt <= 0) {
            return "";
        }
        // Worked example: a delta of 500 over dt = 250 gives " [2.0/tick]". The Locale.ROOT
        // setting keeps the decimal point a dot whatever the server locale.
        return String.format(Locale.ROOT, " [%.1f/tick]", (double) d[i] / dt);
    }
}
