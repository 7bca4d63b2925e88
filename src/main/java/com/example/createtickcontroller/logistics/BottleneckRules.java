/*
 * Checks one logistics network against a set of diagnostic rules and appends each finding to the
 * network's evaluation. apply walks every node once. It handles packagers, gauges and links inline
 * and collects network-wide tallies, then runs the port/chain, address, ground and routing passes.
 * Every pass reports through one Sink, which caps stored issues per rule and keeps per-rule
 * severity and counts. State that must survive between evaluations lives in maps on the NetEval
 * (portPersist, unpackSeen, routeMissing); each pass reads them from prev and writes fresh copies
 * into ev. chainStopped runs first so that later issues can link to its idents through
 * stoppedComp, and the rule counts are copied into ruleSummary last.
 */
package com.example.createtickcontroller.logistics;

import com.example.createtickcontroller.profiler.LogisticsProbe;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;

/** Règles de diagnostic d'un réseau logistique : chaque règle ajoute ses
 *  diagnostics (IssueV) à l'évaluation du réseau. */
final class BottleneckRules {
    /**
     * Only static members; never instantiated.
     */
    private BottleneckRules() {}

    // --- structurels ---
    static final int QUEUE_THRESHOLD = 10;         // Create annule la jauge a 10 colis en file
    static final int QUEUE_THRESHOLD_REDSTONE = 20;
    static final int QUEUE_THRESHOLD_PLAYER = 50;
    static final int STUCK_BOX_TICKS = 100;        // un colis pret > 5 s sans etre pris
    static final int PROM_SAT_TICKS = 1200;        // promesses couvrant le besoin > 60 s
    static final double EXPENSIVE_WARN_US = 50.0;  // µs/tick
    static final double EXPENSIVE_CRIT_US = 200.0;
    static final double REBUILDS_PER_S = 2.0;
    /**
     * Beyond this many stored issues for one rule, Sink still tallies severity and count but
     * stores nothing more.
     */
    static final int MAX_PER_RULE = 200;
    /**
     * Cap on the node lists attached to throttle, routing, stopped-chain and address issues; the
     * issue's count still reports the full number.
     */
    static final int MAX_LISTED_NODES = 50;

    // --- snapshot base ---
    static final int PORT_FILLED_WARN = 12;        // 2/3 de 18 slots
    /**
     * Packages with no destination that loop longer than this are reported; above LOOP_CRIT_TICKS
     * the issue gets severity 3.
     */
    static final int LOOP_WARN_TICKS = 600;        // ~30 s
    static final int LOOP_CRIT_TICKS = 2400;       // ~2 min

    // --- paquets au sol agreges ---
    static final int GROUND_BLOCK_WARN = 3;        // un bloc accumule >= 3 paquets au sol
    static final int GROUND_BLOCK_CRIT = 10;
    static final int GROUND_NET_CRIT = 10;

    /**
     * Formats with the French locale, so %.2f of 1.5 yields "1,50". Every hint and number in hint
     * text goes through here.
     */
    private static String f(String fmt, Object... args) {
        return String.format(Locale.FRANCE, fmt, args);
    }

    /**
     * Rounds to two decimals for evidence, e.g. 2.5678 -> 256.78 -> 257 -> 2.57.
     */
    private static double r2(double v) { return Math.round(v * 100.0) / 100.0; }

    /** Arrondit une duree en ticks a la centaine inferieure (une valeur negative
     *  reste telle quelle). Les seuils se testent sur les ticks exacts. */
    private static long q100(long ticks) { return ticks < 0 ? ticks : (ticks / 100) * 100; }

    // ==== un bucket de diagnostics ====

    /** Collecteur par regle (gravite max, compte total, diagnostics emis) : au-dela
     *  de {@link #MAX_PER_RULE} diagnostics emis pour une regle, seul le compte
     *  agrege augmente. */
    private static final class Sink {
        /**
         * The evaluation that stored issues are appended to.
         */
        final LogisticsEval.NetEval ev;
        /**
         * Per rule: [0] highest severity seen, [1] sum of the n arguments, [2] issues actually
         * stored. The insertion order keeps the order in which rules first fired, and apply copies
         * this map into ruleSummary.
         */
        final LinkedHashMap<String, int[]> counts = new LinkedHashMap<>();

        Sink(LogisticsEval.NetEval ev) { this.ev = ev; }

        /** @return le diagnostic emis, ou null si tronque ou ne visant que des
         *  objets d'ailleurs — l'appelant peut y chainer une cause. */
        LogisticsEval.IssueV add(String rule, int sev, List<LogisticsEval.NodeV> nodes,
                                 JsonObject evidence, String hint, int n) {
            // The shorter overloads only pass nulls for the identity key and the evidence-node
            // maps.
            return add(rule, sev, nodes, evidence, hint, n, null, null);
        }

        /** @param identKey lie le diagnostic a cet objet precis */
        LogisticsEval.IssueV add(String rule, int sev, List<LogisticsEval.NodeV> nodes,
                                 JsonObject evidence, String hint, int n,
                                 String identKey, Map<String, LogisticsEval.NodeV> evNodes) {
            return add(rule, sev, nodes, evidence, hint, n, identKey, evNodes, null);
        }

        /** @param evNodeLists liaisons 1->N de la preuve (evidenceKey -> noeuds) */
        LogisticsEval.IssueV add(String rule, int sev, List<LogisticsEval.NodeV> nodes,
                                 JsonObject evidence, String hint, int n, String identKey,
                                 Map<String, LogisticsEval.NodeV> evNodes,
                                 Map<String, List<LogisticsEval.NodeV>> evNodeLists) {
            // An empty node list (ground issues, rebuild cost with no known gauge) skips this
            // check and is always counted.
            if (!nodes.isEmpty()) {
                boolean allForeign = true;
                for (LogisticsEval.NodeV x : nodes) if (x.foreign == null) { allForeign = false; break; }
                // The return happens before counting, so an issue that points only at foreign
                // nodes leaves no trace in the rule summary either.
                if (allForeign) return null; // inventaires seuls : aucun objet d'ici a pointer
            }
            // Severity and count are updated before the cap test. For example, the 201st issue of
            // a rule still raises c[0] and c[1] but returns null and is not stored.
            int[] c = counts.computeIfAbsent(rule, k -> new int[3]);
            c[0] = Math.max(c[0], sev);
            c[1] += n;
            if (c[2] >= MAX_PER_RULE) return null;
            c[2]++;
            LogisticsEval.IssueV iv = new LogisticsEval.IssueV(rule, sev, nodes, evidence, hint,
                    identKey, evNodes, evNodeLists);
            ev.issues.add(iv);
            return iv;
        }
    }

    // ==== point d'entree ====

    static void apply(LogisticsEval.NetEval ev, LogisticsModel.RawWorld w, List<LogisticsProbe.Window> win) {
        // Without a previous evaluation, every persisted first-seen time starts at now.
        // portBackedUp can then fire only for a full port, and routingStale waits
        // ROUTE_STALE_TICKS from this call.
        apply(ev, w, win, null);
    }

