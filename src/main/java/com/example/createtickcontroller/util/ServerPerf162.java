/*
 * Builds the text lines of a performance report from cumulative counters, showing totals since
 * start-up and per-tick rates measured against a saved baseline. read takes a snapshot of eleven
 * counters in a fixed index order. lines compares that snapshot with the baseline, replaces the
 * baseline only after at least 100 ticks, and formats one line per counter group. The baseline
 * fields are shared across calls and are only touched inside the synchronized lines method.
 */
package com.example.createtickcontroller.util;

import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.compat.LazyTickBelts;
import com.example.createtickcontroller.config.TickControllerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Report lines for the R1, F1, G1 and B1 counters: totals since start-up, plus
 * per-tick rates measured against the previous report.
 */
public final class ServerPerf162 {
    private ServerPerf162() {
    }

    /**
     * Must equal the length of the array read returns, because lines walks indices 0 to N-1 by
     * position.
     */
    private static final int N = 11;
    /**
     * Null until the first call, which only stores a baseline, so the first report shows totals
     * without rates.
     */
    private static long[] lastValues;
    private static long lastTick;

    /**
     * The index order is a contract with lines: 0-5 chain routing, 6-8 frogport, and 9-10 the gate
     * fast-path tick pair.
     */
    private static long[] read() {
        // fp[0] is printed as the ticks the fast path was in effect and fp[1] as the tick total it
        // is measured against.
        long[] fp = TickControllerManager.gateFastPathTicks();
        return new long[]{
                ChainRoutingLazy.DEFERRED_TICKS.sum(),
                ChainRoutingLazy.ENTRIES_DEFERRED.sum(),
                ChainRoutingLazy.SETTLE_EXPIRY.sum(),
                ChainRoutingLazy.SETTLE_ACCESS.sum(),
                ChainRoutingLazy.ENTRIES_SETTLED.sum(),
                ChainRoutingLazy.ENTRIES_EAGER.sum(),
                FrogportVaultSkip.SKIPPED.sum(),
                FrogportVaultSkip.ARMED.sum(),
                FrogportVaultSkip.NOT_VAULT.sum(),
                fp[0],
                fp[1]
        };
    }

    /** Report lines; the rate baseline is replaced at most once every 100 ticks. */
    public static synchronized List<String> lines() {
        long[] v = read();
        long tick = TickControllerManager.getTickCounter();
        long[] d = null;
        long dt = 0;
        // Example: with a baseline at tick 1000, a call at tick 1150 yields dt 150 and deltas. A
        // call at tick 1050 yields no rates and keeps the old baseline, so the window grows until
        // it reaches 100 ticks.
        if (lastValues != null && tick - lastTick >= 100) {
            d = new long[N];
            for (int i = 0; i < N; i++) {
                d[i] = v[i] - lastValues[i];
            }
            dt = tick - lastTick;
        }
        // The baseline moves only on the first call or when deltas were just computed, so the next
        // rates start from this report.
        if (lastValues == null || tick - lastTick >= 100) {
            lastValues = v;
            lastTick = tick;
        }
        List<String> out = new ArrayList<>();
        out.add("totaux depuis le démarrage"
                + (d != null ? " | entre crochets : par tick depuis le rapport précédent (" + dt + " ticks)"
                : " (recharger dans 5 s ou plus pour les taux par tick)"));

        // R1: Create would visit each deferred entry twice per tick.
        long eagerWouldBe = 2 * v[1];
        // The total number of lazy updates, v[2] + v[3], is the expiry count plus the access
        // count.
        out.add(String.format(Locale.ROOT,
                "R1 chaînes, délais des tables de routage appliqués en une fois %s : %s ticks de table sans parcours%s | %s entrées non visitées (Create : 2 passes par entrée et par tick, soit %s visites évitées) %s | décréments appliqués paresseusement : %s entrées%s en %s mises à jour (%s à l'expiration%s, %s avant une écriture ou une lecture%s) | décrémentées à la manière de Create (option désactivée) : %s entrées%s",
                onOff(TickControllerConfig.chainRoutingLazyTimeouts)
                        + (ChainRoutingLazy.stateLabel() != null ? " (" + ChainRoutingLazy.stateLabel() + ")" : ""),
                v[0], rate(d, dt, 0), v[1], eagerWouldBe, rate(d, dt, 1),
                v[4], rate(d, dt, 4), v[2] + v[3], v[2], rate(d, dt, 2), v[3], rate(d, dt, 3),
                v[5], rate(d, dt, 5)));

        // F1: frogport pushes skipped on a full vault.
        out.add(String.format(Locale.ROOT,
                "F1 frogports sur un coffre-fort plein %s : %s colis non réessayés (même poussée)%s | %s poussées où un échec a armé le saut%s | %s échecs sur une cible qui n'est pas un coffre-fort simple (pas de saut)%s",
                onOff(TickControllerConfig.frogportVaultFullSkip),
                v[6], rate(d, dt, 6), v[7], rate(d, dt, 7), v[8], rate(d, dt, 8)));

        // G1: state of the BE tick gate fast path and how many ticks it was in effect.
        String blocker = TickControllerManager.gateFastPathBlocker();
        // The percentage is printed only when d[10] is positive, which avoids dividing by zero.
        // Example: d[9] = 30 and d[10] = 120 give "25 %".
        out.add(String.format(Locale.ROOT,
                "G1 porte de tick des BE, voie rapide %s : %s | en vigueur pendant %s ticks sur %s%s (pendant ces ticks, les décisions ne sont pas comptées dans C2 : la réponse est toujours « tick »)",
                onOff(TickControllerConfig.beTickGateFastPath),
                blocker == null ? "en vigueur (aucun diviseur)" : "hors service (" + blocker + ")",
                v[9], v[10],
                d != null && d[10] > 0
                        ? String.format(Locale.ROOT, " [%.0f %% depuis le rapport précédent]", 100.0 * d[9] / d[10]) : ""));

        // B1: the belt line is supplied whole by the belt controller.
        out.add("B1 " + LazyTickBelts.reportLine());
        return out;
    }

    private static String onOff(boolean on) {
        return on ? "[actif]" : "[désactivé]";
    }

    /**
     * Returns an empty string when there are no deltas or dt is zero. Example: d[i] = 300 over dt
     * = 150 gives " [2.0/tick]".
     */
    private static String rate(long[] d, long dt, int i) {
        return d != null && dt > 0
                ? String.format(Locale.ROOT, " [%.1f/tick]", (double) d[i] / dt) : "";
    }
}
