package com.example.createtickcontroller.util;

import com.example.createtickcontroller.CreateTickController;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorRoutingTable;

import net.minecraft.core.BlockPos;

/**
 * Décrément différé des temporisations de la table de routage des chaînes.
 * Les décréments dus sont réglés quand la table est lue ou modifiée.
 *
 * Un auto-test, lancé une seule fois, vérifie sur des tables neuves :
 *   1. qu'un tick diffère le décrément ;
 *   2. qu'une entrée renouvelée règle les décréments dus et repart à sa pleine temporisation ;
 *   3. qu'advertiseTo règle les décréments dus de la table cible ;
 *   4. qu'une entrée n'expire ni avant ni après le tick prévu, avec `changed` au même moment.
 *
 * En cas d'échec ou d'inertie, rien n'est différé.
 */
public final class ChainRoutingLazy {

    private ChainRoutingLazy() {}

    public static final StripedCounter DEFERRED_TICKS = new StripedCounter();
    public static final StripedCounter ENTRIES_DEFERRED = new StripedCounter();
    public static final StripedCounter SETTLE_EXPIRY = new StripedCounter();
    public static final StripedCounter SETTLE_ACCESS = new StripedCounter();
    public static final StripedCounter ENTRIES_SETTLED = new StripedCounter();
    public static final StripedCounter ENTRIES_EAGER = new StripedCounter();

    /** 0=non testé · 1=en cours · 2=OK · 3=KO · 4=INERTE */
    public static final int UNTESTED = 0, TESTING = 1, PASS = 2, FAIL = 3, INERT = 4;
    /**
     * Read without a lock by lazyAllowed. Only selfTest writes it, under the class lock.
     */
    private static volatile int state = UNTESTED;
    private static volatile String failReason = null;

    /** Propriété système listant les gestionnaires non injectés ; non vide, l'auto-test échoue. */
    public static final String PLUGIN_MISSING_PROPERTY = "createtickcontroller.r1.missingHandlers";

    public static boolean lazyAllowed() {
        int s = state;
        // The first caller runs the self-test. selfTest rechecks the state under its lock, so the
        // test runs once.
        if (s == UNTESTED) { selfTest(); s = state; }
        // TESTING counts as allowed, so code that checks this during the self-test takes the
        // deferred path being tested.
        return s == PASS || s == TESTING;
    }

    public static int state() { return state; }

    public static String failReason() { return failReason; }

    /** Libellé d'état, ou null s'il n'y a rien à signaler. */
    public static String stateLabel() {
        return switch (state) {
            case UNTESTED -> "auto-test pas encore lancé";
            case FAIL -> "R1 désactivé (auto-test) : " + failReason;
            case INERT -> "R1 inactif (le tick de Create n'est pas intercepté : rien n'est différé)";
            default -> null;
        };
    }

    /** Auto-test exécuté une seule fois. */
    public static synchronized void selfTest() {
        // Rechecked under the lock so concurrent callers do not run the test twice.
        if (state != UNTESTED) return;
        state = TESTING;
        String err;
        // Any exception counts as a failure, with its text as the reason.
        try { err = runSelfTest(); } catch (Throwable t) { err = "exception " + t; }
        if (err == null) {
            state = PASS;
        } else if (err.startsWith("INERT")) {
            state = INERT;
            CreateTickController.LOGGER.info(
                "[CTC] R1 (chainRoutingLazyTimeouts): Create's routing tick is not intercepted, nothing is deferred ({})", err);
        } else {
            failReason = err;
            state = FAIL;
            CreateTickController.LOGGER.warn(
                "[CTC] R1 (chainRoutingLazyTimeouts) disabled for this session: self-test failed: {}", err);
        }
    }

    /** @return null si OK, sinon le motif. */
    private static String runSelfTest() {
        String missing = System.getProperty(PLUGIN_MISSING_PROPERTY);
        // A non-empty property means injection is incomplete, so the test fails before touching
        // any table.
        if (missing != null && !missing.isEmpty()) return "gestionnaires non injectés : " + missing;
        BlockPos zero = BlockPos.ZERO;
        ChainConveyorRoutingTable t = new ChainConveyorRoutingTable();
        // A table without the mixin makes the state INERT, not FAIL.
        if (!(t instanceof Table table)) return "INERT: table without CTC's mixin";
        // Une entrée insérée puis un tick : le décrément doit être différé.
        t.receivePortInfo("ctc-selftest", zero);
        if (t.entriesByDistance.size() != 1) return "receivePortInfo n'a pas inséré l'entrée";
        t.tick();
        if (table.createTickController$pendingTimeouts() != 1) return "INERT: tick did not defer (pending " + table.createTickController$pendingTimeouts() + ")";
        // Renouvellement : les décréments dus sont réglés, l'entrée repart à sa pleine temporisation.
        t.receivePortInfo("ctc-selftest", zero);
        if (table.createTickController$pendingTimeouts() != 0) return "insert ne règle pas les décréments dus (crochet HEAD de insert absent)";
        // A renewed entry must be back at its full timeout of 100.
        if (t.entriesByDistance.get(0).timeout().intValue() != 100)
            return "valeur après rafraîchissement " + t.entriesByDistance.get(0).timeout().intValue() + " au lieu de 100";
        // advertiseTo doit régler les décréments dus de la table cible.
        ChainConveyorRoutingTable src = new ChainConveyorRoutingTable();
        ChainConveyorRoutingTable dest = new ChainConveyorRoutingTable();
        src.receivePortInfo("ctc-selftest-b", zero);
        src.tick();
        Table ts = (Table) src;
        if (ts.createTickController$pendingTimeouts() != 1) return "le second tableau n'a pas différé";
        // advertiseTo on dest must settle src, the table passed as the argument.
        dest.advertiseTo(new BlockPos(1, 0, 0), src);
        if (ts.createTickController$pendingTimeouts() != 0)
            return "advertiseTo ne règle pas l'autre tableau (crochet HEAD de advertiseTo absent)";
        // L'entrée doit expirer exactement au tick prévu, ni avant ni après.
        ChainConveyorRoutingTable e = new ChainConveyorRoutingTable();
        e.receivePortInfo("ctc-selftest-c", zero);
        // Example: with a timeout of 100, ticks 1 to 99 keep the entry and tick 100 must remove it
        // and set changed.
        int ticks = e.entriesByDistance.get(0).timeout().intValue();
        e.changed = false; // seul le changement dû à l'expiration doit être observé
        for (int i = 1; i < ticks; i++) {
            e.tick();
            if (e.entriesByDistance.size() != 1 || e.changed)
                return "entrée expirée trop tôt (tick " + i + ")";
        }
        e.tick();
        if (!e.entriesByDistance.isEmpty() || !e.changed)
            return "entrée non expirée au tick " + ticks;
        if (((Table) e).createTickController$pendingTimeouts() != 0)
            return "décréments dus après l'expiration";
        return null;
    }

    /** Implémentée par le mixin de CTC sur ChainConveyorRoutingTable. */
    public interface Table {
        void createTickController$settleTimeouts();
        int createTickController$pendingTimeouts();
    }

    /** Règle les décréments dus, si la table porte le mixin. */
    public static void settle(Object table) {
        // Objects without the mixin are ignored.
        if (table instanceof Table t) t.createTickController$settleTimeouts();
    }
}