    /** Evalue le reseau et remplit ev.issues / ev.ruleSummary.
     *  @param prev l'evaluation precedente du meme reseau (memoires : port bloque,
     *              routage pas encore propage, deballage) */
    static void apply(LogisticsEval.NetEval ev, LogisticsModel.RawWorld w, List<LogisticsProbe.Window> win,
                      LogisticsEval.NetEval prev) {
        Sink s = new Sink(ev);
        // Window 0 is treated as the latest window throughout; rules that compare windows look at
        // indices 0 and 1 only.
        int nw = win.size();
        LogisticsModel.NetMeta meta = ev.raw.meta();
        String netId = meta.id();
        long now = w.gameTime();
        // Maps global dimension indices (as stored in raw packagers) to names, for building probe
        // keys.
        String[] gdims = w.dims().toArray(new String[0]);

        // Must run before everything else: it fills stoppedComp, which packager causes and looping
        // packages read to set causedBy.
        chainStopped(s, ev);

        // promesses du reseau par objet
        HashMap<String, LogisticsModel.PromiseSum> proms = new HashMap<>();
        // One entry per item; if the same item appears twice, the later PromiseSum replaces the
        // earlier.
        for (LogisticsModel.PromiseSum p : meta.promises()) proms.put(p.item(), p);
        int waitingRecipe = 0; // jauges de recette en attente
        // Twice the gauge timer, floored at 600 ticks. Timer 100 gives 200, so 600 is used; timer
        // 400 gives 800; timer 0 is treated as 1 and gives 600.
        int promThreshold = Math.max(2 * Math.max(1, w.gaugeTimer()), 600); // >= 30 s
        ArrayList<LogisticsEval.NodeV> throttled = new ArrayList<>();
        // Starts at 1, so when only backoff gauges are throttled the evidence reports maxDiv 1.
        int maxDiv = 1;
        int backoffGauges = 0; // jauges qui espacent leurs essais (backoff > 0)
        ArrayList<LogisticsEval.NodeV> unloadedLinks = new ArrayList<>();
        // Expensive nodes grouped by dimension and position, so several nodes sharing one block
        // yield a single expensiveBlock issue.
        LinkedHashMap<String, List<LogisticsEval.NodeV>> blocks = new LinkedHashMap<>();

        for (LogisticsEval.NodeV n : ev.nodes) {
            // Checked before the type dispatch, so links, packagers, gauges and any other node
            // type can all count as expensive.
            if (n.blockUs >= EXPENSIVE_WARN_US) {
                blocks.computeIfAbsent(n.ldim + ":" + n.x + ":" + n.y + ":" + n.z, k -> new ArrayList<>(4)).add(n);
            }
            if (n.raw instanceof LogisticsModel.LinkRaw l) {
                // Unloaded links are only gathered here; they are split into ghost and far links
                // after the loop.
                if (!l.loaded()) unloadedLinks.add(n);
                continue;
            }
            if (n.raw instanceof LogisticsModel.PackRaw p) {
                String pk = LogisticsProbe.packKey(gdims[p.dim()], p.pos());
                int busyWindows = 0;
                // Counts how many of the two latest windows saw this packager busy (cancelling
                // orders).
                for (int i = 0; i < Math.min(2, nw); i++) {
                    LogisticsProbe.PackSnap ps = win.get(i).packs().get(pk);
                    if (ps != null && ps.busy() > 0) busyWindows++;
                }
                double cancelledPerS = 0;
                if (nw > 0) {
                    LogisticsProbe.PackSnap ps = win.get(0).packs().get(pk);
                    // Cancellations per second use window 0 alone, with its length floored at 0.05
                    // s so a near-empty window cannot blow up the rate. Example: busy 3 over 5 s
                    // gives 0.6/s.
                    if (ps != null) cancelledPerS = ps.busy() / Math.max(0.05, win.get(0).seconds());
                }
                // Needs two windows, both busy. With a single window, only the current queue
                // length can mark saturation.
                boolean busy2 = nw >= 2 && busyWindows == 2;
                // Foreign packagers are never reported as saturated or stuck; they only feed the
                // throttle tally below.
                boolean saturated = (p.queue() >= QUEUE_THRESHOLD || busy2) && n.foreign == null;
                // heldSince is negative when no box is held. Example: now 5000, heldSince 4850
                // gives 150 ticks, which is over 100, so the packager is stuck.
                boolean stuck = p.heldSince() >= 0 && now - p.heldSince() > STUCK_BOX_TICKS
                        && n.foreign == null;
                // Computed only when needed, because packCause scans every node to find the port
                // above.
                PackCause pc = (saturated || stuck) ? packCause(ev, n) : null;
                if (saturated) {
                    JsonObject e = new JsonObject();
                    e.addProperty("queue", p.queue());
                    e.addProperty("threshold", QUEUE_THRESHOLD);
                    e.addProperty("cancelledPerS", r2(cancelledPerS));
                    e.addProperty("cause", pc.cause);
                    String hint;
                    // One wording for a queue currently at the threshold, the other for a queue
                    // that has dropped back while recent windows still show cancellations.
                    if (p.queue() >= QUEUE_THRESHOLD) {
                        hint = f("Cet emballeur a %d colis en attente de sortie (il en sort au plus 1 par seconde)", p.queue())
                             + (cancelledPerS > 0 ? f(" et %.2f commande(s) de jauge d'usine annulée(s) par seconde", cancelledPerS) : "")
                             + f(". Dès %d colis en file, Create annule les commandes des jauges d'usine qui passent par lui. ", QUEUE_THRESHOLD)
                             + pc.sentence();
                    } else {
                        hint = f("Des commandes de jauges d'usine ont été annulées car la file de cet emballeur a atteint %d colis récemment (%.2f annulation(s)/s, %d colis en file maintenant). ",
                                QUEUE_THRESHOLD, cancelledPerS, p.queue()) + pc.sentence();
                    }
                    // Severity 3 when cancellations were actually observed (two busy windows or a
                    // positive rate); a long queue alone gives 2.
                    LogisticsEval.IssueV iv = s.add("packagerSaturated",
                            (busy2 || cancelledPerS > 0) ? 3 : 2,
                            pc.nodes(n), e, hint, 1, n.key, pc.evNodes());
                    // Set only when the cause is a stopped chain whose chainStopped issue was
                    // stored; otherwise it is null.
                    if (iv != null) iv.causedBy = pc.causedBy(ev); // lie au diagnostic de la cause
                }
                if (stuck) {
                    // Held time is rounded down to 100 ticks, and the hint shows at least 5 s.
                    // Example: 150 ticks -> 100 -> 5 s; 2460 -> 2400 -> 120 s -> "2 min".
                    long ticks = q100(now - p.heldSince());
                    JsonObject e = new JsonObject();
                    e.addProperty("heldTicks", ticks);
                    e.addProperty("item", p.heldItem());
                    e.addProperty("cause", pc.cause);
                    String hint = f("Un colis est prêt sur cet emballeur depuis %s, mais rien ne le prend : "
                                    + "l'emballeur ne peut pas en faire d'autre tant qu'il est là. ",
                            dur(Math.max(5, ticks / 20)))
                            + ("demand".equals(pc.cause)
                                ? "Rien de visible ne bloque la sortie : le crapauport à colis au-dessus "
                                + "est peut-être occupé (animation) ; si cela dure, videz-le (jusqu'à 18 "
                                + "colis), puis cassez-le et reposez-le."
                                : pc.sentence());
                    LogisticsEval.IssueV iv = s.add("packagerStuckBox", 2, pc.nodes(n), e, hint,
                            1, n.key, pc.evNodes());
                    if (iv != null) iv.causedBy = pc.causedBy(ev);
                }
                // A packager counts as throttled only if it is slowed (div > 1) and has output
                // pending.
                if (p.div() > 1 && (p.queue() > 0 || p.heldBox())) {
                    throttled.add(n);
                    maxDiv = Math.max(maxDiv, p.div());
                }
                continue;
            }
            if (n.raw instanceof LogisticsModel.GaugeRaw g) {
                // gaugeRules emits the per-gauge issues; the rest of this branch only gathers
                // network-wide tallies.
                gaugeRules(s, n, g, now, proms, promThreshold);
                // Recipe gauges with inputs that are waiting; this count decides the sleep state
                // and whether unloaded links are critical.
                if (g.waiting() && !g.restocker() && !g.targetedBy().isEmpty() && n.foreign == null) waitingRecipe++;
                // Only gauges that still want something join the throttle list: they have an item,
                // are unsatisfied, and have inputs or restock.
                boolean active = g.item() != null && !g.satisfied() && (!g.targetedBy().isEmpty() || g.restocker());
                boolean backoff = g.backoff() > 0;
                if (active && (g.div() > 1 || backoff)) {
                    throttled.add(n);
                    maxDiv = Math.max(maxDiv, g.div());
                    if (backoff) backoffGauges++;
                }
            }
        }

        // Taken from the network's own totals, which can exceed the unloaded link nodes listed
        // above.
        int notLoaded = meta.totalLinks() - meta.loadedLinks();
        // liaisons fantomes (position dans un chunk charge, sans liaison) d'un cote,
        // liaisons trop lointaines de l'autre
        ArrayList<LogisticsEval.NodeV> ghostLinks = new ArrayList<>();
        ArrayList<LogisticsEval.NodeV> farLinks = new ArrayList<>();
        for (LogisticsEval.NodeV n : unloadedLinks) {
            (((n.raw instanceof LogisticsModel.LinkRaw l && l.ghost())) ? ghostLinks : farLinks).add(n);
        }
        int ghosts = ghostLinks.size();
        // 0 : reseau charge ; 1 : rien de charge et rien n'attend ; 2 : rien de
        // charge mais une liaison fantome existe ou une jauge de recette attend
        boolean noneLoaded = meta.noneLoaded();
        // Example: nothing loaded with no ghosts and no waiting recipe gauge gives 1; the same
        // with one ghost gives 2; any loaded link gives 0.
        ev.sleep = !noneLoaded ? 0 : ghosts > 0 ? 2 : (waitingRecipe > 0 ? 2 : 1);

        // A fully unloaded, idle network (sleep 1) gets no link diagnostic.
        if (ev.sleep != 1 && notLoaded > 0) {
            // The mod's own count of missing links; only a positive value blocks recipe gauges,
            // and the evidence clamps negatives to 0.
            int missing = meta.createMissing();
            JsonObject e = new JsonObject();
            e.addProperty("total", meta.totalLinks());
            e.addProperty("loaded", meta.loadedLinks());
            e.addProperty("missing", Math.max(0, missing));
            e.addProperty("waiting", waitingRecipe);
            if (ghosts > 0) e.addProperty("ghosts", ghosts);
            JsonArray pos = new JsonArray();
            JsonArray dims = new JsonArray();
            JsonArray ghostFlags = new JsonArray();
            // Dimension names are listed only when the network spans several dimensions; an
            // out-of-range index gives a null entry.
            boolean multiDim = ev.dims.size() > 1;
            // Les fantomes ouvrent la liste : la premiere partie de la phrase les vise.
            List<LogisticsEval.NodeV> listed = new ArrayList<>();
            ArrayList<LogisticsEval.NodeV> ordered = new ArrayList<>(ghostLinks);
            ordered.addAll(farLinks);
            for (LogisticsEval.NodeV n : ordered) {
                // At most 20 positions are listed, ghosts first.
                if (listed.size() >= 20) break;
                listed.add(n);
                JsonArray a = new JsonArray();
                a.add(n.x); a.add(n.y); a.add(n.z);
                pos.add(a);
                // Because ghosts come first, exactly the first min(ghosts, 20) flags are true.
                // Example: 2 ghosts and 3 far links give true, true, false, false, false.
                ghostFlags.add(listed.size() <= ghosts);
                if (multiDim) dims.add(n.ldim >= 0 && n.ldim < ev.dims.size() ? ev.dims.get(n.ldim) : null);
            }
            e.add("unloaded", pos);
            if (ghosts > 0) e.add("unloadedGhost", ghostFlags);
            if (multiDim) e.add("dims", dims);
            // Critique seulement si le compte de Create bloque des jauges de recette
            // qui attendent en ce moment.
            boolean gaugesBlocked = missing > 0;
            // Severity 3 requires both a positive missing count and at least one waiting recipe
            // gauge; missing links with nothing waiting stay at 1.
            int sev = (gaugesBlocked && waitingRecipe > 0) ? 3 : 1;
            String hint;
            if (gaugesBlocked) {
                hint = f("Create compte %d liaison(s) de stock non chargée(s) sur %d : tant qu'il en "
                        + "manque une, les jauges d'usine de recette du réseau attendent et ne "
                        + "commandent rien (%d attendent en ce moment). Les jauges en "
                        + "réapprovisionnement ne sont jamais bloquées par cela : elles ne regardent "
                        + "que leur propre emballeur.", missing, meta.totalLinks(), waitingRecipe);
            } else {
                hint = f("%d liaison(s) de stock du réseau ne sont pas chargées, mais le compte de "
                         + "Create est à 0 : aucune jauge d'usine n'est bloquée. Seuls les "
                         + "inventaires de ces liaisons manquent au stock du réseau.", notLoaded);
            }
            if (ghosts > 0) {
                LogisticsEval.NodeV g0 = ghostLinks.get(0);
                hint += f(" %s dans un chunk chargé mais sans liaison : Create se souvient d'une "
                         + "liaison disparue (liaison fantôme). Pour l'oublier : réglez une liaison "
                         + "de stock sur la même fréquence (clic droit sur une liaison du réseau), "
                         + "posez-la exactement à cette position, puis cassez-la.",
                        ghosts == 1 ? f("La position (%d, %d, %d) est", g0.x, g0.y, g0.z)
                                    : f("%d positions (la première en (%d, %d, %d)) sont", ghosts, g0.x, g0.y, g0.z));
            }
            if (!farLinks.isEmpty()) {
                hint += ghosts > 0 ? " Les autres liaisons existent mais sont trop loin pour être "
                        + "chargées : un chunk loader les garde actives ; celles qui ne servent plus "
                        + "se cassent sur place."
                        : " Si une liaison est trop loin pour rester chargée, un chunk loader la "
                        + "garde active ; si elle ne sert plus, cassez-la sur place.";
            }
            // The counted amount is the mod's missing count when gauges are blocked, otherwise the
            // plain unloaded count. The issue is tied to the network id.
            s.add("linksUnloaded", sev, listed, e, hint, gaugesBlocked ? missing : notLoaded, netId, null);
        }

        // Cout serveur du reseau : les recalculs du stock sur la derniere fenetre.
        if (nw > 0) {
            LogisticsProbe.Window w0 = win.get(0);
            // Per-network probe data for window 0, keyed by the network's uuid; a network absent
            // from the probe gets no cost issue.
            LogisticsProbe.NetWin nwin = w0.nets().get(meta.uuid());
            if (nwin != null) {
                double sec = Math.max(0.05, w0.seconds());
                // Example: 15 rebuilds in a 5 s window give 3/s, which is above REBUILDS_PER_S, so
                // the issue fires.
                double perS = nwin.rebuilds() / sec;
                if (perS > REBUILDS_PER_S) {
                    // The probe names its top caller by probe key. If that key resolves to no
                    // gauge node, the hint shows "inconnue" and no node is attached.
                    LogisticsEval.NodeV payer = nwin.topPayer() == null
                            ? null : ev.gaugeByProbeKey.get(nwin.topPayer());
                    JsonObject e = new JsonObject();
                    e.addProperty("perS", r2(perS));
                    e.addProperty("msPerS", r2(nwin.nanos() / 1_000_000.0 / sec));
                    e.addProperty("accuratePerS", r2(nwin.accurate() / sec));
                    e.addProperty("gauge", payer == null ? null : payer.key);
                    e.addProperty("payerCount", nwin.topPayerCount());
                    String who = payer != null
                            ? f("(%d, %d, %d)", payer.x, payer.y, payer.z) : "inconnue";
                    String hint = f("Coût serveur, pour information (rien n'est cassé) : le stock du "
                            + "réseau est recalculé %.1f fois par seconde (%.2f ms/s), et chaque "
                            + "recalcul relit tous les inventaires liés. La jauge d'usine %s en "
                            + "déclenche le plus (%d fois en 5 s). La cadence des jauges est une "
                            + "config du serveur ; pour alléger : moins de jauges d'usine sur ce "
                            + "réseau, ou des stocks séparés en deux réseaux (liaisons sur une "
                            + "autre fréquence).", perS, nwin.nanos() / 1_000_000.0 / sec, who, nwin.topPayerCount());
                    // With no payer the node list is empty, so the Sink stores the issue without
                    // its foreign-node check.
                    s.add("summaryRebuilds", 2, payer == null ? List.of() : List.of(payer), e, hint, 1, netId,
                            payer == null ? null : Map.of("gauge", payer));
                }
            }
        }

        // Blocs les plus couteux du reseau (5 au plus).
        if (!blocks.isEmpty()) {
            List<Map.Entry<String, List<LogisticsEval.NodeV>>> bl = new ArrayList<>(blocks.entrySet());
            // Groups are ordered by the cost of their first node, highest first; only the top five
            // are reported.
            bl.sort((a, b) -> Double.compare(b.getValue().get(0).blockUs, a.getValue().get(0).blockUs));
            for (int i = 0; i < Math.min(5, bl.size()); i++) {
                List<LogisticsEval.NodeV> ns = bl.get(i).getValue();
                LogisticsEval.NodeV n = ns.get(0);
                // The displayed cost is passed through sig2 and then fmtSig2 for the French
                // rendering.
                double us = LogisticsEncoder.sig2(n.blockUs);
                // Severity 2 from EXPENSIVE_CRIT_US (200 µs/tick), otherwise 1.
                int sev = n.blockUs >= EXPENSIVE_CRIT_US ? 2 : 1;
                JsonObject e = new JsonObject();
                e.addProperty("us", us);
                e.addProperty("div", n.raw.div());
                e.addProperty("type", LogisticsModel.TNAME[n.type]);
                String hint = f("Coût serveur, pour information : ce bloc coûte environ %s " +
                                   "µs par tick", fmtSig2(us))
                        + (n.raw.div() > 1 ? " (le serveur le ralentit déjà un peu)" : "")
                        + (n.type == LogisticsModel.T_GAUGE ? ". Une jauge d'usine relit le stock du réseau à chaque "
                                + "cycle : moins de jauges sur des objets en très grande quantité "
                                + "allège le serveur."
                           : sev == 2 ? ". C'est un des blocs les plus coûteux du réseau." : ". À surveiller s'il y en a beaucoup.");
                // Identified by its dimension:x:y:z group key, so co-located nodes share one
                // issue.
                s.add("expensiveBlock", sev, List.copyOf(ns), e, hint, 1,
                        bl.get(i).getKey(), null);
            }
        }

        // Blocs ralentis par le serveur : une seule information (sev 1) par reseau.
        if (!throttled.isEmpty()) {
            // One informational issue per network, however many nodes are throttled.
            JsonObject e = new JsonObject();
            e.addProperty("nodes", throttled.size());
            e.addProperty("maxDiv", maxDiv);
            e.addProperty("backoffGauges", backoffGauges);
            String hint = f("Le serveur ralentit un peu %d bloc(s) actif(s) de ce réseau quand il "
                    + "est chargé (%d jauge(s) d'usine espacent leurs essais) : c'est normal, les "
                    + "livraisons prennent quelques secondes de plus. Rien à faire de votre côté.", throttled.size(), backoffGauges);
            // The attached list stops at MAX_LISTED_NODES, but the counted amount passed to the
            // Sink is the full size.
            List<LogisticsEval.NodeV> listed = throttled.size() > MAX_LISTED_NODES
                    ? List.copyOf(throttled.subList(0, MAX_LISTED_NODES)) : List.copyOf(throttled);
            s.add("ctcThrottle", 1, listed, e, hint, throttled.size(), netId, null);
        }

        // Order matters. portsAndChains looks up packager issues stored by the loop above, and
        // routingStale depends on nothing earlier.
        portsAndChains(s, ev, prev, now);
        addresses(s, ev);
        ground(s, ev, netId);
        routingStale(s, ev, prev, now);

        // Includes severity and counts of issues that the per-rule cap kept out of ev.issues.
        ev.ruleSummary.putAll(s.counts);
    }

