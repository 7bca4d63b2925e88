package com.example.createtickcontroller.logistics;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.mixin.logistics.LogisticsViewPackagerAccessor;
import com.example.createtickcontroller.mixin.logistics.LogisticsViewPanelAccessor;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.packagePort.frogport.FrogportBlockEntity;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;

import java.lang.reflect.Field;

/**
 * Single guarded entry point for reading Create's private logistics state.
 *
 * Each accessor disables itself on its first failure, so the view stops showing
 * that line instead of crashing. The fallback is {@code null} for objects or a
 * -1 sentinel for int counters.
 *
 * The self-test ({@link #selfTest()}) checks that the accessor mixins were
 * applied, so a mixin that didn't apply disables only its own line.
 */
final class LogisticsAccess {
    private LogisticsAccess() {}

    /// Each flag goes false on the first failure, so the warn-on-failure helper
    /// fires once per disabled accessor rather than once per frame.
    private static boolean storageOk = true;
    private static boolean promisedOk = true;
    private static boolean summaryOk = true;
    private static boolean frogExportOk = true;

    /// The gauge backoff counters are fields added to FactoryPanelBehaviour by our
    /// own gauge mixin, so they are reached reflectively, found by prefix + type.
    /// Made accessible once; null = unreadable.
    private static boolean backoffResolved = false;
    private static Field skipField = null;
    private static Field streakField = null;

    /// Runs once; later calls return immediately.
    private static boolean selfTested = false;

    /**
     * Each accessor mixin adds its interface to the target class, so an unapplied mixin shows up
     * as the class not implementing it, and the cast in stock, promised or summary would throw.
     */
    static void selfTest() {
        if (selfTested) return;
        selfTested = true;
        boolean panel = LogisticsViewPanelAccessor.class.isAssignableFrom(FactoryPanelBehaviour.class);
        boolean pack = LogisticsViewPackagerAccessor.class.isAssignableFrom(PackagerBlockEntity.class);
        boolean frog = resolveFrogExport();
        /// A failed check disables its accessor so the line disappears, the same
        /// degradation a per-read failure produces.
        if (!panel) { promisedOk = false; storageOk = false; }
        if (!pack) summaryOk = false;
        if (!frog) frogExportOk = false;
        // The backoff counters have no ok flag: a null Field is their disabled state, and the two
        // may be found or missed independently.
        resolveBackoff();
        try { LogisticsDiagnostic.selfTestTypo(); }
        catch (Throwable t) { /* a failing diagnostic probe must not break the self-test */ }
        CreateTickController.LOGGER.info(
            "[CTC] Logistics view self-test: gauge stock/promised {}, packager cached summary {}, gauge backoff counters {}, frogport failed export {}",
            panel ? "ok" : "UNAVAILABLE", pack ? "ok" : "UNAVAILABLE",
            skipField != null && streakField != null ? "ok" : "UNAVAILABLE",
            frog ? "ok" : "UNAVAILABLE");
    }

    /// Resolved once; null = unreadable.
    private static java.lang.reflect.Field frogExportField = null;
    private static boolean frogExportResolved = false;

    /// `failedLastExport` is private in Create, so it is read reflectively and
    /// resolved once: a miss means frogports lose this one line rather than the
    /// whole view.
    private static boolean resolveFrogExport() {
        // Set before the lookup so that failedExport never retries a lookup that already ran.
        frogExportResolved = true;
        try {
            java.lang.reflect.Field f = FrogportBlockEntity.class.getDeclaredField("failedLastExport");
            // A field with the right name but another type counts as missing, because getBoolean
            // would throw on it.
            if (f.getType() != boolean.class) return false;
            f.setAccessible(true);
            frogExportField = f;
            return true;
        } catch (Throwable t) {
            frogExportField = null;
            return false;
        }
    }

    /**
     * Matches int fields whose name contains the prefix and ends with the counter name. If several
     * match, the last one returned wins.
     */
    private static void resolveBackoff() {
        if (backoffResolved) return;
        backoffResolved = true;
        try {
            for (java.lang.reflect.Field f : FactoryPanelBehaviour.class.getDeclaredFields()) {
                if (f.getType() != int.class) continue;
                String n = f.getName();
                if (!n.contains("createTickController")) continue;
                if (n.endsWith("skipTicks")) skipField = f;
                else if (n.endsWith("failStreak")) streakField = f;
            }
            if (skipField != null) skipField.setAccessible(true);
            if (streakField != null) streakField.setAccessible(true);
        } catch (Throwable t) {
            /// Null both so nothing reads a half-set pair.
            streakField = null;
            skipField = null;
            CreateTickController.LOGGER.warn("[CTC] Logistics view: gauge backoff counters unreadable: {}", t.toString());
        }
    }

    /**
     * Logs once per accessor, because every caller clears its flag or field on the same failure.
     */
    private static void fail(String what, Throwable t) {
        CreateTickController.LOGGER.warn("[CTC] Logistics view: {} disabled ({})", what, t.toString());
    }

    /**
     * Returns -1 when disabled. After the first throw, every later call returns -1 without
     * touching b.
     */
    static int stock(FactoryPanelBehaviour b) {
        if (!storageOk) return -1;
        try { return ((LogisticsViewPanelAccessor) b).createTickController$viewLastReportedLevelInStorage(); }
        catch (Throwable t) { storageOk = false; fail("gauge stock", t); return -1; }
    }

    static int promised(FactoryPanelBehaviour b) {
        if (!promisedOk) return -1;
        try { return ((LogisticsViewPanelAccessor) b).createTickController$viewLastReportedPromises(); }
        catch (Throwable t) { promisedOk = false; fail("gauge promised", t); return -1; }
    }

    static InventorySummary summary(PackagerBlockEntity p) {
        if (!summaryOk) return null;
        try { return ((LogisticsViewPackagerAccessor) p).createTickController$viewAvailableItems(); }
        catch (Throwable t) { summaryOk = false; fail("packager cached summary", t); return null; }
    }

    /// 1 = the last export attempt failed, 0 = it did not, -1 = unreadable.
    static int failedExport(FrogportBlockEntity f) {
        if (!frogExportOk) return -1;
        try {
            java.lang.reflect.Field field = frogExportField;
            // Only resolves here if selfTest has not run. After that, a null field disables the
            // line for good without a warning.
            if (field == null && !frogExportResolved) field = resolveFrogExport() ? frogExportField : null;
            if (field == null) { frogExportOk = false; return -1; }
            return field.getBoolean(f) ? 1 : 0;
        } catch (Throwable t) { frogExportOk = false; fail("frogport failed export", t); return -1; }
    }

    static int skipTicks(FactoryPanelBehaviour b) {
        // Read into a local once, so the null check and getInt use the same Field even if a
        // failure clears the static in between.
        java.lang.reflect.Field f = skipField;
        if (f == null) return -1;
        try { return f.getInt(b); }
        catch (Throwable t) { skipField = null; fail("gauge backoff skipTicks", t); return -1; }
    }

    static int failStreak(FactoryPanelBehaviour b) {
        java.lang.reflect.Field f = streakField;
        if (f == null) return -1;
        try { return f.getInt(b); }
        catch (Throwable t) { streakField = null; fail("gauge backoff failStreak", t); return -1; }
    }
}