    // ==== routage pas encore propage ====
    static final int ROUTE_STALE_TICKS = 200;         // au-dela, l'adresse manquante est signalee
    /**
     * Bounds the routeMissing map carried to the next evaluation; entries past it get no
     * remembered first-seen time.
     */
    static final int MAX_ROUTE_MISSING = 4096;        // borne de routeMissing
    /** Phrase ajoutee aux diagnostics d'un port qui n'appartient a aucun reseau. */
    static final String ORPHAN_HINT =
        " Ce port n'appartient à aucun réseau logistique (aucun emballeur d'un "
        + "réseau en dessous, aucune adresse envoyée par un réseau ne correspond "
        + "à son filtre) : il est partagé par la chaîne et apparaît dans chaque "
        + "réseau qui utilise cette chaîne.";
    static final int PORT_PERSIST_TICKS = 100;        // portBackedUp : crapauport qui se remplit depuis
    static final int UNPACK_PERSIST_TICKS = 1200;     // portBackedUp : meme duree si l'emballeur deballe sans arret
    static final int UNPACK_SAMPLE_TICKS = 90;  // intervalle entre deux releves de deballage
    /**
     * Twelve samples, taken at least 90 ticks apart, cover at least 1080 ticks of unpack history
     * for duty().
     */
    static final int UNPACK_WINDOW = 12;        // releves gardes
    /**
     * The verdict starts at 50 %. Once relaxed it holds down to 35 %, and when the port issue was
     * already shown without it, switching needs 65 %.
     */
    static final int UNPACK_DUTY_PCT = 50;      // part des releves occupes a deballer
    static final int UNPACK_KEEP_PCT = 35;      // hysteresis : seuil pour garder le verdict
    static final int UNPACK_SWITCH_PCT = 65;    //   seuil une fois le diagnostic deja montre
    static final int PORT_FAIL_MEMORY_TICKS = 200;    // un echec d'export reste compte pendant cette duree
    static final int STOPPED_KEYS = 8;         // roues listees nominativement, au-dela : le compte

    static final String GROUND_CAUSES =
        "Causes possibles : une roue à chaîne roulante, une chaîne, un crapauport "
        + "à colis ou un emballeur cassé avec des colis dessus ; un crapauport qui "
        + "pose un colis sur une connexion retirée pendant son animation ; un "
        + "crapauport qui rattrape un colis juste quand il devient plein ; un colis "
        + "lancé par un joueur ou un distributeur.";

    /** Roues a chaine roulante dont la table de routage ne connait pas encore
     *  l'adresse d'un port d'entree du meme reseau de chaines, depuis plus de
     *  {@link #ROUTE_STALE_TICKS}. */
    private static void routingStale(Sink s, LogisticsEval.NetEval ev, LogisticsEval.NetEval prev, long now) {
        // ports d'entree par composante, puis par filtre d'adresse
        HashMap<Integer, LinkedHashMap<String, List<LogisticsEval.NodeV>>> byComp = null;
        // First pass: accepting ports that target a chain they really connect to, grouped by chain
        // component and then by address filter.
        for (LogisticsEval.NodeV n : ev.nodes) {
            if (n.raw instanceof LogisticsModel.PortRaw p
                    && p.accepts() && p.targetKind() == LogisticsModel.TARGET_CHAIN && n.chainKey != null && n.comp >= 0) {
                LogisticsEval.NodeV c = ev.byKey.get(n.chainKey);
                if (c != null && c.raw instanceof LogisticsModel.ChainRaw cr
                        && (p.connection() == Long.MIN_VALUE || hasConn(cr, p.connection()))) {
                    String addr = p.address();
                    // Filters of 256 characters or more are left out of the check.
                    if (addr != null && addr.length() < 256) {
                        if (byComp == null) byComp = new HashMap<>();
                        byComp.computeIfAbsent(n.comp, k -> new LinkedHashMap<>())
                                .computeIfAbsent(addr, k -> new ArrayList<>(2)).add(n);
                    }
                }
            }
        }
        // No candidate port means nothing is written to ev.routeMissing, so earlier first-seen
        // times are not carried forward.
        if (byComp == null) return;
        for (LogisticsEval.NodeV n : ev.nodes) {
            // Only chain wheels with a known route table and a component are checked.
            if (n.type != LogisticsModel.T_CHAIN || n.routes == null || n.routes.ports() == null || n.comp < 0) continue;
            LinkedHashMap<String, List<LogisticsEval.NodeV>> ports = byComp.get(n.comp);
            if (ports == null) continue;
            ArrayList<LogisticsEval.NodeV> missing = null;
            ArrayList<String> filters = null;
            for (Map.Entry<String, List<LogisticsEval.NodeV>> e : ports.entrySet()) {
                // A filter already present in this wheel's route table is reachable from here.
                if (n.routes.ports().contains(e.getKey())) continue;
                String k = n.key + "|" + e.getKey();
                // Carries the first time this wheel/filter pair was seen missing. A new pair
                // starts at now and becomes reportable 200 ticks later, e.g. first seen 1000,
                // reported from now 1200.
                Long since = prev == null ? null : prev.routeMissing.get(k);
                if (since == null) since = now;
                // When the map is full the pair is not stored, so the next evaluation restarts its
                // clock at that evaluation's now.
                if (ev.routeMissing.size() < MAX_ROUTE_MISSING) ev.routeMissing.put(k, since);
                if (now - since < ROUTE_STALE_TICKS) continue;
                if (missing == null) {
                    missing = new ArrayList<>();
                    filters = new ArrayList<>();
                }
                for (LogisticsEval.NodeV pn : e.getValue()) {
                    // At most MAX_LISTED_NODES ports and 10 filters are kept across all missing
                    // filters of this wheel.
                    if (missing.size() < MAX_LISTED_NODES) missing.add(pn);
                }
                if (filters.size() < 10) filters.add(LogisticsEval.disp(e.getKey()));
            }
            if (missing == null) continue;
            JsonObject evidence = new JsonObject();
            evidence.add("missing", new JsonArray());
            evidence.add("filters", strings(filters));
            evidence.addProperty("entries", n.routes.total());
            LogisticsEval.NodeV first = missing.get(0);
            String hint = f("La table de routage de Create n'a pas encore atteint ce point : cette "
                    + "roue à chaîne roulante ne connaît pas %s (« %s »%s) alors qu'elle est sur le "
                    + "même réseau de chaînes. Les colis pour cette adresse qui passent ici ne savent "
                    + "pas encore où sortir. Normal quelques secondes après la pose d'un port ou un "
                    + "chargement de chunks ; si cela dure, vérifiez que toutes les roues à chaîne "
                    + "roulante entre les deux sont chargées et reliées (la rotation n'est pas "
                    + "nécessaire pour cela).",
                    missing.size() > 1 ? f("%d ports", missing.size())
                                       : f("le port en (%d, %d, %d)", first.x, first.y, first.z),
                    LogisticsEval.shown(filters.get(0)),
                    filters.size() > 1 ? f(" et %d autre(s)", filters.size() - 1) : "");
            // The wheel itself first, then at most 10 of the missing ports; the full port list
            // goes into evNodeLists.
            ArrayList<LogisticsEval.NodeV> nodes = new ArrayList<>(Math.min(11, missing.size() + 1));
            nodes.add(n);
            for (LogisticsEval.NodeV pn : missing) {
                if (nodes.size() < 11) nodes.add(pn);
            }
            s.add("routingStale", 1, nodes, evidence, hint, 1, n.key, null, Map.of("missing", List.copyOf(missing)));
        }
    }

    /**
     * Linear scan of the wheel's connections for one with this exact offset.
     */
    private static boolean hasConn(LogisticsModel.ChainRaw c, long off) {
        for (LogisticsModel.ChainConn cn : c.conns()) if (cn.off() == off) return true;
        return false;
    }

    /** Suivi du deballage d'un emballeur : un bit par releve (le plus recent en bit 0). */
    record UnpackT(long last, int bits, int n, boolean relaxed) {
        /** part (%) des derniers releves ou l'emballeur deballait */
        int duty() {
            // Only the latest min(n, 12) bits count. Example: n 5, bits 0b10110 -> 3 of 5 -> 60;
            // with n 20 the window is 12.
            int w = Math.min(n, UNPACK_WINDOW);
            return w == 0 ? 0 : Integer.bitCount(bits & (1 << w) - 1) * 100 / w;
        }

        /** deballage vu sur l'un des deux derniers releves */
        boolean recent() { return (bits & 3) != 0; }
    }

    /** Releve du deballage de l'emballeur du dessous, au plus un par
     *  {@link #UNPACK_SAMPLE_TICKS} ; null si ce n'est pas un emballeur. */
    private static UnpackT unpackTrack(LogisticsEval.NetEval ev, LogisticsEval.NetEval prev,
                                       LogisticsEval.NodeV below, long now) {
        // Null when nothing is below or the node below is not a packager; callers treat that as no
        // unpacking data.
        if (below == null || !(below.raw instanceof LogisticsModel.PackRaw pack)) return null;
        // One sample per packager per evaluation, even when several ports sit above the same
        // packager.
        UnpackT t = ev.unpackSeen.get(below.key);
        if (t != null) return t;
        UnpackT old = prev == null ? null : prev.unpackSeen.get(below.key);
        // A sample under 90 ticks old is reused unchanged. If the clock went backwards (now
        // earlier than last), a new sample is taken instead.
        if (old != null && now - old.last() < UNPACK_SAMPLE_TICKS && now >= old.last()) {
            t = old;
        } else {
            // Shifts the newest unpack state into bit 0 and keeps 30 bits; n saturates at 30 and
            // the relaxed verdict carries over.
            t = new UnpackT(now, ((old == null ? 0 : old.bits()) << 1 | (pack.unpacking() ? 1 : 0)) & 0x3fffffff,
                    Math.min(30, (old == null ? 0 : old.n()) + 1), old != null && old.relaxed());
        }
        // Capped at 4096 entries; beyond that the sample lives only in this call's return value.
        if (ev.unpackSeen.size() < 4096) ev.unpackSeen.put(below.key, t);
        return t;
    }

    /** L'inventaire ou l'emballeur deballe est presque plein. */
    private static boolean targetNearFull(LogisticsEval.NetEval ev, LogisticsEval.NodeV pack) {
        // The packager's inventory is found through invKey; an unknown inventory, zero slots or a
        // negative item count all give false.
        LogisticsEval.NodeV inv = pack != null && pack.invKey != null ? ev.byKey.get(pack.invKey) : null;
        if (inv != null && inv.raw instanceof LogisticsModel.InvRaw ir && ir.slots() > 0 && ir.items() >= 0) {
            // Example with 27 slots: 25 used slots gives 250 >= 243, so it counts as near full;
            // the second test compares the total held against slots * 58.
            return ir.items() * 10 >= ir.slots() * 9 || ir.total() >= ir.slots() * 58L;
        }
        return false;
    }

    // ==== crapauports et chaines ====

    private static void portsAndChains(Sink s, LogisticsEval.NetEval ev, LogisticsEval.NetEval prev, long now) {
        for (LogisticsEval.NodeV n : ev.nodes) {
            if (n.raw instanceof LogisticsModel.PortRaw p) {
                // Example: 9 slots warn at 20/3 = 6 filled; 18 slots use PORT_FILLED_WARN.
                int warnAt = p.slots() == 18 ? PORT_FILLED_WARN : (p.slots() * 2 + 2) / 3;
                // A value of 1 is a failure now, and a negative value means unknown (the evidence
                // then reports null).
                boolean failed = p.failedExport() == 1;
                boolean full = p.backedUp();
                // A failed export stays in effect for PORT_FAIL_MEMORY_TICKS. Example: failure at
                // 1000 still counts at 1150 but not at 1250, after which its key is no longer
                // written.
                Long lastFail = prev == null ? null : prev.portPersist.get(n.key + "|failed");
                long failAt = failed ? now : lastFail == null ? Long.MIN_VALUE : lastFail;
                boolean failing = failAt != Long.MIN_VALUE && now - failAt <= PORT_FAIL_MEMORY_TICKS;
                if (failing && ev.portPersist.size() < 4096) ev.portPersist.put(n.key + "|failed", failAt);
                // Ports with no slots are skipped; a port qualifies when it fills past warnAt, is
                // backed up, or failed recently.
                if (p.slots() > 0 && (p.filled() >= warnAt || full || failing)) {
                    String pk = n.key + "|port";
                    // since is the first evaluation in which the port qualified, carried forward
                    // as long as it keeps qualifying.
                    Long first = prev == null ? null : prev.portPersist.get(pk);
                    long since = first == null ? now : first;
                    if (ev.portPersist.size() < 4096) ev.portPersist.put(pk, since);
                    // True when the port issue was emitted in the previous evaluation; this drives
                    // the unpack hysteresis.
                    boolean shown = prev != null && prev.portPersist.containsKey(n.key + "|shown");
                    LogisticsEval.NodeV belowP = n.packBelowKey == null ? null : ev.byKey.get(n.packBelowKey);
                    // A packager with queued or held output is shipping rather than unpacking, so
                    // no unpack sample is taken for it.
                    boolean shipping = belowP != null && belowP.raw instanceof LogisticsModel.PackRaw y
                            && (y.queue() > 0 || y.heldBox());
                    UnpackT ut = shipping ? null : unpackTrack(ev, prev, belowP, now);
                    int duty = ut == null ? 0 : ut.duty();
                    // pacing means some unpacking was seen within the sample window.
                    boolean pacing = ut != null && duty > 0;
                    boolean invFull = pacing && targetNearFull(ev, belowP);
                    // A near-full target inventory overrides the relaxed verdict. Otherwise a
                    // relaxed packager stays relaxed at 35 %, and a new verdict needs 50 % (65 %
                    // if already shown) plus unpacking in one of the last two samples.
                    boolean relaxed = pacing && !invFull
                            && (ut.relaxed() ? duty >= UNPACK_KEEP_PCT
                                             : duty >= (shown ? UNPACK_SWITCH_PCT : UNPACK_DUTY_PCT) && ut.recent());
                    // Writes a changed verdict back so the next evaluation starts from it.
                    if (ut != null && ut.relaxed() != relaxed && ev.unpackSeen.size() < 4096) {
                        ev.unpackSeen.put(belowP.key, new UnpackT(ut.last(), ut.bits(), ut.n(), relaxed));
                    }
                    // A full port is never treated as mere unpack pacing.
                    boolean unpacking = relaxed && !full;
                    // Needs a first-seen time from the previous evaluation. The wait is
                    // PORT_PERSIST_TICKS, or UNPACK_PERSIST_TICKS while unpacking unless already
                    // shown. Example: unpacking since 1000 with no prior display is reported from
                    // 2200.
                    boolean persisted = first != null
                            && (now - since >= (unpacking ? UNPACK_PERSIST_TICKS : PORT_PERSIST_TICKS) || unpacking && shown);
                    if (full || persisted) {
                        if (ev.portPersist.size() < 4096) ev.portPersist.put(n.key + "|shown", now);
                        // Unpack pacing or a slowly filling port gives 2; a full port or a recent
                        // export failure gives 3.
                        int sev = unpacking ? 2 : !full && !failing ? 2 : 3;
                        JsonObject e = new JsonObject();
                        e.addProperty("filled", p.filled());
                        e.addProperty("slots", p.slots());
                        e.addProperty("failedExport", p.failedExport() < 0 ? null : failing);
                        e.addProperty("sinceTicks", q100(now - since));
                        if (pacing) e.addProperty("unpackDuty", duty);
                        LogisticsEval.NodeV below = n.packBelowKey == null ? null : ev.byKey.get(n.packBelowKey);
                        // emballeur du dessous occupe a expedier : il ne deballe rien
                        LogisticsModel.PackRaw bp = failing && !p.postbox() && below != null
                                && below.raw instanceof LogisticsModel.PackRaw x && (x.queue() > 0 || x.heldBox())
                                ? x : null;
                        String hint;
                        // The branches are tried in order and the first match picks the hint; only
                        // the first three set the unpack flags in the evidence.
                        if (unpacking) {
                            e.addProperty("unpacking", true);
                            hint = f("L'emballeur du dessous déballe sans arrêt (vu en train de déballer à %d %% "
                                    + "des relevés) : Create lui fait déballer un colis à la fois (une animation "
                                    + "d'une seconde, pendant laquelle il refuse le suivant) et %d colis attendent "
                                    + "dans ce crapauport depuis %s. Ce n'est pas un coffre plein : les colis "
                                    + "arrivent plus vite qu'un par seconde. Si ça dure, ajoutez un autre emballeur "
                                    + "(avec son crapauport) pour cette adresse, ou envoyez moins de petits colis "
                                    + "(des commandes regroupées).",
                                    duty, p.filled(),
                                    now - since >= 1200 ? "plus d'une minute" : dur(Math.max(1, (now - since) / 20)));
                        } else if (full && relaxed && !p.postbox()) {
                            e.addProperty("unpacking", true);
                            hint = f("Ce crapauport à colis est plein (%d/%d) : la chaîne ne lui donne plus rien, "
                                    + "les colis pour son adresse tournent en attendant. L'emballeur du dessous "
                                    + "déballe (vu en train de déballer à %d %% des relevés) mais Create ne lui "
                                    + "fait déballer qu'un colis par seconde : la rafale arrive plus vite.%s Si ça "
                                    + "revient souvent, ajoutez un autre emballeur (avec son crapauport) pour cette "
                                    + "adresse, ou regroupez les commandes.",
                                    p.filled(), p.slots(), duty,
                                    invFull ? " Son inventaire cible est aussi presque plein : videz-le ou agrandissez-le." : "");
                        } else if (pacing && !p.postbox()) {
                            e.addProperty("unpackSlow", true);
                            hint = f("Ce crapauport à colis n'arrive plus à vider ses colis dans l'emballeur du "
                                    + "dessous (%d en attente) alors que l'emballeur déballe (vu en train de "
                                    + "déballer à %d %% des relevés). %s",
                                    p.filled(), duty,
                                    invFull
                                    ? "L'inventaire où il déballe est presque plein : l'emballeur refuse les colis "
                                      + "qu'il ne peut plus y vider. Videz-le ou agrandissez-le."
                                    : "Deux causes possibles : l'inventaire où il déballe se remplit (il refuse "
                                      + "alors les colis qu'il ne peut plus y vider), ou les colis arrivent plus "
                                      + "vite que Create ne les déballe (un par seconde). Regardez d'abord cet "
                                      + "inventaire.");
                        } else if (bp != null) {
                            e.addProperty("packagerBusy", true);
                            hint = f("Ce crapauport à colis n'arrive plus à vider ses colis dans l'emballeur du "
                                    + "dessous (%d en attente) : l'emballeur est occupé à expédier (%s), et Create "
                                    + "ne lui fait rien déballer tant qu'il a un colis prêt ou une file de sortie. "
                                    + "C'est une conséquence : réglez d'abord l'emballeur ; le crapauport se "
                                    + "videra ensuite seul.",
                                    p.filled(),
                                    bp.queue() > 0 ? f("%d colis en file", bp.queue())
                                                   : "un colis prêt attend d'être pris");
                        } else if (p.postbox()) {
                            hint = full
                                    ? f("Cette boîte aux lettres est pleine (%d/%d) : les trains ne peuvent plus y "
                                        + "déposer de colis. Videz-la (entonnoir, emballeur en dessous).",
                                        p.filled(), p.slots())
                                    : f("Cette boîte aux lettres se remplit (%d/%d) plus vite qu'elle n'est vidée. "
                                        + "Videz-la (entonnoir, emballeur en dessous).",
                                        p.filled(), p.slots());
                        } else if (full) {
                            hint = f("Ce crapauport à colis est plein (%d/%d) : la chaîne ne lui donne plus rien, "
                                    + "les colis pour son adresse tournent en attendant. Il vide ses colis dans le "
                                    + "bloc juste en dessous : ce bloc doit pouvoir les recevoir.",
                                    p.filled(), p.slots());
                        } else if (failing) {
                            hint = f("Ce crapauport à colis n'arrive plus à vider ses colis dans le bloc du dessous "
                                    + "(%d en attente) : ce bloc les refuse (coffre plein, ou emballeur qui ne peut "
                                    + "pas déballer le colis parce que l'inventaire où il déballe est plein).",
                                    p.filled());
                        } else {
                            hint = f("Ce crapauport à colis se remplit (%d/%d) depuis plus de 5 s : ses colis "
                                    + "s'accumulent plus vite que le bloc du dessous ne les reçoit.",
                                    p.filled(), p.slots());
                        }
                        if (n.orphan) {
                            e.addProperty("orphan", true);
                            hint += ORPHAN_HINT;
                        }
                        LogisticsEval.IssueV iv = s.add("portBackedUp", sev,
                                bp != null ? List.of(n, below) : List.of(n), e, hint, 1, null,
                                bp != null ? Map.of("packager", below) : null);
                        // Links to the packager's saturated issue, or else its stuck-box issue,
                        // when one was stored earlier in this evaluation.
                        if (iv != null && bp != null) {
                            // la cause est le diagnostic de l'emballeur du dessous
                            LogisticsEval.IssueV root = issueByIdent(ev, "packagerSaturated|" + below.key);
                            if (root == null) root = issueByIdent(ev, "packagerStuckBox|" + below.key);
                            if (root != null) iv.causedBy = root.ident;
                        }
                    }
                }
                // A postbox lacks a target when targetKind is TARGET_NONE. A port lacks one when
                // targetKind is anything but TARGET_CHAIN, or when its target no longer exists.
                boolean noTarget = p.postbox() ? p.targetKind() == LogisticsModel.TARGET_NONE : p.targetKind() != LogisticsModel.TARGET_CHAIN || p.dangling();
                if (noTarget) {
                    String hint = p.postbox()
                            ? "Cette boîte aux lettres n'est reliée à aucune station de train : les trains ne "
                              + "peuvent ni y déposer ni y prendre de colis. Create choisit la cible avant la "
                              + "pose : cassez-la, faites un clic droit sur une station de train avec la boîte "
                              + "aux lettres en main, puis reposez-la à proximité."
                            : (p.dangling()
                               ? "Ce crapauport à colis vise une roue à chaîne roulante (ou une chaîne) qui "
                                 + "n'existe plus : il ne peut ni envoyer ni recevoir de colis."
                               : "Ce crapauport à colis n'est relié à aucune roue à chaîne roulante : il ne "
                                 + "peut ni envoyer ni recevoir de colis.")
                              + " Create choisit la cible avant la pose : cassez-le, faites un clic droit sur "
                              + "une roue à chaîne roulante (ou sur la chaîne) avec le crapauport en main, puis "
                              + "reposez-le à quelques blocs, au-dessus de son emballeur.";
                    LogisticsEval.NodeV below = n.packBelowKey == null ? null : ev.byKey.get(n.packBelowKey);
                    // Severity rises to 2 when the packager below has output waiting for this
                    // port.
                    boolean blocks = below != null && below.raw instanceof LogisticsModel.PackRaw bp
                            && (bp.queue() > 0 || bp.heldBox());
                    JsonObject e = new JsonObject();
                    if (p.dangling()) e.addProperty("dangling", true);
                    s.add("portNoTarget", blocks ? 2 : 1, List.of(n), e,
                            n.orphan ? hint + ORPHAN_HINT : hint, 1);
                }
                continue;
            }
            // Only turning wheels are checked for congestion; stopped ones are covered by
            // chainStopped.
            if (n.raw instanceof LogisticsModel.ChainRaw c && c.speed() != 0f) {
                int cap = Math.max(1, c.capacity());
                int load = c.looping() + c.travelEntries();
                // Fires at 80 % of capacity. Example: cap 10, load 8 gives 40 >= 40 and severity
                // 2; load 10 gives severity 3.
                if (load * 5 >= cap * 4) {
                    JsonObject e = congestion(load, cap, null, null);
                    e.addProperty("looping", c.looping());
                    e.addProperty("travelEntries", c.travelEntries());
                    e.addProperty("effective", Math.max(0, cap - c.travelEntries()));
                    s.add("chainCongested", load >= cap ? 3 : 2, List.of(n), e,
                            congestHint(load, c.looping(), c.travelEntries(), cap), 1, n.key + "|loop", null);
                }
            }
        }
        // trafic sur les chaines entre deux roues qui tournent
        for (LogisticsEval.EdgeV e : ev.edges) {
            // Chain edges with a positive capacity carrying at least 80 % of it.
            if (!"chain".equals(e.k()) || e.cap() <= 0 || e.packages() * 5 < e.cap() * 4) continue;
            LogisticsEval.NodeV a = ev.byKey.get(e.a());
            LogisticsEval.NodeV b = ev.byKey.get(e.b());
            // Skipped when an end is missing from the evaluation or stopped.
            if (a == null || b == null || stopped(a) || stopped(b)) continue;
            // Offset from wheel a to wheel b, stored as the connection in the evidence.
            int[] off = {b.x - a.x, b.y - a.y, b.z - a.z};
            String hint = f("%d colis circulent sur cette chaîne (deux sens). Create ne limite pas le nombre "
                    + "de colis sur une chaîne : la limite de %d s'applique à chaque roue à chaîne roulante "
                    + "(colis qui tournent dessus + une place réservée par connexion déjà utilisée). Simple "
                    + "indication de trafic, à surveiller si les roues aux deux bouts sont elles-mêmes "
                    + "saturées.", e.packages(), e.cap());
            s.add("chainCongested", 1, List.of(a, b), congestion(e.packages(), e.cap(), off, b), hint, 1,
                    a.key + "|" + b.key, Map.of("to", b));
        }
        // colis qui tournent sans sortir, regroupes par roue (le plus ancien en preuve)
        LinkedHashMap<String, LogisticsModel.PkgRaw[]> oldest = new LinkedHashMap<>();
        HashMap<String, int[]> counts = new HashMap<>();
        for (LogisticsModel.PkgRaw p : ev.raw.packages()) {
            // Only packages with no destination position, looping past LOOP_WARN_TICKS, in a
            // dimension mapped into this evaluation.
            if (p.to() != Long.MIN_VALUE || p.loopTicks() <= LOOP_WARN_TICKS || p.dim() < 0
                    || p.dim() >= ev.g2l.length || ev.g2l[p.dim()] < 0) continue;
            // Key of the wheel the package sits on; packages on wheels outside this evaluation are
            // dropped.
            String ck = LogisticsEval.key('n', ev.g2l[p.dim()], p.on(), -1);
            if (!ev.byKey.containsKey(ck)) continue;
            LogisticsModel.PkgRaw[] o1 = oldest.computeIfAbsent(ck, k -> new LogisticsModel.PkgRaw[1]);
            // Keeps the longest-looping package per wheel as the evidence example.
            if (o1[0] == null || p.loopTicks() > o1[0].loopTicks()) o1[0] = p;
            counts.computeIfAbsent(ck, k -> new int[1])[0]++;
        }
        for (Map.Entry<String, LogisticsModel.PkgRaw[]> en : oldest.entrySet()) {
            LogisticsEval.NodeV n = ev.byKey.get(en.getKey());
            LogisticsModel.PkgRaw p = en.getValue()[0];
            int cnt = counts.get(en.getKey())[0];
            long ticks = q100(p.loopTicks());
            JsonObject e = new JsonObject();
            e.addProperty("ageTicks", ticks);
            e.addProperty("addr", p.addr());
            e.addProperty("item", p.item());
            e.addProperty("packages", cnt);
            e.addProperty("chain", n.key);
            boolean stopped = stopped(n);
            e.addProperty("stopped", stopped);
            String who = cnt > 1
                    ? f("%d colis (le plus ancien adressé à « %s »)", cnt, addrFr(p.addr()))
                    : f("Un colis adressé à « %s »", addrFr(p.addr()));
            String hint = stopped
                    ? f("%s %s immobile%s sur cette roue à chaîne roulante depuis %s : la roue est à l'arrêt, "
                        + "les colis ne peuvent ni avancer ni sortir. Ils repartent seuls dès qu'elle tourne "
                        + "(voir « chaîne à l'arrêt »).",
                        who, cnt > 1 ? "sont" : "est", cnt > 1 ? "s" : "", dur(Math.max(30, ticks / 20)))
                    : f("%s tourne%s sur cette roue à chaîne roulante depuis %s sans en sortir", who,
                        cnt > 1 ? "nt" : "", dur(Math.max(30, ticks / 20)))
                      + ". Create fait tourner un colis quand aucun port de ce réseau de chaînes n'accepte son "
                      + "adresse, quand la roue suivante est pleine, ou quand le crapauport de destination est "
                      + "plein ou en pleine animation. Vérifiez l'adresse du colis et les filtres des "
                      + "crapauports à colis.";
            // Severity follows the oldest package: 3 past LOOP_CRIT_TICKS, otherwise 2. The
            // counted amount is the number of packages.
            LogisticsEval.IssueV iv = s.add("packageLooping", p.loopTicks() > LOOP_CRIT_TICKS ? 3 : 2,
                    List.of(n), e, hint, cnt, null, Map.of("chain", n));
            // Packages on a stopped wheel point to that component's chainStopped issue.
            if (iv != null && stopped) iv.causedBy = ev.stoppedComp.get(n.comp);
        }
    }

    /**
     * Linear scan returning the first issue with this ident, or null.
     */
    private static LogisticsEval.IssueV issueByIdent(LogisticsEval.NetEval ev, String ident) {
        for (LogisticsEval.IssueV i : ev.issues) if (i.ident.equals(ident)) return i;
        return null;
    }

    /** Roue a chaine roulante a l'arret. */
    static boolean stopped(LogisticsEval.NodeV n) {
        // Speed must be exactly zero; null or non-chain nodes are never stopped.
        return n != null && n.raw instanceof LogisticsModel.ChainRaw c && c.speed() == 0f;
    }

    // ==== roues a chaine roulante a l'arret ====

    /** Un diagnostic par reseau de chaines (composante) dont des roues sont a
     *  l'arret, avec la cause cinetique lue sur les roues. */
    private static void chainStopped(Sink s, LogisticsEval.NetEval ev) {
        // par composante : roues, colis dessus, ports, ports avec emballeur
        TreeMap<Integer, ArrayList<LogisticsEval.NodeV>> stopped = null;
        // Per component: [0] wheels, [1] packages looping or travelling on them, [2] non-postbox
        // ports bound to a chain, [3] those ports with a packager below.
        HashMap<Integer, int[]> stats = new HashMap<>();
        for (LogisticsEval.NodeV n : ev.nodes) {
            if (!(n.raw instanceof LogisticsModel.ChainRaw c) || n.comp < 0) continue;
            int[] st = stats.computeIfAbsent(n.comp, k -> new int[4]);
            st[0]++;
            st[1] += c.looping() + c.travelling();
            if (c.speed() == 0f) {
                if (stopped == null) stopped = new TreeMap<>();
                stopped.computeIfAbsent(n.comp, k -> new ArrayList<>()).add(n);
            }
        }
        // No stopped wheel anywhere, so no per-component stats are needed.
        if (stopped == null) return;
        for (LogisticsEval.NodeV n : ev.nodes) {
            if (!(n.raw instanceof LogisticsModel.PortRaw p)
                    || p.postbox() || n.chainKey == null || n.comp < 0) continue;
            int[] st = stats.get(n.comp);
            if (st == null) continue;
            st[2]++;
            if (n.packBelowKey != null) st[3]++;
        }
        // TreeMap iterates components in ascending order.
        for (var en : stopped.entrySet()) {
            ArrayList<LogisticsEval.NodeV> l = en.getValue();
            // Sorting by key makes the first wheel, and so the "comp:" ident, stable between
            // evaluations.
            l.sort((a, b) -> a.key.compareTo(b.key));
            int[] st = stats.get(en.getKey());
            boolean over = false, noSrc = false;
            for (LogisticsEval.NodeV n : l) {
                LogisticsModel.ChainRaw c = (LogisticsModel.ChainRaw) n.raw;
                // Overstress on any stopped wheel takes priority over a missing source; if neither
                // flag is set the cause stays unknown.
                over |= c.over();
                noSrc |= !c.src() || c.theo() == 0f;
            }
            String cause = over ? "overstressed" : noSrc ? "noSource" : "unknown";
            JsonObject e = new JsonObject();
            e.addProperty("cause", cause);
            e.addProperty("wheels", l.size());
            e.addProperty("total", st[0]);
            e.add("keys", new JsonArray());
            e.addProperty("ports", st[2]);
            e.addProperty("packagers", st[3]);
            e.addProperty("packages", st[1]);
            boolean one = l.size() == 1;
            // The wording depends on whether every wheel of the component is stopped or only some.
            String what = l.size() == st[0]
                    ? (one ? "La roue à chaîne roulante de ce réseau de chaînes est à l'arrêt"
                            : f("Les %d roues à chaîne roulante de ce réseau de chaînes sont à l'arrêt", l.size()))
                    : f("%d roue%s à chaîne roulante sur %d de ce réseau de chaînes %s à l'arrêt",
                            l.size(), one ? "" : "s", st[0], one ? "est" : "sont");
            String why = switch (cause) {
                case "overstressed" -> "le réseau cinétique est surmené (les Lunettes d'ingénieur "
                        + "affichent « Surmenée ») : il demande plus de stress que ses sources n'en "
                        + "fournissent. Ajoutez des sources ou ralentissez les machines qui "
                        + "consomment le plus.";
                case "noSource" -> "aucune source de rotation ne les entraîne (moteur arrêté ou "
                        + "réglé sur 0 tr/min, roue à eau ou moulin à vent sans débit, embrayage "
                        + "alimenté en redstone, axe cassé). Un inverseur de rotation alimenté ne "
                        + "coupe pas la rotation : il l'inverse.";
                default -> "Create ne signale ni surmenage ni absence de source : le temps du "
                        + "monde est peut-être gelé.";
            };
            String hint = what + " : " + why
                    + f(" Tant qu'%s, aucun colis n'avance et les crapauports à "
                        + "colis ne peuvent plus rien y poser (%d port(s), %d colis dessus). Les colis "
                        + "repartent seuls dès que la rotation revient.",
                        one ? "elle ne tourne pas" : "elles ne tournent pas", st[2], st[1]);
            List<LogisticsEval.NodeV> keys = l.size() > STOPPED_KEYS
                    ? List.copyOf(l.subList(0, STOPPED_KEYS)) : List.copyOf(l);
            List<LogisticsEval.NodeV> nodes = l.size() > MAX_LISTED_NODES
                    ? List.copyOf(l.subList(0, MAX_LISTED_NODES)) : List.copyOf(l);
            // ident par composante : la premiere roue a l'arret par cle
            LogisticsEval.IssueV iv = s.add("chainStopped",
                    st[2] <= 0 && st[1] <= 0 ? 1 : 3,
                    nodes, e, hint, 1, "comp:" + l.get(0).key, null,
                    Map.of("keys", keys));
            // les diagnostics causes par ces roues pointent vers celui-ci
            if (iv != null) ev.stoppedComp.put(en.getKey(), iv.ident);
        }
    }

    /** Cause d'un emballeur bloque : le crapauport au-dessus et la roue qu'il vise,
     *  chacun optionnel. Partagee par packagerSaturated et packagerStuckBox. */
    record PackCause(String cause, LogisticsEval.NodeV frog, LogisticsEval.NodeV chain) {

        /**
         * The packager first, then the port and the wheel when known; the Sink's foreign check
         * sees all three.
         */
        List<LogisticsEval.NodeV> nodes(LogisticsEval.NodeV pack) {
            ArrayList<LogisticsEval.NodeV> l = new ArrayList<>(3);
            l.add(pack);
            if (frog != null) l.add(frog);
            if (chain != null) l.add(chain);
            return l;
        }

        /** null sans crapauport au-dessus */
        Map<String, LogisticsEval.NodeV> evNodes() {
            if (frog == null) return null;
            HashMap<String, LogisticsEval.NodeV> m = new HashMap<>(2);
            m.put("frog", frog);
            if (chain != null) m.put("chain", chain);
            return m;
        }

        /** ident du diagnostic chainStopped de la roue, si c'est la cause. */
        String causedBy(LogisticsEval.NetEval ev) {
            return "chainStopped".equals(cause) && chain != null
                    ? ev.stoppedComp.get(chain.comp) : null;
        }

        /** Phrase de cause ajoutee a l'indice. */
        String sentence() {
            // Coordinates are rendered only for the parts that exist; a missing part yields an
            // empty string.
            String fr = frog == null ? "" : f("(%d, %d, %d)", frog.x, frog.y, frog.z);
            String ch = chain == null ? "" : f("(%d, %d, %d)", chain.x, chain.y, chain.z);
            return switch (cause) {
                case "chainStopped" -> f("Cause : la roue à chaîne roulante %s du crapauport à "
                        + "colis au-dessus %s est à l'arrêt, il ne peut plus rien y poser.", ch, fr);
                case "noTarget" -> f("Cause : le crapauport à colis au-dessus %s n'a pas de roue "
                        + "à chaîne roulante valide comme cible (aucune, ou elle n'existe plus).", fr);
                case "outOfView" -> f("Cause possible : la roue à chaîne roulante visée par le "
                        + "crapauport à colis au-dessus %s est hors de la vue (chunk non "
                        + "chargé) : impossible de dire ici si elle tourne ou si elle est pleine.", fr);
                case "saturated" -> f("Cause : la roue à chaîne roulante %s où le crapauport %s pose ses colis est pleine (colis qui tournent + places réservées par connexion).", ch, fr);
                case "noPort" -> "Cause : aucun crapauport à colis au-dessus ne prend ses colis "
                        + "(ou bien un entonnoir ou un tapis roulant doit les évacuer).";
                default -> "Cause : il reçoit plus de commandes qu'il ne peut en emballer "
                        + "(1 colis par seconde) ; une grosse commande se vide seule en quelques secondes.";
            };
        }
    }

    /** Cherche pourquoi un emballeur ne se vide pas : le crapauport au-dessus de
     *  lui, puis la roue a chaine roulante que ce crapauport vise. */
    static PackCause packCause(LogisticsEval.NetEval ev, LogisticsEval.NodeV pack) {
        // The first non-postbox port whose packBelowKey names this packager.
        LogisticsEval.NodeV frog = null;
        for (LogisticsEval.NodeV n : ev.nodes) {
            if (n.raw instanceof LogisticsModel.PortRaw p && !p.postbox()
                    && pack.key.equals(n.packBelowKey)) { frog = n; break; }
        }
        if (frog == null) return new PackCause("noPort", null, null);
        LogisticsModel.PortRaw fr = (LogisticsModel.PortRaw) frog.raw;
        LogisticsEval.NodeV chain = frog.chainKey == null ? null : ev.byKey.get(frog.chainKey);
        // Checks go in order: no port, invalid target, wheel out of view, stopped wheel, full
        // wheel, and otherwise plain demand.
        if (fr.targetKind() != LogisticsModel.TARGET_CHAIN || fr.dangling()) return new PackCause("noTarget", frog, null);
        if (chain == null) return new PackCause("outOfView", frog, null);
        if (stopped(chain)) return new PackCause("chainStopped", frog, chain);
        // Saturation : la roue effectivement visee, au bout de la connexion du crapauport.
        LogisticsEval.NodeV dest = chain;
        // With a specific connection, the wheel actually fed sits at the chain position plus that
        // offset; if it is not in view the result falls through to demand.
        if (fr.connection() != Long.MIN_VALUE) {
            long o = fr.connection();
            dest = ev.byKey.get(LogisticsEval.key('n', chain.ldim, BlockPos.offset(
                    ((LogisticsModel.ChainRaw) chain.raw).pos(),
                    BlockPos.getX(o), BlockPos.getY(o), BlockPos.getZ(o)), -1));
        }
        // Full here means load at or over capacity, with no 80 % margin.
        if (dest != null && dest.raw instanceof LogisticsModel.ChainRaw dc
                && dc.looping() + dc.travelEntries() >= Math.max(1, dc.capacity()))
            return new PackCause("saturated", frog, dest);
        return new PackCause("demand", frog, chain);
    }

    /** "12 s", "3 min", "5 h 30", "2 j 4 h". */
    static String dur(long seconds) {
        // Examples: 90 -> "90 s"; 150 -> "2 min"; 7500 -> 125 min -> "2 h 05"; 200000 -> 55 h ->
        // "2 j 7 h".
        if (seconds < 120) return f("%d s", seconds);
        long m = seconds / 60;
        if (m < 120) return f("%d min", m);
        long h = m / 60;
        if (h < 48) return f("%d h %02d", h, m % 60);
        return f("%d j %d h", h / 24, h % 24);
    }

    /** Adresse affichee, ou « (sans adresse) » si elle est vide. */
    private static String addrFr(String a) {
        return a == null || a.isBlank() ? "(sans adresse)" : LogisticsEval.shown(a);
    }

    /** Preuve de congestion commune ; {@code off} null = roue seule, sinon la
     *  connexion vers {@code to}. */
    private static JsonObject congestion(int packages, int capacity, int[] off, LogisticsEval.NodeV to) {
        JsonObject e = new JsonObject();
        e.addProperty("packages", packages);
        e.addProperty("capacity", capacity);
        // The connection key is always present, as an explicit JSON null for a single wheel.
        if (off == null) e.add("connection", JsonNull.INSTANCE);
        else {
            JsonArray a = new JsonArray();
            a.add(off[0]); a.add(off[1]); a.add(off[2]);
            e.add("connection", a);
        }
        e.addProperty("to", to == null ? null : to.key);
        return e;
    }

    /** Indice de congestion d'une roue a chaine roulante. */
    private static String congestHint(int load, int looping, int travelEntries, int capacity) {
        // The message ends one of three ways: full for everyone, full only for ports (looping
        // below capacity), or close to full.
        return f("Cette roue à chaîne roulante porte %d colis qui tournent dessus, et "
                + "Create réserve %d place(s) : une par connexion déjà utilisée, même "
                + "vide. Soit %d sur %d : sa capacité effective pour les crapauports à "
                + "colis est de %d", looping, travelEntries, load, capacity,
                Math.max(0, capacity - travelEntries))
                + (load >= capacity ? (looping >= capacity
                      ? " ; elle est pleine : ni les crapauports à colis ni les roues voisines "
                        + "ne peuvent plus lui confier de colis."
                      : " ; elle est pleine pour les crapauports à colis (les roues voisines "
                        + "peuvent encore lui en passer).")
                    : " ; bientôt pleine.")
                + " Ajoutez un crapauport à colis de sortie sur cette roue pour l'adresse "
                + "la plus fréquente, ou faites passer une partie du trafic par une autre roue.";
    }

    /** Gravite d'une adresse qu'aucun port n'accepte : 3 si des colis partent,
     *  2 si un envoi est attendu, 1 si rien n'est en cours. */
    static int addrGrade(LogisticsEval.NetEval ev, LogisticsEval.AddrV a) {
        // An address already seen on packages in transit is graded 3 at once.
        if (LogisticsEval.seenAddrs(ev).containsKey(a.addr)) return 3;
        // The grade starts at 1 only when every sender is listed and no ground package carries the
        // address; otherwise at 2.
        int g = a.nSenders <= a.senders.size() && !onGround(ev, a.addr) ? 1 : 2;
        for (LogisticsEval.NodeV n : a.senders) {
            if (n.raw instanceof LogisticsModel.GaugeRaw gr) {
                // A gauge that is not sending and is waiting, satisfied, or sharing its item with
                // another recipe gauge does not return 3. If it is unsatisfied and not
                // redstone-driven, it raises the grade to 2.
                if (!(n.sentPerS > 0) && (!gr.promisedSatisfied() || gr.satisfied()
                        || !gr.restocker() && otherRecipeGauge(ev, n, gr.item()))) {
                    if (!gr.satisfied() && !gr.redstone()) g = 2;
                    continue;
                }
                return 3;
            }
            if (n.raw instanceof LogisticsModel.PackRaw p) {
                // An idle packager means a send is possible later, so the grade becomes 2.
                if (p.queue() <= 0 && !p.heldBox()) {
                    g = 2;
                    continue;
                }
                return 3; // colis pret ou en file
            }
            // Any other sender type raises the grade to 2.
            g = 2;
        }
        return g;
    }

    /** Une autre jauge de recette du reseau pour le meme objet. */
    private static boolean otherRecipeGauge(LogisticsEval.NetEval ev,
                                            LogisticsEval.NodeV self, String item) {
        if (item == null) return false;
        for (LogisticsEval.NodeV n : ev.nodes) {
            if (n != self && n.raw instanceof LogisticsModel.GaugeRaw g
                    && !g.restocker() && item.equals(g.item())) return true;
        }
        return false;
    }

    /** L'adresse figure parmi les colis au sol du reseau. */
    private static boolean onGround(LogisticsEval.NetEval ev, String addr) {
        // A pending ground scan counts as no match.
        if (ev.ground == LogisticsModel.GROUND_PENDING) return false;
        for (LogisticsModel.GroundRaw gr : ev.ground) if (gr.addrs().contains(addr)) return true;
        return false;
    }

    /** Crapauport du reseau regle sur « seulement envoyer » dont le filtre
     *  correspond a l'adresse (256 ports examines au plus). */
    static LogisticsEval.NodeV sendOnlyPort(LogisticsEval.NetEval ev, String addr) {
        // Only local ports that send only and have a filter are examined, and the scan stops after
        // 256 of them.
        int k = 0;
        for (LogisticsEval.NodeV n : ev.nodes) {
            if (!(n.raw instanceof LogisticsModel.PortRaw p)
                    || p.accepts() || p.address() == null || n.foreign != null) continue;
            if (k++ >= 256) break;
            // Only a result of 1 from addressMatches counts as a match.
            if (LogisticsEval.addressMatches(addr, p.address()) == 1) return n;
        }
        return null;
    }

    // ==== adresses ====

    private static void addresses(Sink s, LogisticsEval.NetEval ev) {
        for (LogisticsEval.AddrV a : ev.addresses) {
            // Addresses with no senders, and routable addresses not caught only by a wildcard, are
            // skipped. What remains is wildcard-only or unroutable.
            if (a.nSenders == 0 || a.routable && !a.wildcard) continue;
            JsonObject e = new JsonObject();
            e.addProperty("addr", LogisticsEval.disp(a.addr));
            e.add("senders", new JsonArray());
            if (a.spaces) e.addProperty("spaces", true);
            List<LogisticsEval.NodeV> listed = a.senders.size() > MAX_LISTED_NODES
                    ? List.copyOf(a.senders.subList(0, MAX_LISTED_NODES)) : List.copyOf(a.senders);
            String spaces = a.spaces
                    ? f(" Attention : l'adresse « %s » a un espace en trop au début ou à la fin, Create "
                        + "compare les adresses telles quelles.", LogisticsEval.shown(a.addr))
                    : "";
            if (a.wildcard) {
                String hint = f("Les colis pour « %s » n'arrivent qu'à un crapauport dont le filtre est « * » "
                        + "(il accepte toutes les adresses, en dernier recours) : aucun port n'attend "
                        + "précisément cette adresse. Si ces colis doivent arriver ailleurs, posez là-bas un "
                        + "crapauport à colis avec le filtre exact « %s » ; sinon, rien à faire.",
                        LogisticsEval.shown(a.addr), LogisticsEval.shown(a.addr)) + spaces;
                s.add("addressWildcardOnly", 1, listed, e, hint, 1, "addr:" + a.addr, null,
                        Map.of("senders", listed));
                continue;
            }
            // The grade becomes the issue's severity, from 1 to 3.
            int grade = addrGrade(ev, a);
            e.addProperty("grade", grade);
            LogisticsEval.NodeV sendOnly = sendOnlyPort(ev, a.addr);
            String what = switch (grade) {
                case 2 -> f("%d expéditeur(s) enverront vers « %s » à leur prochaine commande",
                        a.nSenders, LogisticsEval.shown(a.addr));
                case 3 -> f("Des colis partent vers « %s »", LogisticsEval.shown(a.addr));
                default -> f("Aucun envoi pour l'instant (les jauges d'usine sont satisfaites), mais la "
                        + "prochaine commande vers « %s » partira", LogisticsEval.shown(a.addr));
            };
            String hint = what
                    + ", et aucun crapauport à colis ni aucune boîte aux lettres du serveur (dans cette "
                    + "dimension) n'accepte cette adresse : sur les chaînes, ces colis tourneront sans sortir."
                    + (sendOnly != null
                       ? f(" Le crapauport à colis (%d, %d, %d) a ce filtre mais il est réglé sur « Seulement "
                           + "envoyer des colis » : passez-le sur « Envoyer et recevoir des colis ».",
                           sendOnly.x, sendOnly.y, sendOnly.z)
                       : " Vérifiez l'orthographe ou posez un crapauport à colis avec ce filtre.")
                    + " L'adresse écrite sur un emballeur ne sert qu'à étiqueter ses colis, elle ne les "
                    + "reçoit pas. (Si ces colis sont triés par un filtre de colis ou livrés par tapis "
                    + "roulant, ignorez ceci.)"
                    + spaces;
            Map<String, LogisticsEval.NodeV> evn = sendOnly == null ? null : Map.of("sendOnly", sendOnly);
            // Identified per address, with the send-only port attached when one was found.
            s.add("addressUnroutable", grade, listed, e, hint, 1, "addr:" + a.addr, evn, Map.of("senders", listed));
        }
    }

    // ==== colis au sol ====

    private static void ground(Sink s, LogisticsEval.NetEval ev, String netId) {
        List<LogisticsModel.GroundRaw> gl = ev.ground;
        // Nothing to report without ground records.
        if (gl.isEmpty()) return;
        int total = 0;
        int counted = 0; // colis deja signales bloc par bloc
        LinkedHashSet<String> allAddrs = new LinkedHashSet<>();
        for (LogisticsModel.GroundRaw g : gl) {
            total += g.n();
            for (String a : g.addrs()) {
                // The network-wide evidence keeps the first five addresses met.
                if (allAddrs.size() < 5) allAddrs.add(a);
            }
            // Blocks with fewer than GROUND_BLOCK_WARN packages get no issue of their own but
            // still count toward the total.
            if (g.n() < GROUND_BLOCK_WARN) continue;
            int ld = g.dim() >= 0 && g.dim() < ev.g2l.length ? ev.g2l[g.dim()] : -1;
            // Records in a dimension not mapped to this evaluation get no block issue but stay in
            // the total.
            if (ld < 0) continue;
            int x = BlockPos.getX(g.pos());
            int y = BlockPos.getY(g.pos());
            int z = BlockPos.getZ(g.pos());
            JsonObject e = new JsonObject();
            e.addProperty("n", g.n());
            e.add("addrs", strings(g.addrs()));
            JsonArray pos = new JsonArray();
            pos.add(ld); pos.add(x); pos.add(y); pos.add(z);
            e.add("pos", pos);
            String hint = f("%d colis traînent au sol en (%d, %d, %d) : au sol, un colis n'est jamais livré. "
                    + GROUND_CAUSES
                    + " Ramassez-les et remettez-les dans un crapauport à colis, qui les repose sur la chaîne "
                    + "avec leur adresse (ou ouvrez-les).", g.n(), x, y, z);
            counted += g.n();
            s.add("packagesOnGround", g.n() >= GROUND_BLOCK_CRIT ? 3 : 2, List.of(), e, hint, g.n(),
                    "ground:" + ld + ":" + x + ":" + y + ":" + z, null);
        }
        if (total >= GROUND_NET_CRIT) {
            JsonObject e = new JsonObject();
            e.addProperty("n", total);
            e.add("addrs", strings(allAddrs));
            e.add("pos", JsonNull.INSTANCE);
            String hint = f("%d colis traînent au sol autour de ce réseau : au sol, un colis n'est jamais livré. ",
                    total) + GROUND_CAUSES;
            // The counted amount excludes packages already reported per block. Example: blocks of
            // 4, 2 and 5 give a total of 11 and counted 9, so this issue adds 2 and the rule
            // totals 11.
            s.add("packagesOnGround", 3, List.of(), e, hint, total - counted, netId, null);
        }
    }

    private static JsonArray strings(Iterable<String> l) {
        JsonArray a = new JsonArray();
        for (String x : l) a.add(x);
        return a;
    }

    /** Valeur affichee a la francaise (virgule), entiere a partir de 10. */
    private static String fmtSig2(double v) {
        // Examples: 12.6 -> "13", 3.0 -> "3", 4.5 -> "4,5".
        if (v >= 10 || v == Math.rint(v)) return Long.toString(Math.round(v));
        return f("%s", Double.toString(v)).replace('.', ',');
    }

    // ==== jauges d'usine ====

    private static void gaugeRules(Sink s, LogisticsEval.NodeV n, LogisticsModel.GaugeRaw g, long now,
                                   HashMap<String, LogisticsModel.PromiseSum> proms, int promThreshold) {
        // A gauge with no item gets none of the gauge rules.
        if (g.item() == null) return;
        if (n.looping) {
            JsonObject e = new JsonObject();
            e.addProperty("okPerS", r2(n.okPerS));
            e.addProperty("sentPerS", r2(n.sentPerS));
            e.addProperty("windows", 3);
            e.addProperty("cause", n.loopCause);
            String hint = f("Cette jauge d'usine voit tous ses ingrédients en stock (%.2f "
                    + "fois/s) mais sa commande est annulée à chaque fois depuis 15 s", n.okPerS)
                 + ("packagerBusy".equals(n.loopCause)
                    ? " : un emballeur qui doit expédier les ingrédients a 10 colis ou plus en "
                      + "file, et Create annule alors toute la commande (voir « emballeur saturé »)."
                    : " : Create annule toute la commande quand un emballeur qui doit expédier un "
                      + "ingrédient a 10 colis ou plus en file, y compris sur un autre réseau "
                      + "(Create prend chaque ingrédient sur le réseau de sa jauge d'entrée). "
                      + "Vérifiez aussi que chaque jauge d'entrée a bien un objet.");
            s.add("gaugeLooping", 2, List.of(n), e, hint, 1);
        }

        if (n.failing) {
            JsonObject e = new JsonObject();
            e.addProperty("failures", n.failSum);
            e.addProperty("seconds", 30);
            e.addProperty("item", g.item());
            // A positive success rate is read as some ingredients being in stock.
            boolean partial = (n.okPerS > 0); // une partie des ingredients est en stock
            e.addProperty("partial", partial);
            String hint = g.restocker()
                ? f("Cette jauge d'usine en réapprovisionnement a échoué %d fois en 30 s : "
                   + "l'objet n'est disponible nulle part ailleurs sur le réseau (rupture de "
                   + "stock, pas une panne).", n.failSum)
                : f("Cette jauge d'usine a échoué %d fois en 30 s sans rien envoyer : il "
                    + "manque au moins un ingrédient sur le réseau%s. Create compte, pour chaque "
                    + "objet, la somme des quantités des flèches (1 à 64 chacune) dans le stock "
                    + "du réseau de la jauge d'entrée : si l'objet semble en stock, il est "
                    + "peut-être sur un autre réseau, dans un inventaire sans liaison de stock, "
                    + "ou une jauge d'entrée n'a pas d'objet.",
                      n.failSum, partial ? " (les autres sont là)" : "");
            // sev 1 en reapprovisionnement : une rupture de stock, pas une panne
            s.add("gaugeFailing", g.restocker() ? 1 : 2, List.of(n), e, hint, 1);
        }

        // Adresse cible vide : la jauge ne peut rien commander.
        if (g.missingAddress()) {
            JsonObject e = new JsonObject();
            e.addProperty("inputs", g.targetedBy().size());
            e.addProperty("restocker", g.restocker());
            s.add("gaugeNoAddress", 2, List.of(n), e,
              "Jauge d'usine sans adresse de destination (en jeu : « Inactif : il manque une "
              + "adresse cible ») : elle ne peut rien commander. Clic droit sur la jauge, puis "
              + (g.restocker() ? "remplissez « Envoyer les objets à... »"
                               : "remplissez « Envoyer les objets d'entrée à... »")
              + " avec l'adresse du crapauport à colis qui doit recevoir les objets.", 1);
        }

        // Promesse fantome : la jauge se croit couverte par des promesses alors que
        // rien n'arrive, soit par l'age de la promesse, soit par la duree du blocage.
        int age = -1;
        // A restocker uses its own promise age; a recipe gauge uses the oldest network promise for
        // its item, or stays at -1.
        if (g.restocker()) {
            age = g.promiseAge();
        } else {
            LogisticsModel.PromiseSum p = proms.get(g.item());
            if (p != null) age = p.oldestAge();
        }
        // Blocked means the gauge counts itself covered by promises while still unsatisfied.
        boolean blocked = g.promisedSatisfied() && !g.satisfied();
        boolean old = blocked && age > promThreshold;
        // A negative promSatSince means no blocking started, so blockedTicks stays -1 and never
        // exceeds PROM_SAT_TICKS.
        long blockedTicks = g.promSatSince() >= 0 ? now - g.promSatSince() : -1;
        boolean longBlocked = blockedTicks > PROM_SAT_TICKS;
        if (old || longBlocked) {
            // interval -1 : la promesse n'expire jamais, seule une remise a zero manuelle l'efface
            int sev = (g.promiseInterval() == -1 && age > 6000) ? 3 : 2;
            long blockedQ = q100(blockedTicks);
            JsonObject e = new JsonObject();
            e.addProperty("ageTicks", age < 0 ? null : age);
            e.addProperty("item", g.item());
            e.addProperty("promised", g.promised() < 0 ? null : g.promised());
            e.addProperty("interval", g.promiseInterval());
            e.addProperty("thresholdTicks", promThreshold);
            e.addProperty("blockedTicks", blockedTicks < 0 ? null : blockedQ);
            // The promise age is shown when known; otherwise the rounded blocking time.
            String what = age >= 0
                ? f("Une promesse attend depuis %s sans que les objets arrivent", dur(age / 20))
                : f("La jauge d'usine se croit couverte par des promesses depuis %s", dur(blockedQ / 20));
            String hint = what + " : la jauge d'usine pense sa commande en route et ne "
                + "recommande pas. "
                + (g.promiseInterval() == -1
                   ? "Cette jauge est réglée sur « Les promesses n'expirent pas » : réinitialisez "
                     + "ses promesses dans son interface (clic gauche sur « Objets promis »), ou "
                     + "choisissez une durée pour « Les promesses expirent après »."
                   : "Elle finira par expirer ; si cela se répète, réduisez « Les promesses "
                     + "expirent après » dans l'interface de cette jauge (un réglage par jauge, "
                     + "pas une config de Create).");
            s.add("phantomPromise", sev, List.of(n), e, hint, 1);
        }
    }

}
