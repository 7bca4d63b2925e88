/*
 * Builds the player-facing diagnosis of one logistics network from the issues, addresses, nodes
 * and stations of a LogisticsEval.NetEval plus raw world data. The result is a list of Finding
 * cards, each with a French title, an explanation, click steps, a check that the fix worked,
 * attached nodes and evidence. build guards buildUnsafe, which groups issues by rule name and runs
 * one builder per rule family in a fixed order, each appending to one shared list. Cards carry a
 * score (severity times 100 plus a bonus) and may name a parent card through causedBy; top20 sorts
 * them, keeps the best roots and attaches the consequences under them. Unroutable addresses go
 * through a typo search: a filter dictionary built at most once per addresses pass, a bounded edit
 * distance, and a result cache held by LogisticsEval.ctx(). Helpers at the end format blocks,
 * lists and numbers in French and read evidence values without throwing.
 */
package com.example.createtickcontroller.logistics;

import com.example.createtickcontroller.CreateTickController;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Turns measured facts into findings: what is wrong, why, and which click fixes it.
 */
final class LogisticsDiagnostic {
    /**
     * Output caps. At most MAX_FINDINGS root cards and MAX_CONSEQUENCES attached cards reach the
     * result. Builders that make one card per issue stop at MAX_PER_KIND cards of their kind;
     * depending on the builder, the rest are folded into an overflow card or dropped.
     */
    static final int MAX_FINDINGS = 20, MAX_CONSEQUENCES = 20, MAX_PER_KIND = 5,
        // Typo analysis caps: addresses checked per network and size of the filter
        // dictionary. Beyond them an address is not diagnosed as a typo.
        MAX_TYPO_ADDRS = 32, MAX_TYPO_FILTERS = 1024,
        // Nodes attached to a finding.
        MAX_NODES = 12,
        MAX_TYPO_CACHE = 2048;

    /**
     * No instances: every entry point is static.
     */
    private LogisticsDiagnostic() {}

    /**
     * One card as shown to the player. Identity and ranking are fixed at construction. steps,
     * verify, evidence, items and causedBy are filled afterwards through the chained setters or
     * directly. top20 may later rewrite causedBy when the named parent is absent or dropped.
     */
    static final class Finding {
        /**
         * id is kind + ":" + ident, e.g. kind "typo" with ident "net" gives "typo:net". It is the
         * tie-breaker when sorting and the value other cards store in causedBy.
         */
        final String id, kind;
        /**
         * sev is the severity passed in. score ranks the cards: the hundreds come from sev, the
         * units from the clamped bonus.
         */
        final int sev, score;
        final String title, text;
        /**
         * Defaults to an empty immutable list, so a card that never gets fix still has non-null
         * steps.
         */
        List<String> steps = List.of(); // exact clicks when actionable
        /**
         * Text telling the player how to confirm the fix worked; null until fix is called.
         */
        String verify;
        final String impact;
        final List<String> actions;
        final List<LogisticsEval.NodeV> nodes; // truncated to MAX_NODES
        JsonObject evidence;
        // Typo items (kind typo only); null elsewhere.
        List<TypoItem> items;
        // Id of the finding this one is a consequence of; null = standalone finding.
        String causedBy;

        /**
         * Copies actions and nodes into immutable lists. Nodes beyond MAX_NODES are cut, keeping
         * the first 12 in the order given, so callers put the most important node first.
         */
        Finding(String kind, String ident, int sev, int bonus, String title, String text,
                List<String> actions, List<LogisticsEval.NodeV> nodes, String impact) {
            this.kind = kind; id = kind + ":" + ident; this.sev = sev;
            // The bonus is clamped to 0..99 so it never spills into the next severity. Sev 2 with
            // bonus 150 scores 299, still below any sev 3 card (300 or more). A negative bonus
            // counts as 0.
            score = sev * 100 + Math.max(0, Math.min(99, bonus));
            // List.copyOf rejects null elements, so callers must not pass null actions or nodes.
            this.title = title; this.text = text; this.actions = List.copyOf(actions);
            this.nodes = nodes.size() > MAX_NODES ? List.copyOf(nodes.subList(0, MAX_NODES))
                : List.copyOf(nodes);
            this.impact = impact;
        }

        /**
         * Records the clicks and the verification text and returns this for chaining. Every caller
         * in this class passes the same list it gave as actions, so steps and actions hold the
         * same content.
         */
        Finding fix(List<String> steps, String verify) {
            this.steps = List.copyOf(steps); this.verify = verify; return this;
        }

        /**
         * Attaches machine-readable evidence: usually a filtered copy made by plain, or an object
         * built fresh by the caller. Later edits to the issue's own evidence therefore do not
         * reach the card.
         */
        Finding ev(JsonObject e) { this.evidence = e; return this; }

        /**
         * Links this card under a parent id; null keeps it a root. rootFinding returns null for an
         * issue without a cause, so cause(rootFinding(i)) is harmless for standalone issues.
         */
        Finding cause(String findingId) { this.causedBy = findingId; return this; }
    }

    /** One suspected typo: the sent address, the nearby filter, its senders and the ports with that filter. */
    record TypoItem(String addr, String near, List<LogisticsEval.NodeV> senders,
        int nSenders, List<LogisticsEval.NodeV> ports, int grade) {}

    /**
     * Entry point per network. Any failure other than a VirtualMachineError is logged at most once
     * and turned into a null result. Callers must treat null as unknown, which differs from an
     * empty list meaning nothing was found.
     */
    static List<Finding> build(LogisticsEval.NetEval ev, LogisticsModel.RawWorld w) {
        try {
            return buildUnsafe(ev, w);
        } catch (VirtualMachineError e) {
            throw e; // OOM / stack: not a degraded render
        } catch (Throwable t) {
            if (!failureLogged) {
                failureLogged = true;
                CreateTickController.LOGGER.warn(
                    "[CTC] Logistics view: the diagnostic of a network failed (no findings "
                        + "for it; logged once)", t);
            }
            // null: this network's findings are unknown, not empty.
            return null;
        }
    }

    /**
     * Static and never reset, so it is shared by every network and call: only the first failure's
     * stack trace is logged and later failures stay silent.
     */
    private static volatile boolean failureLogged = false;

    /**
     * Groups the issues by rule in first-seen order and hands each rule's group to its builder. A
     * rule with no issue yields null, and each builder checks for that first. The builders only
     * append, so their order sets the insertion order; the sort below sets the final order.
     */
    private static List<Finding> buildUnsafe(LogisticsEval.NetEval ev, LogisticsModel.RawWorld w) {
        ArrayList<Finding> out = new ArrayList<>();
        LinkedHashMap<String, List<LogisticsEval.IssueV>> byRule = new LinkedHashMap<>();
        for (LogisticsEval.IssueV i : ev.issues) byRule.computeIfAbsent(i.rule, k -> new ArrayList<>()).add(i);

        stopped(out, byRule.get("chainStopped"));
        // Addresses are scanned from ev.addresses, not from the issues. The typo path also writes
        // a "near" property into the matching addressUnroutable issue's evidence.
        addresses(out, ev, w);
        linksUnloaded(out, byRule.get("linksUnloaded"));
        saturated(out, ev, byRule.get("packagerSaturated"));
        congested(out, ev, byRule.get("chainCongested"));
        backedUp(out, ev, byRule.get("portBackedUp"));
        looping(out, ev, byRule.get("packageLooping"));
        ground(out, ev, byRule.get("packagesOnGround"));
        stuckBox(out, ev, byRule.get("packagerStuckBox"));
        // gauges takes the whole map because it handles four rules: gaugeLooping, gaugeFailing,
        // gaugeNoAddress and phantomPromise.
        gauges(out, byRule);
        rebuilds(out, byRule.get("summaryRebuilds"));
        routing(out, ev, byRule.get("routingStale"));
        noTarget(out, byRule.get("portNoTarget"));
        // Stations are read from the evaluation and the raw train data, not from any issue rule.
        stations(out, ev, w);

        // Deterministic order before the cut: worst score first, ties broken by the stable id.
        out.sort((a, b) -> a.score != b.score ? Integer.compare(b.score, a.score) : a.id.compareTo(b.id));
        // top20 relies on this order: roots are kept in list order, so the first 20 roots kept are
        // the 20 best scored.
        return top20(out);
    }

    /**
     * Hierarchical display: index the findings by id (a dangling cause falls back to its
     * kind's overflow finding, else the finding becomes a root), keep the worst 20 roots,
     * then keep up to 20 consequences whose top-most root was kept. The result is sorted
     * by score.
     */
    private static List<Finding> top20(List<Finding> sortedAll) {
        // Later entries with an equal id overwrite earlier ones, so a duplicated id resolves to
        // the last card in sorted order.
        HashMap<String, Finding> byId = new HashMap<>();
        for (Finding f : sortedAll) byId.put(f.id, f);
        // Dangling cause: fall back to "kind:more" when present, else standalone
        for (Finding f : sortedAll) {
            // Example: a card caused by "packagerSaturated:X" whose parent is missing is
            // re-pointed to "packagerSaturated:more" when that overflow card exists. A cause
            // without ':', with no such overflow card, or whose fallback would be the card itself
            // becomes null, and the card turns into a root.
            if (f.causedBy != null && !byId.containsKey(f.causedBy)) {
                int c = f.causedBy.indexOf(':');
                String more = c < 0 ? null
                    : f.causedBy.substring(0, c) + ":more";
                f.causedBy = (more != null && byId.containsKey(more) && !more.equals(f.id))
                    ? more : null;
            }
        }
        // Capacity hint only: at most 20 roots plus 20 consequences can be kept.
        ArrayList<Finding> kept = new ArrayList<>(Math.min(sortedAll.size(), MAX_FINDINGS * 2));
        HashSet<String> roots = new HashSet<>();
        // Roots are taken in score order until 20 are held. Later roots are dropped outright,
        // together with every consequence whose chain ends at them.
        for (Finding f : sortedAll) {
            if (f.causedBy == null && roots.size() < MAX_FINDINGS) {
                roots.add(f.id); kept.add(f);
            }
        }
        int conseq = 0;
        HashSet<String> keptIds = new HashSet<>(roots);
        ArrayList<Finding> keptConseq = new ArrayList<>();
        // A consequence is kept only if its chain leads to a kept root. A cycle or a broken link
        // gives top == null and drops the card.
        for (Finding f : sortedAll) {
            if (f.causedBy == null) continue;
            String top = topRoot(f, byId);
            // Thanks to short-circuit evaluation, the counter only moves when the root test
            // passes. Once 20 consequences are kept, the remaining ones are skipped in score
            // order.
            if (top != null && roots.contains(top) && conseq++ < MAX_CONSEQUENCES) {
                keptConseq.add(f);
                keptIds.add(f.id);
            }
        }
        // Runs after the scan so keptIds holds every kept consequence. A consequence whose direct
        // parent was itself a dropped consequence is re-attached to its top root, so no kept card
        // points at a card that is missing from the result.
        for (Finding f : keptConseq) {
            if (!keptIds.contains(f.causedBy)) f.causedBy = topRoot(f, byId);
            kept.add(f);
        }
        // The hierarchy lives only in causedBy. The list itself is flat and sorted the same way as
        // in buildUnsafe.
        kept.sort((a, b) -> a.score != b.score ? Integer.compare(b.score, a.score)
            : a.id.compareTo(b.id));
        // The list is immutable, but the Finding objects inside are the same mutable instances as
        // in the input.
        return List.copyOf(kept);
    }

    /** Walk up the cause chain to its root, or null. */
    private static String topRoot(Finding f, Map<String, Finding> byId) {
        HashSet<String> seen = new HashSet<>();
        Finding cur = f;
        while (cur.causedBy != null) {
            if (!seen.add(cur.id)) return null; // cycle
            cur = byId.get(cur.causedBy);
            if (cur == null) return null; // unresolved parent
        }
        return cur == f ? null : cur.id;
    }

    /**
     * One card per address problem, not per sender. Wildcard-only deliveries, unroutable
     * addresses and probable typos are reported separately; typos are fused into one card.
     */
    private static void addresses(List<Finding> out, LogisticsEval.NetEval ev, LogisticsModel.RawWorld w) {
        // Lazy: the filter dictionary is built at most once per evaluation, and not at
        // all when no address is unroutable.
        LinkedHashMap<String, BitSet> filters = null;
        // Fingerprint of the dictionary, computed once together with it and folded into every
        // cache key.
        long filtersFp = 0;
        // Counts unroutable addresses sent to the typo check. Past MAX_TYPO_ADDRS (32), the rest
        // skip the check and get ordinary unroutable cards.
        int typoChecks = 0;
        ArrayList<TypoItem> typos = new ArrayList<>();
        for (LogisticsEval.AddrV a : ev.addresses) {
            // Addresses nobody sends to, or flagged unchecked, produce no card at all.
            if (a.nSenders == 0 || a.unchecked) continue;
            String shown = LogisticsEval.shown(a.addr);
            List<LogisticsEval.NodeV> senders = a.senders;
            if (a.routable && a.wildcard) {
                // Reached only as a last resort by a wildcard port: shown even though it
                // is delivered.
                List<String> steps = List.of(
                    f("si les colis pour « %s » doivent arriver ailleurs, posez à cet " +
                        "endroit un crapauport à colis avec le filtre exact « %s » " +
                        "(« Attraper les colis adressés à... »)", shown, shown),
                    "sinon, rien à faire : un port « * » ne reçoit qu'en dernier recours");
                // Severity 1 with one bonus point per sender, up to 20: 3 senders give a score of
                // 103.
                out.add(new Finding("wildcardOnly", "addr:" + LogisticsEval.disp(a.addr),
                    1, Math.min(20, a.nSenders),
                    f("« %s » n'arrive que par un port joker « * »", shown),
                    f("Les colis pour « %s » n'arrivent qu'à un crapauport dont le " +
                        "filtre est « * » : il accepte toutes les adresses, en dernier " +
                        "recours. Aucun port n'attend précisément cette adresse.", shown),
                    steps, senders,
                    f("%d expéditeur(s), livrés par un port « * »", a.nSenders))
                    .fix(steps, f("un crapauport avec le filtre « %s » apparaît comme " +
                        "destinataire dans l'onglet Adresses", shown)));
                continue;
            }
            // Routable through a port that is not a wildcard: nothing to report.
            if (a.routable) continue;

            // Unroutable: only now pay for the dictionary and the distance scan.
            if (filters == null) { filters = typoFilters(ev, w); filtersFp = fingerprint(filters); }
            // The condition runs for every unroutable address, so the 33rd and later never reach
            // cachedTypo, even when earlier ones were answered from the cache.
            Typo t = typoChecks++ < MAX_TYPO_ADDRS ? cachedTypo(ev, a, filters, filtersFp) : null;
            // The grade is also the card's severity. It picks the wording: the texts treat 3 as
            // packages leaving now, 2 as senders that will send at their next order, and anything
            // else as the quiet case.
            int grade = BottleneckRules.addrGrade(ev, a);
            if (t != null) {
                // Probably a typo: it goes to the fused typo card, not to an unroutable card.
                typos.add(new TypoItem(a.addr, t.filter,
                    senders.size() > 5 ? List.copyOf(senders.subList(0, 5))
                        : List.copyOf(senders), a.nSenders, t.ports, grade));
                // The issue's evidence also records the nearby filter.
                LogisticsEval.IssueV iss = issueOf(ev, "addressUnroutable|addr:" + a.addr);
                // The evidence object is edited in place, so the note appears wherever that issue
                // is reported. The issue is found by the ident "addressUnroutable|addr:" followed
                // by the raw address.
                if (iss != null && iss.evidence != null)
                    iss.evidence.addProperty("near", LogisticsEval.disp(t.filter));
                continue;
            }
            // A port with this filter set to "only send" is named before the spelling check.
            LogisticsEval.NodeV sendOnly = BottleneckRules.sendOnlyPort(ev, a.addr);
            // Steps are built in order: a spacing hint and a send-only port hint come first when
            // they apply, then the spelling check, then the fallback of placing a new port.
            ArrayList<String> steps = new ArrayList<>(3);
            if (a.spaces) steps.add(f("supprimez l'espace en trop au début ou à la " +
                "fin de « %s » sur %s", shown, list(senders)));
            if (sendOnly != null) steps.add(f("le crapauport à colis %s a ce filtre " +
                "mais il est réglé sur « Seulement envoyer des colis » : passez-le sur " +
                "« Envoyer et recevoir des colis »", at(sendOnly)));
            steps.add(f("vérifiez l'orthographe de « %s » sur %s (%s)", shown,
                list(senders), field(senders)));
            steps.add(f("ou posez à l'arrivée un crapauport à colis avec le filtre " +
                "« %s » (« Attraper les colis adressés à... »)", shown));
            // The send-only port, when found, goes first so it leads the card and survives the
            // MAX_NODES cut in Finding.
            ArrayList<LogisticsEval.NodeV> nodes = new ArrayList<>(senders);
            if (sendOnly != null) nodes.add(0, sendOnly);
            String now = grade == 3
                ? f("Des colis partent vers « %s »", shown)
                : grade == 2
                    ? f("%d expéditeur(s) enverront vers « %s » à leur prochaine commande",
                        a.nSenders, shown)
                    : f("Aucun envoi pour l'instant (jauges satisfaites), mais la " +
                        "prochaine commande vers « %s » partira", shown);
            // The bonus weights senders by urgency, capped at 98. Four senders at grade 3 give 20
            // (score 320); the same four at grade 2 give 8 (score 208).
            out.add(new Finding("unroutable", "addr:" + LogisticsEval.disp(a.addr), grade,
                Math.min(98, a.nSenders * (grade == 3 ? 5 : 2)),
                f("Aucun port n'accepte l'adresse « %s »", shown),
                now + ", mais aucun crapauport à colis ni aucune boîte aux lettres de cette "
                    + "dimension n'a un filtre qui l'accepte : sur les chaînes, ces colis "
                    + "tourneront sans sortir. L'adresse d'un emballeur ne sert qu'à "
                    + "étiqueter ses colis, elle ne les reçoit pas. (Si ces colis sont "
                    + "triés par un filtre de colis ou livrés par tapis roulant, ignorez "
                    + "ceci.)",
                steps, nodes,
                grade == 3 ? f("%d expéditeur(s), colis sans destination", a.nSenders)
                    : f("%d expéditeur(s), pas encore d'envoi", a.nSenders))
                .fix(steps, f("l'adresse « %s » passe à « routable » dans l'onglet " +
                    "Adresses", shown)));
        }
        // All typo items of the network become one card, appended after the per-address cards.
        if (!typos.isEmpty()) out.add(typoFinding(ev, typos));
    }

    /** All the typo items of a network as ONE card. */
    private static Finding typoFinding(LogisticsEval.NetEval ev, List<TypoItem> typos) {
        // sev starts at 1 and rises to the worst grade. sending counts only the senders of grade-3
        // items; senders counts all of them.
        int sev = 1, senders = 0, sending = 0;
        ArrayList<LogisticsEval.NodeV> nodes = new ArrayList<>();
        for (TypoItem t : typos) {
            sev = Math.max(sev, t.grade());
            senders += t.nSenders();
            if (t.grade() == 3) sending += t.nSenders();
            // Each item adds its senders (at most 5, already trimmed) and then its first matching
            // port, until 12 nodes are held.
            for (LogisticsEval.NodeV n : t.senders())
                if (nodes.size() < MAX_NODES) nodes.add(n);
            if (!t.ports().isEmpty() && nodes.size() < MAX_NODES) nodes.add(t.ports().get(0)); // the port with the near filter
        }

        // The title, the click steps and the rename hint describe the first item only. The other
        // items appear in the text (up to three in total) and are covered by one generic step.
        TypoItem first = typos.get(0);
        String a = LogisticsEval.shown(first.addr()), good = LogisticsEval.shown(first.near());
        String title = typos.size() == 1
            ? f("« %s » ressemble à « %s » : faute de frappe ?", a, good)
            : f("%d adresses mal écrites ?", typos.size());

        StringBuilder text = new StringBuilder();
        text.append(typos.size() == 1
                ? "Une adresse envoyée ne correspond à aucun port"
                : f("%d adresses envoyées ne correspondent à aucun port", typos.size()))
            .append(", mais chacune ressemble à une adresse attendue (une lettre de différence) : ");
        // At most three pairs are spelled out; 5 items show three pairs and then "et 2 autre(s)".
        for (int i = 0; i < Math.min(3, typos.size()); i++) {
            TypoItem t = typos.get(i);
            if (i > 0) text.append(" ; ");
            text.append(f("« %s » → « %s »", LogisticsEval.shown(t.addr()), LogisticsEval.shown(t.near())));
            if (!t.ports().isEmpty()) text.append(f(" (port %s)", at(t.ports().get(0))));
        }
        if (typos.size() > 3) text.append(f(" et %d autre(s)", typos.size() - 3));
        text.append(". Create compare les adresses lettre à lettre, majuscules et espaces"
            + " compris.");

        ArrayList<String> steps = new ArrayList<>(4);
        steps.add(f("clic droit sur %s", list(first.senders())));
        steps.add(f("dans %s, remplacez « %s » par « %s »", field(first.senders()), a, good));
        steps.add("« Sauvegarder et fermer »");
        // The rename hint is offered only for a single typo whose near filter is not itself a sent
        // address and that has a known port. Renaming that port's filter then breaks no delivery
        // in this network.
        if (typos.size() > 1) steps.add("corrigez de la même façon les autres adresses de la liste");
        else if (!sendsTo(ev, first.near()) && !first.ports().isEmpty())
            steps.add(f("ou, si « %s » est voulu : le port %s ne reçoit aucun envoi de "
                + "ce réseau, renommez son filtre « Attraper les colis adressés à... »",
                a, at(first.ports().get(0))));

        // Bonus is sending*5 + senders + 1, capped at 98. A grade-3 item with 2 senders plus a
        // grade-2 item with 3 give 2*5 + 5 + 1 = 16; with sev 3 that is a score of 316.
        Finding f = new Finding("typo", "net", sev, Math.min(98, sending * 5 + senders + 1),
            title, text.toString(), steps, nodes,
            sending > 0 ? f("%d expéditeur(s), colis sans destination", sending)
                : f("%d expéditeur(s), pas encore d'envoi", senders))
            .fix(steps, "les adresses passent à « routable » dans l'onglet Adresses");
        // Kept on the card so the display can list every pair, not only the three named in the
        // text.
        f.items = List.copyOf(typos);
        return f;
    }

    /** Whether some sender of this network sends to the address. */
    private static boolean sendsTo(LogisticsEval.NetEval ev, String addr) {
        // The first entry with the same literal address decides. An address absent from
        // ev.addresses counts as not sent.
        for (LogisticsEval.AddrV a : ev.addresses)
            if (a.addr.equals(addr)) return a.nSenders > 0;
        return false;
    }

    /**
     * Chooses the wording of the address field from the kinds of sender: only recipe gauges, only
     * restock gauges, gauges mixed with anything else, or no gauge at all. An empty list sets no
     * flag and gets the generic wording.
     */
    private static String field(List<LogisticsEval.NodeV> senders) {
        boolean recipe = false, restock = false, other = false;
        for (LogisticsEval.NodeV n : senders) {
            if (n.raw instanceof LogisticsModel.GaugeRaw g) {
                if (g.restocker()) restock = true; else recipe = true;
            } else other = true;
        }
        // Recipe and restock gauges name their address field differently.
        if (recipe && !restock && !other) return "« Envoyer les objets d'entrée à... »";
        if (restock && !recipe && !other) return "« Envoyer les objets à... »";
        return (recipe || restock)
            ? "« Envoyer les objets d'entrée à... » (ou « Envoyer les objets à... » en réapprovisionnement)"
            : "le champ d'adresse (panneau de l'emballeur, commandeur à redstone ou nappe)";
    }

    private static LogisticsEval.IssueV issueOf(LogisticsEval.NetEval ev, String ident) {
        // Linear scan: the first issue with exactly that ident, or null.
        for (LogisticsEval.IssueV i : ev.issues) if (i.ident.equals(ident)) return i;
        return null;
    }

    /** The finding id of an issue's cause ("rule|ident" becomes "rule:ident"); null if
     *  there is none or it has no separator. */
    private static String rootFinding(LogisticsEval.IssueV i) {
        // Example: "chainStopped|w1" becomes "chainStopped:w1", the id that a Finding of kind
        // chainStopped with ident w1 has.
        if (i == null || i.causedBy == null) return null;
        int bar = i.causedBy.indexOf('|');
        return bar < 0 ? null : i.causedBy.substring(0, bar) + ":" + i.causedBy.substring(bar + 1);
    }

    /** A typo match with the live ports of this network that accept the filter. */
    private record Typo(String filter, int dist, boolean caseOnly, List<LogisticsEval.NodeV> ports) {}

    /** Distance cache key: (address, sender dims, filter dictionary fingerprint). */
    record TypoKey(String addr, BitSet dims, long filtersFp) {}

    /** Cached measurement (no ports: those are rebuilt from the live network). */
    record TypoHit(String filter, int dist, boolean caseOnly) {}

    /** Content fingerprint of the filter dictionary: its filters and their dimensions. */
    private static long fingerprint(LinkedHashMap<String, BitSet> filters) {
        // Each entry hashes its filter string, then folds in its dimension words; a null set (any
        // dimension) is marked with a fixed constant instead. The entry hashes are mixed and
        // added, so the result does not depend on iteration order, and the entry count seeds the
        // sum.
        long fp = filters.size();
        for (Map.Entry<String, BitSet> e : filters.entrySet()) {
            long h = LogisticsExtractor.fnv64(e.getKey());
            BitSet b = e.getValue();
            if (b == null) h ^= 0x5deece66dL;
            else for (long l : b.toLongArray()) h = (h ^ l) * 0x100000001b3L;
            fp += mix(h);
        }
        return fp;
    }

    /**
     * Spreads the bits of each entry hash before they are added, so entries that differ in only a
     * few bits still change the sum well.
     */
    private static long mix(long z) { // splitmix64 finaliser
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    /** Typo match through the shared distance cache. The cache only skips recomputation
     *  when (address, sender dimensions, filter dictionary) are all identical. The ports
     *  are re-derived from THIS network. */
    private static Typo cachedTypo(LogisticsEval.NetEval ev, LogisticsEval.AddrV a,
                                   LinkedHashMap<String, BitSet> filters, long fp) {
        // The cache is held by LogisticsEval.ctx(), not by this network, so any later call with
        // the same key reuses the stored result.
        LinkedHashMap<TypoKey, TypoHit> cache = LogisticsEval.ctx().typos;
        // The dimension set is cloned so the key's hash and equality stay fixed even if the
        // address's own set changes later.
        TypoKey k = new TypoKey(a.addr, (BitSet) a.senderDims.clone(), fp);
        TypoHit h = cache.get(k);
        if (h == null) {
            h = bestTypo(a, filters);
            // Misses are cached too, as a TypoHit with a null filter, so an address with no near
            // filter is not scanned again.
            cache.put(k, h);
        }
        if (h.filter() == null) return null;
        ArrayList<LogisticsEval.NodeV> ports = new ArrayList<>(2);
        // Ports are always gathered from this network: accepting, not foreign, with exactly the
        // near filter, at most 5.
        for (LogisticsEval.NodeV n : ev.nodes)
            if (n.raw instanceof LogisticsModel.PortRaw p && p.accepts()
                && n.foreign == null && h.filter().equals(p.address()) && ports.size() < 5)
                ports.add(n);
        return new Typo(h.filter(), h.dist(), h.caseOnly(), ports);
    }

    /** Exact filters that can receive: accepting ports of this network (null = any
     *  dimension) and the world's receivers (the set of their dimensions). */
    private static LinkedHashMap<String, BitSet> typoFilters(LogisticsEval.NetEval ev,
                                                             LogisticsModel.RawWorld w) {
        // Ports come first and map to null (any dimension). A receiver with the same filter then
        // leaves that null untouched, so an "any dimension" entry is never narrowed. Other
        // receivers get or extend a set of dimensions.
        LinkedHashMap<String, BitSet> s = new LinkedHashMap<>();
        for (LogisticsEval.NodeV n : ev.nodes)
            if (n.raw instanceof LogisticsModel.PortRaw p && p.accepts()
                && n.foreign == null && exact(p.address())
                && s.size() < MAX_TYPO_FILTERS) s.put(p.address(), null);
        if (w.receivers() != null) for (LogisticsModel.Receiver r : w.receivers()) {
            // Wildcard filters are skipped, and so are negative dimensions, which a BitSet cannot
            // hold.
            if (!exact(r.filter()) || r.dim() < 0) continue;
            if (s.containsKey(r.filter())) {
                BitSet b = s.get(r.filter()); if (b != null) b.set(r.dim());
            } else {
                // Once 1024 filters are held, new receiver filters are ignored, but filters
                // already present still gain dimensions.
                if (s.size() >= MAX_TYPO_FILTERS) continue;
                BitSet b = new BitSet(); b.set(r.dim());
                s.put(r.filter(), b);
            }
        }
        return s;
    }

    /** A pure literal usable in a distance: no Create wildcard in any form. */
    private static boolean exact(String f) {
        // Rejects null, blank and longer than 64 characters, then any of the characters listed
        // below, so such a filter is never offered as a correction.
        if (f == null || f.isBlank() || f.length() > 64) return false;
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            if (c == '*' || c == '?' || c == '[' || c == ']' || c == '{' || c == '}'
                || c == ',' || c == '\\') return false;
        }
        return true;
    }

    /**
     * Closest real filter within a small tolerance: an edit distance of at most 1 for a
     * short address (< 6 characters) and at most 2 otherwise; a case-only difference is
     * distance 0. Ties go to the smaller filter string.
     */
    private static TypoHit bestTypo(LogisticsEval.AddrV a, LinkedHashMap<String, BitSet> filters) {
        // The empty result stands for "no typo"; it is also what gets cached for a miss.
        TypoHit none = new TypoHit(null, 0, false);
        // The address and each filter are compared stripped of surrounding spaces, so an address
        // that differs from a filter only by such spaces matches at distance 0.
        String addr = a.addr.strip();
        if (addr.isEmpty() || addr.length() > 64) return none;
        // Tolerance by length: "dset" (4 characters) allows 1 edit and matches "dest" by one
        // transposition; "usinne" (6) allows 2 and matches "usine" at distance 1.
        int max = addr.length() < 6 ? 1 : 2;
        String best = null;
        int bestD = Integer.MAX_VALUE;
        boolean bestCase = false;
        for (var e : filters.entrySet()) {
            String f = e.getKey();
            if (f.equals(a.addr)) continue; // same literal => the port accepts it => not unroutable
            // A filter known only in some dimensions counts only where a sender is.
            BitSet dims = e.getValue();
            // A filter known only in some dimensions is ignored unless one of the sender
            // dimensions is among them. A null set accepts every sender.
            if (dims != null && !dims.intersects(a.senderDims)) continue;
            String fs = f.strip();
            // Cheap length test before the distance: a filter 3 characters longer than a
            // 6-character address is skipped without calling osa.
            if (Math.abs(fs.length() - addr.length()) > max) continue;
            // Case-only: "Usine" against "usine" is distance 0 with caseOnly set. A stripped exact
            // match is also distance 0, but without the flag.
            boolean caseOnly = !fs.equals(addr) && fs.equalsIgnoreCase(addr);
            int d = caseOnly || fs.equals(addr) ? 0 : osa(addr, fs, max);
            if (d > max) continue;
            // Deterministic: the smallest distance wins; a tie goes to the smaller filter string.
            if (d < bestD || (d == bestD && f.compareTo(best) < 0)) {
                best = f; bestD = d; bestCase = caseOnly;
            }
        }
        if (best == null) return none;
        return new TypoHit(best, bestD, bestCase);
    }

    /**
     * Bounded Damerau-Levenshtein (optimal string alignment) with an early exit once every
     * cell of a row exceeds {@code max}: returns at most max+1 (= "beyond tolerance"). The
     * transposition term reads two rows back, hence three rolling rows.
     */
    static int osa(String a, String b, int max) {
        // Returns the distance when it is at most max, and max+1 otherwise. Only cells within max
        // of the diagonal are computed; cells outside that band behave as big.
        int n = a.length(), m = b.length();
        // A length gap beyond max already exceeds the tolerance.
        if (Math.abs(n - m) > max) return max + 1;
        final int big = max + 1; // every stored DP value is capped at big
        // pp, prev and cur hold rows i-2, i-1 and i. They rotate after each row, so no row is
        // reallocated.
        int[] pp = new int[m + 1], prev = new int[m + 1], cur = new int[m + 1];
        // Row 0 is the distance from the empty prefix, j, capped at big outside the band.
        for (int j = 0; j <= m; j++) prev[j] = j <= max ? j : big;
        for (int i = 1; i <= n; i++) {
            // The band for row i is columns i-max..i+max, clipped to 1..m.
            int lo = Math.max(1, i - max), hi = Math.min(m, i + max);
            cur[0] = i <= max ? i : big;
            // The cells just outside the band are set to big because the next row reads them as
            // prev[j] and prev[j-1]; otherwise stale values from an older row would leak in.
            if (lo > 1) cur[lo - 1] = big;
            if (hi < m) cur[hi + 1] = big;
            int rowMin = cur[0];
            char ca = a.charAt(i - 1);
            for (int j = lo; j <= hi; j++) {
                char cb = b.charAt(j - 1);
                int cost = ca == cb ? 0 : 1;
                // Deletion, insertion, or substitution (free when the two characters match).
                int v = Math.min(Math.min(prev[j] + 1, cur[j - 1] + 1), prev[j - 1] + cost);
                // Applies when the last two characters of both prefixes are swapped. For "ab"
                // against "ba", the last cell takes pp[0] + 1 = 1 instead of 2.
                if (i > 1 && j > 1 && ca == b.charAt(j - 2) && a.charAt(i - 2) == cb)
                    v = Math.min(v, pp[j - 2] + 1); // adjacent transposition
                cur[j] = Math.min(v, big);
                if (cur[j] < rowMin) rowMin = cur[j];
            }
            // Example: "abc" against "xyz" with max 1 has row minimum 2 after the second row, so
            // it returns 2 without finishing.
            if (rowMin > max) return big; // whole row out of tolerance
            int[] t = pp; pp = prev; prev = cur; cur = t; // roll
        }
        // After the final roll, prev holds the last row; the min keeps the result at most big.
        return Math.min(prev[m], big);
    }

    /** Deterministic self-test of the bounded OSA. Returns the number of failed cases and
     *  only warns on a failure. */
    static int selfTestTypo() {
        // {a, b, max, expected}
        Object[][] cases = {
            {"dset", "dest", 1, 1},
            {"destt", "dest", 1, 1},
            {"usinne", "usine", 2, 1},
            {"abc", "xyz", 1, 2},
            {"abc", "xyz", 2, 3},
            {"dest", "dest", 1, 0},
            {"ab", "ba", 1, 1},
            {"abcd", "badc", 2, 2},
            {"ca", "abc", 2, 3},
            {"usine", "usien", 2, 1},
            {"mine", "nmie", 2, 2},
            {"stock", "stokc", 2, 1},
        };
        // Each case is {a, b, max, expected}. An expected value of max+1 means out of tolerance,
        // as with "abc"/"xyz" at max 1 expecting 2.
        int fail = 0;
        for (Object[] c : cases) {
            int got = osa((String) c[0], (String) c[1], (Integer) c[2]);
            if (got != (Integer) c[3]) {
                fail++;
                CreateTickController.LOGGER.warn(
                    "[CTC] Logistics view: typo distance self-test failed: {} / {} (max {}) = {}, expected {}",
                    c[0], c[1], c[2], got, c[3]);
            }
        }
        // Zero means every case matched; a failure is logged and counted but does not throw.
        return fail;
    }

    private static void stopped(List<Finding> out, List<LogisticsEval.IssueV> l) {
        if (l == null) return;
        // One card per stopped-chain issue that has at least one node; the first node is the wheel
        // named in the steps.
        for (LogisticsEval.IssueV i : l) {
            if (i.nodes.isEmpty()) continue;
            LogisticsEval.NodeV c = i.nodes.get(0);
            String cause = strOf(i.evidence, "cause");
            int wheels = intOf(i.evidence, "wheels");
            int ports = intOf(i.evidence, "ports");
            int pk = intOf(i.evidence, "packages");
            // noSource and unpowered share the same clause. Any other or missing cause leaves the
            // title without a reason, and the steps fall to the generic default.
            String why = switch (cause == null ? "" : cause) {
                case "overstressed" -> "réseau cinétique surmené";
                case "noSource" -> "aucune source de rotation";
                case "unpowered" -> "aucune source de rotation";
                default -> null;
            };
            ArrayList<String> steps = new ArrayList<>(4);
            steps.add(f("allez à la roue à chaîne roulante %s avec des « Lunettes d'ingénieur »", at(c)));
            switch (cause == null ? "" : cause) {
                case "overstressed" -> {
                    steps.add("les lunettes affichent « Surmenée » : ajoutez des sources de "
                        + "rotation (plus de capacité de stress) ou ralentissez les machines "
                        + "qui ont le plus gros impact de stress");
                    steps.add("un stressomètre posé sur ce réseau doit repasser sous son maximum");
                }
                case "noSource", "unpowered" -> {
                    steps.add("remontez la transmission jusqu'à la source (moteur, roue à eau, "
                        + "moulin à vent) : un « Embrayage » alimenté en redstone ou un axe cassé "
                        + "coupe la rotation ; un moteur réglé sur 0 tr/min, une roue à eau ou un "
                        + "moulin à vent sans débit ne fournit rien");
                    steps.add("un « Inverseur de rotation » alimenté ne coupe rien : il inverse le sens");
                }
                default -> steps.add("vérifiez la source de rotation et le stress du réseau ; "
                    + "si tout tourne en jeu, le temps du monde est peut-être gelé "
                    + "(demandez à l'admin)");
            }
            steps.add("les colis repartent seuls dès que la roue tourne : rien d'autre à réparer");
            // The part of the ident after the first '|' becomes the card's ident; with no '|',
            // indexOf gives -1 and the whole ident is kept. The bonus is 99 at sev 3 or above,
            // otherwise packages plus five per blocked port: 4 packages and 2 ports give 14.
            out.add(new Finding("chainStopped", i.ident.substring(i.ident.indexOf('|') + 1),
                i.sev, i.sev >= 3 ? 99 : Math.min(99, pk + ports * 5),
                (wheels == 1 ? "1 roue à chaîne roulante à l'arrêt"
                    : f("%d roues à chaîne roulante à l'arrêt", wheels))
                    + (why != null ? " : " + why : ""), i.hint, steps, i.nodes,
                f("%d port(s) et %d colis bloqués", ports, pk))
                .fix(steps, "sur le schéma, la roue n'est plus marquée à l'arrêt et "
                    + "ses colis bougent en moins d'une minute")
                .ev(plain(i.evidence, "cause", "wheels", "total", "ports", "packagers",
                    "packages")));
        }
    }

    /** Unloaded stock links, ghosts (remembered positions without a block) first. */
    private static void linksUnloaded(List<Finding> out, List<LogisticsEval.IssueV> l) {
        if (l == null) return;
        for (LogisticsEval.IssueV i : l) {
            // Every count reads as 0 when the evidence lacks it.
            int total = intOf(i.evidence, "total"), loaded = intOf(i.evidence, "loaded");
            // Only Create's missing count blocks the recipe gauges; unloaded links it does
            // not count block nothing.
            int missing = intOf(i.evidence, "missing");
            int waiting = intOf(i.evidence, "waiting");
            int ghosts = intOf(i.evidence, "ghosts");
            // Unloaded count from the evidence, never negative even if loaded exceeds total.
            int n = Math.max(0, total - loaded);
            // Only Create's missing count decides whether gauges are blocked. When positive, it
            // also replaces n in the title.
            boolean blocks = missing > 0;
            LogisticsEval.NodeV ghost = null, far = null;
            // Keeps the first ghost link and the first other node, in node order. Nodes that are
            // not links count as non-ghost.
            for (LogisticsEval.NodeV x : i.nodes) {
                boolean g = x.raw instanceof LogisticsModel.LinkRaw lr && lr.ghost();
                if (g && ghost == null) ghost = x;
                else if (!g && far == null) far = x;
            }
            ArrayList<String> steps = new ArrayList<>(5);
            if (ghost != null) {
                steps.add("avec une liaison de stock en main, faites un clic droit sur une "
                    + "liaison de ce réseau (même fréquence)");
                steps.add(f("posez-la exactement en %s (liaison fantôme%s)", at(ghost),
                    ghosts > 1 ? f(" ; %d en tout, voir la liste", ghosts) : ""));
                steps.add("cassez-la : Create oublie la position");
            }
            // The distance steps run when there is a non-ghost node, or when no ghost was found at
            // all, so the card has steps even with no nodes.
            if (far != null || ghost == null) {
                String where = far != null ? f("en %s", at(far)) : "à la position listée";
                steps.add(f("allez %s : si la liaison se charge quand vous êtes là, "
                    + "c'est une question de distance (chunk loader, ou rapprochez-la)", where));
                steps.add("si elle ne sert plus, cassez-la sur place");
            }
            // The title ends in one of three ways: gauges waiting (missing and waiting both
            // positive), nothing (missing but nobody waiting), or "sans effet" when Create counts
            // nothing missing.
            String title = f("%d liaison(s) de stock non chargée(s)",
                    blocks ? missing : n)
                + (ghosts > 0 ? f(" dont %d fantôme(s)", ghosts) : "")
                + (blocks && waiting > 0
                    ? " : les jauges d'usine de recette attendent"
                    : blocks ? "" : " (sans effet sur les jauges)");
            String text = blocks
                ? f("Create compte %d liaison(s) manquante(s) sur %d : tant qu'il en manque "
                    + "une, les jauges d'usine de recette du réseau ne commandent rien "
                    + "(%d attendent). Les jauges en réapprovisionnement ne sont jamais "
                    + "bloquées par cela.", missing, total, waiting)
                : f("%d liaison(s) ne sont pas chargées, mais le compte de Create est à 0 : "
                    + "aucune jauge n'est bloquée, seuls leurs inventaires manquent au stock "
                    + "du réseau.", n);
            if (ghosts > 0) text += " Une liaison fantôme est une position dont Create se "
                + "souvient alors que la liaison n'existe plus (chunk chargé, plus de bloc).";
            // Bonus is 95 at sev 3 or above, otherwise 10, whatever the counts.
            out.add(new Finding("linksUnloaded", "net", i.sev, i.sev >= 3 ? 95 : 10, title, text, steps,
                i.nodes, blocks && waiting > 0
                    ? f("%d jauge(s) d'usine bloquée(s)", waiting) : "aucune jauge bloquée")
                .fix(steps, f("le compteur des liaisons chargées de ce réseau affiche "
                    + "%d/%d", total, total))
                .ev(plain(i.evidence, "total", "loaded", "missing", "waiting", "ghosts",
                    "unloaded", "unloadedGhost")));
        }
    }

    /**
     * Shared by saturated and stuckBox: the cause string from the evidence picks the steps. A null
     * or unknown cause falls to the default, which treats the queue as a backlog draining at one
     * package per second and shows it as seconds, at least 1.
     */
    private static List<String> packSteps(String cause, LogisticsEval.NodeV p,
            LogisticsEval.NodeV frog, LogisticsEval.NodeV chain, int queue) {
        ArrayList<String> s = new ArrayList<>(3);
        switch (cause == null ? "" : cause) {
            case "chainStopped" -> {
                // A missing chain node leaves the position out of the sentence instead of failing.
                s.add(f("la roue à chaîne roulante %s de son crapauport à colis est à "
                    + "l'arrêt : réparez d'abord « roue à chaîne roulante à l'arrêt »",
                    chain == null ? "" : at(chain)));
                s.add("ensuite la file se vide seule, à 1 colis par seconde");
            }
            case "outOfView" -> {
                // The wheel is out of view, which says nothing about its power: the fix is
                // to go load its chunk, not to dismantle the frogport.
                s.add(f("la roue à chaîne roulante visée par %s est hors de la vue "
                    + "(chunk non chargé) : rien à casser", frog == null
                    ? "le crapauport à colis au-dessus" : what(frog)));
                s.add("allez jusqu'à cette roue pour charger son chunk, puis rouvrez "
                    + "cette page : la vraie cause (roue à l'arrêt ou pleine) s'affichera");
            }
            case "noTarget" -> {
                s.add(f("videz %s (jusqu'à 18 colis) puis cassez-le", frog == null
                    ? "le crapauport à colis au-dessus" : what(frog)));
                s.add("avec le crapauport en main, faites un clic droit sur la roue à chaîne "
                    + "roulante (ou sur la chaîne) où il doit poser les colis");
                s.add(f("reposez-le juste au-dessus %s, puis vérifiez son filtre " +
                    "« Attraper les colis adressés à... »", de(p)));
            }
            case "saturated" -> {
                s.add(f("la roue à chaîne roulante %s où son crapauport pose les colis " +
                    "est pleine : voyez « roue à chaîne roulante saturée »",
                    chain == null ? "" : at(chain)));
                s.add("ajoutez sur cette roue un crapauport à colis de sortie, ou un " +
                    "second chemin");
            }
            case "noPort" -> {
                s.add(f("avec un crapauport à colis en main, faites un clic droit sur une " +
                    "roue à chaîne roulante, puis posez-le juste au-dessus %s", de(p)));
                s.add("ou évacuez ses colis par un entonnoir ou un tapis roulant");
            }
            default -> {
                s.add(f("si la file vient d'une grosse commande, elle se vide seule en " +
                    "environ %d s : attendez", Math.max(1, queue)));
                s.add("sinon, des jauges d'usine commandent plus vite qu'1 colis par " +
                    "seconde par cet emballeur : répartissez les ingrédients sur " +
                    "plusieurs inventaires, chacun avec sa liaison de stock et son emballeur");
            }
        }
        return s;
    }

    /** The cause as a readable clause, for the finding text. */
    private static String causeShort(String cause, LogisticsEval.NodeV chain) {
        // Uses the same cause keys as packSteps, so a card's text and steps agree. The default
        // clause assumes the packager simply receives more orders than it can pack.
        return switch (cause == null ? "" : cause) {
            case "chainStopped" -> f("la roue à chaîne roulante de son crapauport%s est à l'arrêt",
                chain == null ? "" : " " + at(chain));
            case "noTarget" -> "son crapauport à colis n'a pas de roue valide comme cible";
            case "outOfView" -> "la roue visée par son crapauport est hors de la vue (chunk non chargé)";
            case "saturated" -> f("la roue à chaîne roulante%s de son crapauport est pleine",
                chain == null ? "" : " " + at(chain));
            case "noPort" -> "aucun crapauport à colis au-dessus";
            default -> "il reçoit plus de commandes qu'il ne peut en emballer";
        };
    }

    private static LogisticsEval.NodeV evNode(LogisticsEval.IssueV i, String k) {
        // Named node from the issue's evidence, or null when the issue has no such map or lacks
        // the key.
        return i.evNodes == null ? null : i.evNodes.get(k);
    }

    private static void saturated(List<Finding> out, LogisticsEval.NetEval ev, List<LogisticsEval.IssueV> l) {
        if (l == null) return;
        // One card per packager, worst backlog first; the rest share one overflow card.
        ArrayList<LogisticsEval.IssueV> sorted = new ArrayList<>(l);
        // Largest queue first, so the five cards go to the worst backlogs.
        sorted.sort((a, b) -> Integer.compare(intOf(b.evidence, "queue"), intOf(a.evidence, "queue")));
        int k = 0, rest = 0, restQueue = 0;
        ArrayList<LogisticsEval.NodeV> restNodes = new ArrayList<>();
        for (LogisticsEval.IssueV i : sorted) {
            // Issues without nodes are skipped and do not count toward the five.
            if (i.nodes.isEmpty()) continue;
            LogisticsEval.NodeV p = i.nodes.get(0);
            int queue = intOf(i.evidence, "queue");
            // From the sixth packager on, only counts and nodes are gathered for the overflow
            // card.
            if (k >= MAX_PER_KIND) {
                rest++; restQueue += queue; restNodes.add(p); continue;
            }
            k++;
            String cause = strOf(i.evidence, "cause");
            LogisticsEval.NodeV frog = evNode(i, "frog"), chain = evNode(i, "chain");
            List<String> steps = packSteps(cause, p, frog, chain, queue);
            double cps = dblOf(i.evidence, "cancelledPerS");
            // The bonus is three per queued package, capped at 99: a queue of 12 gives 36, and 33
            // or more gives 99.
            Finding f = new Finding("packagerSaturated", p.key, i.sev,
                Math.min(99, queue * 3),
                f("%s a %d colis en attente de sortie : %s", cap1(what(p)), queue,
                    causeShort(cause, chain)),
                f("Un emballeur sort 1 colis par seconde. Dès 10 colis en file, Create "
                    + "annule les commandes des jauges d'usine qui passent par lui%s.",
                    cps > 0 ? f(" (%s par seconde en ce moment)", num(cps)) : ""),
                steps, i.nodes,
                cps > 0 ? f("%s commande(s)/s annulée(s)", num(cps))
                    : f("%d colis en attente", queue))
                .fix(steps, f("le nombre de colis en file %s descend sous 10", de(p)))
                .ev(plain(i.evidence, "cause", "queue")).cause(rootFinding(i));
            // The parent link lets top20 nest this card under its cause. If that parent card is
            // missing, top20 falls back to the parent kind's "more" card, or makes this card a
            // root.
            out.add(f);
        }
        if (rest > 0) {
            List<String> steps = List.of("traitez d'abord les emballeurs listés plus haut : "
                + "la cause est souvent la même");
            // The overflow card's id is "packagerSaturated:more", the fallback parent top20 uses
            // for dangling packagerSaturated causes. Its sev is fixed at 2.
            out.add(new Finding("packagerSaturated", "more", 2, Math.min(99, restQueue),
                f("%d autre(s) emballeur(s) saturé(s)", rest),
                f("%d autre(s) emballeur(s) ont aussi une file de sortie trop longue "
                    + "(%d colis en tout).", rest, restQueue),
                steps, restNodes, f("%d colis en attente", restQueue))
                .fix(steps, "les files de sortie de ces emballeurs descendent sous 10"));
        }
    }

    private static void congested(List<Finding> out, LogisticsEval.NetEval ev, List<LogisticsEval.IssueV> l) {
        if (l == null) return;
        int k = 0;
        // Only loop issues of at least warning level on wheels that are not stopped,
        // most loaded first.
        ArrayList<LogisticsEval.IssueV> sorted = new ArrayList<>();
        // Kept only when the issue is at warning level or above, has a wheel node, has an ident
        // ending in "|loop", and the wheel is not stopped; stopped wheels are covered by the
        // stopped-chain cards.
        for (LogisticsEval.IssueV i : l)
            if (i.sev >= 2 && !i.nodes.isEmpty() && i.ident.endsWith("|loop")
                    && !BottleneckRules.stopped(i.nodes.get(0)))
                sorted.add(i);
        sorted.sort((a, b) -> Integer.compare(intOf(b.evidence, "packages"), intOf(a.evidence, "packages")));
        for (LogisticsEval.IssueV i : sorted) {
            // Only the five most loaded wheels get a card; the rest are dropped, with no overflow
            // card.
            if (k++ >= MAX_PER_KIND) break;
            LogisticsEval.NodeV c = i.nodes.get(0);
            // cap is at least 1, so the percentages below never divide by zero.
            int load = intOf(i.evidence, "packages"), cap = Math.max(1, intOf(i.evidence, "capacity"));
            int looping = intOf(i.evidence, "looping");
            int entries = intOf(i.evidence, "travelEntries");
            ArrayList<LogisticsEval.NodeV> nodes = new ArrayList<>(2);
            nodes.add(c);
            List<String> steps = List.of(
                "regardez l'adresse des colis qui tournent dessus (clic sur la roue, ou onglet Activité)",
                "s'ils tournent en rond, personne ne les accepte : voyez « colis en boucle »",
                "sinon, posez sur cette roue un crapauport à colis de sortie "
                    + "avec le filtre de l'adresse la plus fréquente",
                "ou faites passer une partie du trafic par une autre roue (une seconde chaîne "
                    + "entre le départ et l'arrivée)");
            // One place is reserved per connection in use, so the capacity left to the
            // frogports is lower than `cap`.
            int effective = Math.max(0, cap - entries);
            // The bonus reaches 60 at exactly full load: load 15 on cap 20 gives 45, load 20 gives
            // 60, and 33 or more gives 99. In the text, looping at or above cap means the wheel is
            // full even for neighbour transfers; otherwise load at or above cap means it is full
            // for frogports only.
            Finding f = new Finding("chainCongested", c.key, i.sev, Math.min(99, load * 60 / cap),
                f("Roue à chaîne roulante %s saturée (%d/%d)", at(c), load, cap),
                f("Cette roue porte %d colis qui tournent dessus, et Create y réserve %d "
                        + "place(s) : une par connexion déjà utilisée, même vide. Sa capacité "
                        + "effective pour les crapauports à colis est donc de %d sur %d%s. "
                        + "(Pour l'admin : la capacité est la config serveur "
                        + "chainConveyorCapacity de Create, %d ici.)",
                    looping, entries, effective, cap,
                    looping >= cap ? " ; elle est pleine : les roues voisines ne "
                        + "peuvent plus lui passer de colis non plus"
                    : load >= cap ? " ; elle est pleine pour les crapauports" : "", cap),
                steps, nodes, f("%d %% de la capacité", Math.min(999, load * 100 / cap)))
                .fix(steps, f("la charge de la roue redescend sous 80 %% (%d/%d)", load, cap))
                .ev(plain(i.evidence, "packages", "capacity", "looping", "travelEntries",
                    "effective"));
            out.add(f);
        }
    }

    private static void backedUp(List<Finding> out, LogisticsEval.NetEval ev, List<LogisticsEval.IssueV> l) {
        if (l == null) return;
        // Hard cap per kind: one bottleneck can fill many ports; the rest share one card.
        int k = 0, rest = 0;
        ArrayList<LogisticsEval.NodeV> restNodes = new ArrayList<>();
        ArrayList<LogisticsEval.IssueV> sorted = new ArrayList<>(l);
        // Worst severity first, then the most filled slots.
        sorted.sort((a, b) -> a.sev != b.sev ? Integer.compare(b.sev, a.sev)
            : Integer.compare(intOf(b.evidence, "filled"), intOf(a.evidence, "filled")));
        for (LogisticsEval.IssueV i : sorted) {
            if (i.nodes.isEmpty()) continue;
            LogisticsEval.NodeV n = i.nodes.get(0);
            // From the sixth port on, only the overflow card is fed.
            if (k >= MAX_PER_KIND) { rest++; restNodes.add(n); continue; }
            k++;
            // Precondition: the first node of a portBackedUp issue is a port; the cast depends on
            // it.
            LogisticsModel.PortRaw p = (LogisticsModel.PortRaw) n.raw;
            boolean failed = boolOf(i.evidence, "failedExport");
            ArrayList<String> steps = new ArrayList<>(4);
            // Set only when the evidence says the packager is busy and names a "packager" node;
            // otherwise busy stays null and that branch is skipped.
            LogisticsEval.NodeV busy = boolOf(i.evidence, "packagerBusy")
                ? evNode(i, "packager") : null; // the packager below, when it is busy
            // The branches are tried in order and each one ends the iteration: unpacking but not
            // full, unpacking and full, slow unpacking, busy packager, then the plain postbox or
            // frogport case.
            if (boolOf(i.evidence, "unpacking") && !p.backedUp()) {
                // Prevention card: nothing is full yet, the wording must not promise a block.
                steps.add("l'emballeur du dessous déballe un colis par seconde (Create refuse "
                    + "le suivant pendant son animation) : rien n'est plein, il suit son rythme");
                steps.add("si la file ne redescend pas : ajoutez un second emballeur, avec son "
                    + "crapauport, pour cette adresse");
                steps.add("ou regroupez les commandes : moins de colis, plus gros");
                // Prevention weighs three per filled slot, against five in every other branch: 6
                // filled slots score 18 here and 30 once the port is full.
                String title = f("%s attend que l'emballeur du dessous déballe (%d colis en attente)",
                    cap1(what(n)), p.filled());
                // Weighs less than a full port.
                out.add(new Finding("portBackedUp", n.key, i.sev, p.filled() * 3,
                    title, i.hint, steps, List.of(n), f("%d colis en attente", p.filled()))
                    .fix(steps, "le nombre d'emplacements occupés du port redescend")
                    .ev(plain(i.evidence, "filled", "slots", "failedExport", "unpacking", "unpackDuty")));
                continue;
            }
            if (boolOf(i.evidence, "unpacking")) {
                // Full while the packager below unpacks at its own pace.
                steps.add("le crapauport est plein : la chaîne ne lui donne plus rien, les "
                    + "colis pour son adresse tournent en attendant");
                steps.add("l'emballeur du dessous déballe, mais un colis par seconde "
                    + "seulement (Create refuse le suivant pendant son animation) : la "
                    + "rafale arrive plus vite");
                steps.add("si ça revient souvent : ajoutez un second emballeur, avec son "
                    + "crapauport, pour cette adresse, ou regroupez les commandes (moins de "
                    + "colis, plus gros)");
                String title = f("%s est plein (%d/%d) : l'emballeur du dessous déballe un "
                    + "colis par seconde", cap1(what(n)), p.filled(), p.slots());
                Finding fd = new Finding("portBackedUp", n.key, i.sev,
                    p.filled() * 5, title, i.hint,
                    steps, List.of(n), f("%d colis en attente", p.filled()))
                    .fix(steps, "le nombre d'emplacements occupés du port redescend")
                    .ev(plain(i.evidence, "filled", "slots", "failedExport", "unpacking", "unpackDuty"));
                out.add(fd);
                continue;
            }
            if (boolOf(i.evidence, "unpackSlow")) {
                // A slow sink, not necessarily a full one: the inventory below is checked
                // first, then the unpacking pace.
                steps.add(f("regardez l'inventaire où l'emballeur du dessous déballe "
                    + "(sous le crapauport, en (%d, %d, %d)) : s'il est presque plein, "
                    + "videz-le ou agrandissez-le", n.x, n.y - 1, n.z));
                steps.add("sinon les colis arrivent plus vite que Create ne les déballe "
                    + "(un par seconde) : ajoutez un second emballeur, avec son "
                    + "crapauport, pour cette adresse");
                steps.add("ou regroupez les commandes : moins de colis, plus gros");
                String title = f("%s n'arrive plus à vider ses colis dans l'emballeur du "
                    + "dessous (%d en attente)", cap1(what(n)), p.filled());
                Finding fd = new Finding("portBackedUp", n.key, i.sev,
                    p.filled() * 5, title, i.hint,
                    steps, List.of(n), f("%d colis en attente", p.filled()))
                    .fix(steps, "le nombre d'emplacements occupés du port redescend")
                    .ev(plain(i.evidence, "filled", "slots", "failedExport", "unpackSlow", "unpackDuty"));
                out.add(fd);
                continue;
            }
            if (busy != null) {
                // The packager below does not unpack while it has a ready package or an
                // output queue.
                LogisticsModel.PackRaw bp = busy.raw instanceof LogisticsModel.PackRaw x ? x : null;
                // A queue above zero is reported as such. Otherwise, or when the node is not a
                // packager record, the card says a ready package is waiting.
                String doing = bp != null && bp.queue() > 0
                    ? f("%d colis en file de sortie", bp.queue())
                    : "un colis prêt attend d'être pris";
                steps.add(f("%s est occupé à expédier (%s) : Create ne lui fait rien "
                    + "déballer tant qu'il a un colis prêt ou une file de sortie",
                    cap1(what(busy)), doing));
                steps.add("réglez d'abord l'emballeur : voyez sa carte (« emballeur "
                    + "saturé » ou « colis prêt que personne ne prend »)");
                steps.add("ensuite le crapauport se vide seul dans l'emballeur : rien à "
                    + "vider à la main");
                // Both the port and the packager are attached to the card.
                String title = f("%s n'arrive plus à vider ses colis : l'emballeur du "
                    + "dessous est occupé à expédier", cap1(what(n)));
                // This is the only branch here that links to a parent through rootFinding, and it
                // attaches both the port and the packager.
                Finding fd = new Finding("portBackedUp", n.key, i.sev,
                    p.filled() * 5, title, i.hint,
                    steps, List.of(n, busy), f("%d colis en attente", p.filled()))
                    .fix(steps, "l'emballeur du dessous n'a plus de file, puis le nombre "
                        + "d'emplacements occupés du port redescend")
                    .ev(plain(i.evidence, "filled", "slots", "failedExport", "packagerBusy"))
                    .cause(rootFinding(i));
                out.add(fd);
                continue;
            }
            String title;
            // Postboxes get a single emptying step, and their title only separates full from
            // filling.
            if (p.postbox()) {
                steps.add(f("videz %s (entonnoir ou emballeur en dessous) pour que les "
                    + "trains puissent y déposer", what(n)));
                // failedExport is not used for a postbox title.
                title = p.backedUp()
                    ? f("%s est pleine (%d/%d)", cap1(what(n)), p.filled(), p.slots())
                    : f("%s se remplit (%d/%d)", cap1(what(n)), p.filled(), p.slots());
            } else {
                steps.add(f("regardez le bloc juste en dessous, en (%d, %d, %d)",
                    n.x, n.y - 1, n.z));
                steps.add("si c'est un emballeur : son inventaire cible est plein, videz-le "
                    + "ou agrandissez-le");
                steps.add("si c'est un coffre : videz-le");
                steps.add("s'il n'y a rien dessous, les colis restent dans le crapauport : "
                    + "prenez-les à la main ou posez un emballeur dessous");
                // For frogports, full wins, then a failed export, then the filling wording.
                title = p.backedUp()
                    ? f("%s est plein (%d/%d)", cap1(what(n)), p.filled(), p.slots())
                    : failed
                        ? f("%s n'arrive plus à vider ses colis dans le bloc du dessous (%d en attente)",
                            cap1(what(n)), p.filled())
                        // Not full yet: describe the fact as prevention.
                        : f("%s se remplit (%d/%d)", cap1(what(n)), p.filled(), p.slots());
            }
            Finding f = new Finding("portBackedUp", n.key, i.sev, p.filled() * 5,
                title, i.hint, steps, List.of(n), f("%d colis en attente", p.filled())).fix(steps,
                "le nombre d'emplacements occupés du port redescend").ev(plain(i.evidence, "filled", "slots", "failedExport"));
            out.add(f);
        }
        if (rest > 0) {
            List<String> steps = List.of("videz les inventaires sous ces ports ou ajoutez-y des sorties");
            // Five per extra port, clamped to 99 by Finding; sev is fixed at 2.
            out.add(new Finding("portBackedUp", "more", 2, rest * 5,
                f("%d autre(s) port(s) qui se remplissent", rest),
                f("%d autre(s) crapauport(s) à colis ou boîte(s) aux lettres se remplissent "
                    + "plus vite qu'ils ne sont vidés.", rest), steps, restNodes, f("%d port(s)", rest))
                .fix(steps, "le nombre d'emplacements occupés de ces ports redescend"));
        }
    }

    private static void looping(List<Finding> out, LogisticsEval.NetEval ev, List<LogisticsEval.IssueV> l) {
        if (l == null) return;
        int k = 0;
        for (LogisticsEval.IssueV i : l) {
            // k++ only runs for issues with nodes, so empty issues do not use up the five cards;
            // later issues are skipped, not folded.
            if (i.nodes.isEmpty() || k++ >= MAX_PER_KIND) continue;
            LogisticsEval.NodeV c = i.nodes.get(0);
            String addr = strOf(i.evidence, "addr");
            String shown = addr == null ? "(sans adresse)" : LogisticsEval.shown(addr);
            int pk = intOf(i.evidence, "packages");
            // Ticks become seconds by dividing by 20, and the text shows at least 30 seconds.
            long ticks = intOf(i.evidence, "ageTicks");
            boolean stopped = boolOf(i.evidence, "stopped");

            ArrayList<String> steps = new ArrayList<>(4);
            ArrayList<LogisticsEval.NodeV> nodes = new ArrayList<>(2);
            nodes.add(c);
            if (stopped) {
                // A stopped wheel does not loop its packages, it holds them: attached to
                // the stopped-wheel finding as its consequence.
                steps.add(f("la roue à chaîne roulante %s est à l'arrêt : réparez d'abord "
                    + "« roue à chaîne roulante à l'arrêt »", at(c)));
                steps.add("les colis repartent seuls dès que la roue tourne");
                // Ten per package, capped at 99: 4 held packages give 40.
                out.add(new Finding("packageLooping", c.key, i.sev, Math.min(99, pk * 10),
                    f("%d colis immobile%s sur %s : la roue est à l'arrêt",
                        pk, pk > 1 ? "s" : "", what(c)),
                    f("Des colis adressés à « %s » attendent sur cette roue à chaîne "
                        + "roulante depuis %s : elle ne tourne pas, ils ne peuvent ni "
                        + "avancer ni sortir.", shown,
                        BottleneckRules.dur(Math.max(30, ticks / 20))), steps, nodes,
                    f("%d colis immobilisés", pk))
                    .fix(steps, "les colis de cette roue bougent à nouveau sur le schéma")
                    .ev(plain(i.evidence, "addr", "packages", "stopped"))
                    .cause(rootFinding(i)));
                continue;
            }
            String why;
            // Route analysis needs both a route table and an address; otherwise the generic "no
            // known exit" wording is used.
            if (c.routes != null && addr != null) {
                LogisticsModel.RouteRaw exit = null;
                boolean skipped = false;
                // Entries are scanned in table order. The first entry whose match code is 1 is
                // taken as the exit; a code of 2 on any entry before it sets skipped.
                for (LogisticsModel.RouteRaw r : c.routes.entries()) {
                    byte m = LogisticsEval.addressMatches(addr, r.port());
                    if (m == 1) { exit = r; break; }
                    if (m == 2) skipped = true;
                }
                // "No port accepts" is claimed only when nothing matched, nothing was flagged 2,
                // and the listed entries are at least as many as the table's total, so the list is
                // complete.
                if (exit == null && !skipped && c.routes.total() <= c.routes.entries().size()) {
                    why = f("aucun crapauport de ce réseau de chaînes n'accepte « %s »", shown);
                    steps.add(f("ouvrez l'onglet Adresses et cliquez « %s »", shown));
                    steps.add("si un crapauport attend presque la même adresse, corrigez "
                        + "l'expéditeur (jauge d'usine ou panneau d'emballeur)");
                    steps.add(f("sinon, posez un crapauport à colis avec le filtre "
                        + "« %s » sur une roue de ce réseau de chaînes", shown));
                    steps.add("les colis déjà en boucle sortiront d'eux-mêmes au tour suivant");
                } else if (exit != null) {
                    // When the exit's port node resolves, it is attached so the player sees both
                    // ends of the route.
                    LogisticsEval.NodeV port = LogisticsEval.routePort(ev, c, exit);
                    if (port != null) nodes.add(port);
                    why = f("Create connaît une sortie (%s, filtre « %s », à %d roue(s)) "
                        + "mais les colis n'y entrent pas",
                        port != null ? what(port) : "un port",
                        LogisticsEval.shown(exit.port()), exit.dist());
                    // fem picks the feminine agreement, e.g. "pleine" for a postbox.
                    steps.add(port != null
                        ? f("vérifiez que %s n'est pas plein%s (le bloc du dessous doit "
                            + "recevoir ses colis)", what(port), fem(port) ? "e" : "")
                        : "vérifiez que le port de sortie n'est pas plein");
                    steps.add("vérifiez que les roues à chaîne roulante jusqu'à ce port sont "
                        + "chargées, reliées et ne sont pas pleines");
                } else {
                    why = "aucune sortie connue ne correspond à son adresse";
                    steps.add(f("vérifiez qu'un crapauport de ce réseau de chaînes " +
                        "accepte « %s »", shown));
                }
            } else {
                // No route table or no address: still actionable.
                why = "aucune sortie connue ne correspond à son adresse";
                steps.add(f("vérifiez qu'un crapauport de ce réseau de chaînes accepte " +
                    "« %s »", shown));
                steps.add(f("ou corrigez l'adresse « %s » chez l'expéditeur", shown));
            }
            out.add(new Finding("packageLooping", c.key, i.sev,
                Math.min(99, pk * 10),
                f("%d colis %s en rond sur %s", pk, pk > 1 ? "tournent" : "tourne", what(c)),
                f("Des colis adressés à « %s » tournent sur cette roue à chaîne roulante "
                    + "depuis %s : %s.", shown,
                    BottleneckRules.dur(Math.max(30, ticks / 20)), why), steps, nodes,
                f("%d colis immobilisés", pk))
                .fix(steps, "la courbe « colis qui tournent en boucle » de l'onglet Histo"
                    + "rique redescend")
                .ev(plain(i.evidence, "addr", "packages", "stopped")));
        }
    }

    /** Packages lying on the ground: one card for all the piles of the network. */
    private static void ground(List<Finding> out, LogisticsEval.NetEval ev, List<LogisticsEval.IssueV> l) {
        if (l == null) return;
        int sev = 0;
        // Severity is the worst issue's; the card raises it to at least 2.
        for (LogisticsEval.IssueV i : l) sev = Math.max(sev, i.sev);
        // Counted from the resolved piles of this network when available.
        int total = 0;
        ArrayList<LogisticsModel.GroundRaw> piles = new ArrayList<>();
        // GROUND_PENDING is compared by identity. While the piles are pending, only the issues'
        // counts are used.
        if (ev.ground != LogisticsModel.GROUND_PENDING)
            for (LogisticsModel.GroundRaw g : ev.ground) { total += g.n(); piles.add(g); }
        // No piles: fall back to the count carried by the issues.
        if (total == 0) for (LogisticsEval.IssueV i : l)
            total = Math.max(total, intOf(i.evidence, "n"));
        // The fallback takes the largest "n" among the issues, not their sum. With no count at
        // all, no card is made.
        if (total == 0) return;
        // Biggest pile first: it is listed first and is the one searched around for a full port.
        piles.sort((a, b) -> Integer.compare(b.n(), a.n()));
        StringBuilder where = new StringBuilder();
        ArrayList<LogisticsEval.NodeV> nodes = new ArrayList<>(1);
        // Up to three piles are printed as "(x, y, z) ×n", with the packed position decoded by
        // BlockPos's static getters; 5 piles add "et 2 autre(s) tas".
        for (int k = 0; k < Math.min(3, piles.size()); k++) {
            LogisticsModel.GroundRaw g = piles.get(k);
            if (k > 0) where.append(", ");
            where.append(f("(%d, %d, %d) ×%d", BlockPos.getX(g.pos()),
                BlockPos.getY(g.pos()),
                BlockPos.getZ(g.pos()), g.n()));
        }
        if (piles.size() > 3) where.append(f(" et %d autre(s) tas", piles.size() - 3));
        ArrayList<String> steps = new ArrayList<>(4);
        steps.add(where.length() > 0 ? f("ramassez les colis : %s", where)
            : "ramassez les colis au sol près du réseau");
        steps.add("pour les renvoyer, mettez-les dans l'inventaire d'un crapauport à colis : "
            + "il les repose sur la chaîne avec leur adresse ; ou ouvrez-les (clic droit) "
            + "pour récupérer les objets");
        // A full port close to the biggest pile is a likely source.
        if (!piles.isEmpty()) {
            LogisticsModel.GroundRaw g = piles.get(0);
            LogisticsEval.NodeV near = nearestFullPort(ev, BlockPos.getX(g.pos()),
                BlockPos.getY(g.pos()), BlockPos.getZ(g.pos()));
            if (near != null) {
                nodes.add(near);
                steps.add(f("%s, tout près, est plein%s : un colis qu'il rattrape juste "
                    + "quand il se remplit tombe au sol ; videz le bloc en dessous",
                    cap1(what(near)), fem(near) ? "e" : ""));
            }
        }
        // The card below scores three per package, capped at 99: 10 packages on the ground give 30
        // on top of the severity.
        steps.add("cherchez la cause près de ces tas : roue, chaîne ou crapauport cassé avec "
            + "des colis dessus");
        // sev floor 2: packages on the ground are never healthy.
        out.add(new Finding("packagesOnGround", "net", Math.max(2, sev), Math.min(99, total * 3),
            f("%d colis traînent au sol", total),
            "Au sol, un colis n'est jamais livré. Causes possibles : une roue à chaîne roulante, "
            + "une chaîne, un crapauport à colis ou un emballeur cassé avec des colis dessus ; un "
            + "crapauport qui pose un colis sur une connexion retirée pendant son animation ; un "
            + "crapauport qui rattrape un colis juste quand il devient plein ; un colis lancé "
            + "par un joueur ou un distributeur.", steps, nodes, f("%d colis perdus", total))
            .fix(steps, "la courbe « colis au sol » de l'onglet Historique reste à 0"));
    }

    /** Nearest full port within 8 blocks. */
    private static LogisticsEval.NodeV nearestFullPort(LogisticsEval.NetEval ev, int x, int y, int z) {
        LogisticsEval.NodeV best = null;
        // Squared distances in long arithmetic. The strict test against 65 accepts up to 64, i.e.
        // 8 blocks in a straight line: dx = 8 passes, but dx = 8 with dy = 1 (65) does not. Among
        // equal distances the first node wins.
        long bestD = 65; // squared distance: at most 8 blocks
        for (LogisticsEval.NodeV n : ev.nodes) {
            if (!(n.raw instanceof LogisticsModel.PortRaw p) || !p.backedUp()) continue;
            long dx = n.x - x, dy = n.y - y, dz = n.z - z, d = dx * dx + dy * dy + dz * dz;
            if (d < bestD) { bestD = d; best = n; }
        }
        return best;
    }

    /** A ready package that nobody takes: the packager cannot make another one meanwhile. */
    private static void stuckBox(List<Finding> out, LogisticsEval.NetEval ev, List<LogisticsEval.IssueV> l) {
        if (l == null) return;
        int k = 0;
        for (LogisticsEval.IssueV i : l) {
            // Same rule as in looping: only issues with nodes count toward the five, and later
            // ones are skipped.
            if (i.nodes.isEmpty() || k++ >= MAX_PER_KIND) continue;
            LogisticsEval.NodeV p = i.nodes.get(0);
            // Held time in seconds, at least 5. The bonus is s/6 capped at 99: 2 minutes gives 20,
            // and about 10 minutes or more gives 99.
            long s = Math.max(5, intOf(i.evidence, "heldTicks") / 20);
            String cause = strOf(i.evidence, "cause");
            LogisticsEval.NodeV frog = evNode(i, "frog"), chain = evNode(i, "chain");
            // "demand" has its own steps. Any other cause reuses packSteps with a queue of 1, so
            // its default case suggests waiting about 1 s.
            List<String> steps = "demand".equals(cause)
                ? List.of(f("regardez le crapauport à colis au-dessus %s : rien de visible ne "
                        + "bloque sa sortie", de(p)),
                    "si le colis reste là, videz d'abord le crapauport (jusqu'à 18 colis, "
                        + "sinon ils tombent au sol), cassez-le, faites un clic droit sur sa roue "
                        + "à chaîne roulante avec le crapauport en main, puis reposez-le au-dessus "
                        + "de l'emballeur")
                : packSteps(cause, p, frog, chain, 1);
            out.add(new Finding("packagerStuckBox", p.key, i.sev,
                    (int) Math.min(99, s / 6),
                    f("Un colis est prêt sur %s depuis %s, mais personne ne le prend",
                        what(p), BottleneckRules.dur(s)),
                    f("L'emballeur ne peut pas faire d'autre colis tant que celui-ci est là. "
                            + "Cause : %s.", "demand".equals(cause) ? "rien de visible "
                            + "(crapauport occupé ?)" : causeShort(cause, chain)),
                    steps, i.nodes, "emballeur bloqué")
                .fix(steps, "le colis quitte l'emballeur (animation de sortie)")
                .ev(plain(i.evidence, "cause", "item")).cause(rootFinding(i)));
        }
    }

    /** Factory gauge findings: cancelled orders, missing ingredients, missing address,
     *  phantom promises. */
    private static void gauges(List<Finding> out, Map<String, List<LogisticsEval.IssueV>> byRule) {
        // Each of the four rules yields at most one card for the whole network, built only when
        // its list is non-empty.
        List<LogisticsEval.IssueV> loop = byRule.get("gaugeLooping");
        if (loop != null && !loop.isEmpty()) {
            int busy = 0;
            ArrayList<LogisticsEval.NodeV> nodes = new ArrayList<>();
            for (LogisticsEval.IssueV i : loop) {
                // busy counts issues caused by a busy packager. It changes the first step to point
                // at the saturated-packager card.
                if ("packagerBusy".equals(strOf(i.evidence, "cause"))) busy++;
                for (LogisticsEval.NodeV n : i.nodes) nodes.add(n);
            }
            ArrayList<String> steps = new ArrayList<>(4);
            if (busy > 0) {
                // Gauges going through a saturated packager: that card comes first.
                steps.add(f("%d d'entre elles passent par un emballeur qui a 10 colis ou "
                    + "plus en file : Create annule alors toute la commande ; traitez "
                    + "d'abord « emballeur saturé »", busy));
            } else {
                steps.add("regardez les emballeurs qui détiennent les ingrédients : dès 10 "
                    + "colis en file, Create annule toute la commande");
            }
            // The cause may be in the network of an input gauge.
            steps.add(f("sur %s, regardez à quel réseau chaque jauge d'entrée (au bout "
                    + "des flèches) est reliée : Create prend chaque ingrédient sur le "
                    + "réseau de SA jauge d'entrée, et un emballeur saturé de cet autre réseau "
                    + "annule aussi la commande", list(nodes)));
            steps.add("vérifiez que chaque jauge d'entrée a bien un objet réglé");
            // Fixed sev 2; the bonus is two per gauge, capped at 99.
            out.add(new Finding("gaugeLooping", "net", 2,
                Math.min(99, loop.size() * 2), f("%d jauge(s) d'usine voient leurs "
                    + "ingrédients mais leurs commandes sont annulées", loop.size()),
                "Ces jauges d'usine voient tous leurs ingrédients en stock, mais leur "
                    + "commande est annulée à chaque cycle : rien ne part.", steps, nodes,
                f("%d jauge(s) d'usine sans commande", loop.size()))
                .fix(steps, "l'état de ces jauges passe de « en boucle » à « commande envoyée » "
                    + "ou « satisfaite »"));
        }
        List<LogisticsEval.IssueV> fail = byRule.get("gaugeFailing");
        if (fail != null && !fail.isEmpty()) {
            LinkedHashSet<String> items = new LinkedHashSet<>();
            ArrayList<LogisticsEval.NodeV> nodes = new ArrayList<>();
            int sev = 1, restock = 0;
            for (LogisticsEval.IssueV i : fail) {
                sev = Math.max(sev, i.sev);
                String it = strOf(i.evidence, "item");
                // Up to three distinct item names are kept for the steps and evidence; the set
                // drops duplicates.
                if (it != null && items.size() < 3) items.add(it);
                nodes.addAll(i.nodes);
                // A gauge counts as restocking only when the issue's first node is a gauge flagged
                // restocker.
                if (!i.nodes.isEmpty() && i.nodes.get(0).raw instanceof LogisticsModel.GaugeRaw g
                    && g.restocker()) restock++;
            }
            List<String> steps = List.of(
                items.isEmpty()
                    ? "vérifiez dans un télescripteur de stock que les ingrédients sont sur le "
                        + "réseau (dans un inventaire relié par une liaison de stock)"
                    : f("vérifiez dans un télescripteur de stock que ces objets sont sur le "
                        + "réseau (dans un inventaire relié par une liaison de stock) : %s",
                        String.join(", ", items)),
                "sinon, produisez-en, ou ajoutez une jauge d'usine en réapprovisionnement",
                "Create compte la somme des flèches pour un même objet (1 à 64 chacune) dans le "
                    + "réseau de la jauge d'entrée : si l'objet semble en stock, vérifiez qu'il "
                    + "est dans un inventaire relié par une liaison de stock de CE réseau, qu'il "
                    + "y en a au moins cette somme, et que chaque jauge d'entrée a bien un objet");
            // The evidence is built fresh because the card merges several issues.
            JsonObject e = new JsonObject();
            JsonArray ia = new JsonArray();
            for (String it : items) ia.add(it);
            e.add("items", ia); e.addProperty("restockers", restock);
            out.add(new Finding("gaugeFailing", "net", sev, Math.min(99, fail.size() * 2),
                f("%d jauge(s) d'usine n'ont pas leurs ingrédients en stock", fail.size()),
                "Ces jauges d'usine demandent des objets que le réseau n'a pas (ou pas "
                    + "assez) : elles réessaient sans fin." + (restock > 0
                    ? f(" %d sont en réapprovisionnement : c'est une rupture de stock, pas "
                        + "une panne.", restock) : ""), steps, nodes,
                f("%d jauge(s) d'usine en échec", fail.size()))
                .fix(steps, "ces jauges passent de « en échec » à « commande envoyée » ou "
                    + "« satisfaite »")
                .ev(e));
        }
        List<LogisticsEval.IssueV> noAddr = byRule.get("gaugeNoAddress");
        if (noAddr != null && !noAddr.isEmpty()) {
            ArrayList<LogisticsEval.NodeV> nodes = new ArrayList<>();
            int restock = 0;
            // restock counts issues flagged restocker. The field name then depends on whether
            // none, all or some of the gauges restock.
            for (LogisticsEval.IssueV i : noAddr) {
                nodes.addAll(i.nodes);
                if (boolOf(i.evidence, "restocker")) restock++;
            }
            // Recipe and restock gauges name their address field differently.
            String field = restock == 0 ? "« Envoyer les objets d'entrée à... »"
                : restock == noAddr.size() ? "« Envoyer les objets à... »"
                : "« Envoyer les objets d'entrée à... » (jauge de recette) ou "
                    + "« Envoyer les objets à... » (jauge en réapprovisionnement)";
            List<String> steps = List.of(
                f("clic droit sur %s", list(nodes)),
                "remplissez " + field + " avec l'adresse du crapauport à colis qui doit recevoir les objets",
                "« Sauvegarder et fermer »");
            out.add(new Finding("gaugeNoAddress", "net", 2, Math.min(99, noAddr.size() * 3),
                f("%d jauge(s) d'usine sans adresse de destination", noAddr.size()),
                "En jeu, ces jauges affichent « Inactif : il manque une adresse cible » : sans "
                    + "adresse, elles ne peuvent rien commander.",
                steps, nodes, f("%d jauge(s) d'usine inactive(s)", noAddr.size()))
                .fix(steps, "ces jauges n'affichent plus « Inactif : il manque une adresse cible »"));
        }
        List<LogisticsEval.IssueV> prom = byRule.get("phantomPromise");
        if (prom != null && !prom.isEmpty()) {
            // oldest starts at -1, so missing ages leave it non-positive and the text falls back
            // to a generic duration. Negative promised counts are ignored.
            int sev = 2, oldest = -1, promised = 0;
            ArrayList<LogisticsEval.NodeV> nodes = new ArrayList<>();
            for (LogisticsEval.IssueV i : prom) {
                sev = Math.max(sev, i.sev);
                nodes.addAll(i.nodes);
                oldest = Math.max(oldest, intOf(i.evidence, "ageTicks"));
                promised += Math.max(0, intOf(i.evidence, "promised"));
            }
            List<String> steps = List.of(f("clic droit sur %s", list(nodes)),
                "survolez « Objets promis » et faites un clic gauche (« Clic gauche pour "
                    + "réinitialiser »)",
                "conseillé : réglez « Les promesses expirent après » sur 10 min (un réglage "
                    + "par jauge)");
            // Severity at least 2. The oldest age is shown as seconds, from ticks divided by 20.
            out.add(new Finding("phantomPromise", "net", sev, Math.min(99, prom.size() * 3),
                f("%d promesse(s) fantôme(s) : des jauges d'usine attendent des objets qui "
                    + "n'arriveront pas", prom.size()),
                (oldest > 0 ? f("La plus ancienne attend depuis %s",
                    BottleneckRules.dur(oldest / 20)) : "Ces promesses attendent depuis longtemps")
                + (promised > 0 ? f(" (%d objets promis jamais arrivés : la commande a sans "
                    + "doute été perdue, colis au sol ou cassé)", promised) : "")
                + ". Tant que la promesse existe, la jauge ne recommande pas.",
                steps, nodes, f("%d jauge(s) d'usine bloquée(s)", prom.size()))
                .fix(steps, "la jauge recommande (« commande envoyée ») ou se dit satisfaite"));
        }
    }

    /** Server cost of the stock summary rebuilds, as information only. */
    private static void rebuilds(List<Finding> out, List<LogisticsEval.IssueV> l) {
        if (l == null || l.isEmpty()) return;
        // Only the first issue is read. The card is informational, with sev 1 and bonus perS*5
        // capped at 99: 4.5 rebuilds per second give 22.
        LogisticsEval.IssueV i = l.get(0);
        double perS = dblOf(i.evidence, "perS");
        List<String> steps = List.of(
            "rien n'est cassé : c'est une information sur le coût pour le serveur",
            "pour alléger : moins de jauges d'usine sur ce réseau, ou des stocks séparés "
                + "en deux réseaux (liaisons de stock réglées sur une autre fréquence)");
        out.add(new Finding("summaryRebuilds", "net", 1, (int) Math.min(99, perS * 5),
            f("Coût serveur : le stock du réseau est recalculé %s fois par seconde", num(perS)),
            "Chaque recalcul relit tous les inventaires liés. La cadence des jauges d'usine "
                + "est une config du serveur, pas un réglage de jauge.",
            steps, i.nodes, f("%s ms/s de serveur", num(dblOf(i.evidence, "msPerS"))))
            .fix(steps, "le nombre de recalculs par seconde baisse"));
    }

    /** Wheels that do not know a port's route yet. */
    private static void routing(List<Finding> out, LogisticsEval.NetEval ev, List<LogisticsEval.IssueV> l) {
        if (l == null) return;
        // One card per missing port, listing the wheels that do not know it.
        LinkedHashMap<LogisticsEval.NodeV, ArrayList<LogisticsEval.NodeV>> byPort = new LinkedHashMap<>();
        for (LogisticsEval.IssueV i : l) {
            List<LogisticsEval.NodeV> missing = i.evNodeLists == null ? null
                : i.evNodeLists.get("missing");
            if (missing == null || i.nodes.isEmpty()) continue;
            for (LogisticsEval.NodeV p : missing)
                byPort.computeIfAbsent(p, k -> new ArrayList<>()).add(i.nodes.get(0));
        }
        int k = 0;
        for (var e : byPort.entrySet()) {
            // At most five ports get a card; the rest are dropped.
            if (k++ >= MAX_PER_KIND) break;
            LogisticsEval.NodeV p = e.getKey();
            int n = e.getValue().size();
            // Precondition: every node in a "missing" list is a port.
            String filt = LogisticsEval.shown(((LogisticsModel.PortRaw) p.raw).address());
            ArrayList<LogisticsEval.NodeV> nodes = new ArrayList<>();
            nodes.add(p);
            nodes.addAll(e.getValue());
            List<String> steps = List.of(
                "attendez 10 s : Create propage ses tables d'une roue à l'autre",
                "si cela dure : les roues entre elles doivent être chargées et reliées "
                    + "(une chaîne cassée coupe le chemin ; la rotation n'est pas nécessaire)",
                "en dernier recours : changez le filtre du crapauport puis remettez-le, "
                    + "cela le réannonce");
            // Five per unaware wheel: 3 wheels give 15 with sev 1.
            out.add(new Finding("routingStale", p.key, 1, Math.min(99, n * 5),
                f("%d roue(s) ne connaissent pas encore %s « %s »", n, what(p), filt),
                f("%d roue(s) à chaîne roulante de ce réseau de chaînes ne savent pas "
                    + "encore où se trouve ce port : les colis pour « %s » qui y passent ne "
                    + "savent pas encore où sortir.", n, filt), steps, nodes,
                f("%d roue(s) sans route", n))
                .fix(steps, "cette carte disparaît : les roues connaissent le port"));
        }
    }

    /** Frogports without a wheel and postboxes without a station. */
    private static void noTarget(List<Finding> out, List<LogisticsEval.IssueV> l) {
        if (l == null || l.isEmpty()) return;
        ArrayList<LogisticsEval.NodeV> nodes = new ArrayList<>();
        int frogs = 0, posts = 0, sev = 1;
        for (LogisticsEval.IssueV i : l) {
            // Issues without nodes are ignored; if none remain, no card is made.
            if (i.nodes.isEmpty()) continue;
            sev = Math.max(sev, i.sev);
            nodes.add(i.nodes.get(0));
            // Any node that is not a postbox is counted as a frogport.
            if (i.nodes.get(0).type == LogisticsModel.T_POST) posts++; else frogs++;
        }
        if (nodes.isEmpty()) return;
        ArrayList<String> steps = new ArrayList<>(4);
        if (frogs > 0) {
            // With exactly one frogport and no postbox, the step names that port; otherwise it
            // addresses every frogport without a target.
            steps.add(f("videz puis cassez %s", frogs == 1 && posts == 0
                ? what(nodes.get(0)) : "chaque crapauport à colis sans cible (jusqu'à 18 colis chacun)"));
            steps.add("avec le crapauport en main, faites un clic droit sur la roue à chaîne "
                + "roulante (ou sur la chaîne) où il doit prendre et déposer les colis");
            steps.add("posez-le à quelques blocs de là, au-dessus de son emballeur");
            steps.add("vérifiez son filtre « Attraper les colis adressés à... »");
        }
        if (posts > 0)
            steps.add("cassez chaque boîte aux lettres sans station, faites un clic droit sur "
                + "une station de train avec la boîte en main, puis reposez-la à proximité");
        out.add(new Finding("portNoTarget", "net", sev, Math.min(99, nodes.size() * 5),
            f("%d port(s) sans cible", nodes.size()),
            "Un crapauport à colis sans roue à chaîne roulante (ou dont la roue a disparu) ou "
                + "une boîte aux lettres sans station de train ne peut ni envoyer ni recevoir de "
                + "colis. Create choisit la cible avant la pose : un port déjà posé ne se relie "
                + "pas, il se repose.",
            steps, nodes, f("%d port(s) inutilisable(s)", nodes.size()))
            .fix(steps, "sur le schéma, un trait relie maintenant le port à sa roue ou à sa station"));
    }

    /** A named station that no train serves: packages dropped in its postboxes never leave. */
    private static void stations(List<Finding> out, LogisticsEval.NetEval ev, LogisticsModel.RawWorld w) {
        // No card without train data, or when ev.pkgTrains is set.
        if (w.trains() == null || ev.pkgTrains) return;
        int k = 0;
        for (LogisticsEval.StationV s : ev.stations) {
            // A station qualifies when no train serves it, none is present and it has a name. k
            // only advances for qualifying stations, so at most five cards are made.
            if (s.trains != 0 || s.present > 0 || s.ref.name() == null || k++ >= MAX_PER_KIND) continue;
            List<String> steps = List.of(
                "ouvrez le « Planning de train » d'un train qui doit passer par là",
                f("ajoutez une instruction « Aller à la station » avec le nom « %s »", s.ref.name()));
            // The id combines name and position, so two stations with the same name still get
            // distinct cards.
            out.add(new Finding("stationNoTrain", "st:" + s.ref.name() + ":" + s.ref.pos(), 1, 10,
                f("Aucun train ne dessert la station « %s »", s.ref.name()),
                "Aucun planning de train ne nomme cette station : les colis déposés dans ses "
                    + "boîtes aux lettres ne partiront pas.", steps, s.postboxes,
                f("%d boîte(s) aux lettres sans train", s.postboxes.size()))
                .fix(steps, "la station affiche au moins un train qui la dessert"));
        }
    }

    /** A copy of the given evidence keys only. */
    private static JsonObject plain(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        if (src == null) return o;
        // Missing keys are skipped and values are deep-copied, so the card shares no JSON with the
        // issue.
        for (String k : keys) if (src.has(k)) o.add(k, src.get(k).deepCopy());
        return o;
    }

    /**
     * Every formatted text uses the French locale, so decimals use a comma.
     */
    private static String f(String fmt, Object... a) { return String.format(FR, fmt, a); }

    private static final Locale FR = Locale.FRANCE;

    /**
     * A wheel's load: packages looping on it plus its reserved travel entries.
     */
    private static int load(LogisticsModel.ChainRaw c) { return c.looping() + c.travelEntries(); }

    /** A block as the player names it: its kind and its position. */
    static String what(LogisticsEval.NodeV n) {
        // Unknown types fall back to "le bloc"; the position from at is always appended.
        String w = switch (n.type) {
            case LogisticsModel.T_LINK -> "la liaison de stock";
            case LogisticsModel.T_PACK -> "l'emballeur";
            case LogisticsModel.T_REPACK -> "le réemballeur";
            case LogisticsModel.T_INV -> "l'inventaire";
            case LogisticsModel.T_GAUGE -> "la jauge d'usine";
            case LogisticsModel.T_TICKER -> "le télescripteur de stock";
            case LogisticsModel.T_REQ -> "le commandeur à redstone";
            case LogisticsModel.T_CLOTH -> "la nappe";
            case LogisticsModel.T_FROG -> "le crapauport à colis";
            case LogisticsModel.T_POST -> "la boîte aux lettres";
            case LogisticsModel.T_CHAIN -> "la roue à chaîne roulante";
            default -> "le bloc";
        };
        return w + " " + at(n);
    }

    /** Whether the node's French name is feminine, for agreeing adjectives. */
    static boolean fem(LogisticsEval.NodeV n) {
        // Must stay in step with what: a kind added there needs its gender here too.
        return switch (n.type) {
            // These kinds have feminine names in what.
            case LogisticsModel.T_LINK, LogisticsModel.T_GAUGE, LogisticsModel.T_CLOTH, LogisticsModel.T_POST, LogisticsModel.T_CHAIN -> true;
            default -> false;
        };
    }

    /** A block as a prepositional phrase: "de la roue..." / "du crapauport...". */
    static String de(LogisticsEval.NodeV n) {
        String w = what(n);
        // Contracts "le X" to "du X"; everything else, including "la" and "l'", takes "de": "de la
        // roue ...", "de l'emballeur ...".
        return w.startsWith("le ") ? "du " + w.substring(3) : "de " + w;
    }

    /** A node's position as "(x, y, z)". */
    static String at(LogisticsEval.NodeV n) {
        return f("(%d, %d, %d)", n.x, n.y, n.z);
    }

    private static String cap1(String s) {
        // Upper-cases the first character only: "le crapauport ..." becomes "Le crapauport ...".
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String list(List<LogisticsEval.NodeV> l) {
        // Names at most three blocks: two give "A et B", three "A, B et C", five "A, B, C et 2
        // autre(s)". An empty list reads as generic senders.
        if (l.isEmpty()) return "les expéditeurs";
        StringBuilder sb = new StringBuilder();
        int n = Math.min(3, l.size());
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(i == n - 1 && l.size() <= 3 ? " et " : ", ");
            sb.append(what(l.get(i)));
        }
        if (l.size() > 3) sb.append(f(" et %d autre(s)", l.size() - 3));
        return sb.toString();
    }

    /** Up to two decimals without trailing zeros, French locale. */
    private static String num(double v) {
        // "%.2f" in the French locale gives "1,50", "2,00" or "0,50"; the regex strips trailing
        // zeros and a bare comma, giving "1,5", "2" and "0,5".
        return f("%.2f", v).replaceAll(",?0+$", "");
    }

    private static int intOf(JsonObject o, String k) {
        // Absent, JSON null or unconvertible values read as 0, so gaps in the evidence never
        // throw. The three readers below follow the same rule, with 0.0, null and false.
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return 0;
        try { return o.get(k).getAsInt(); } catch (RuntimeException e) { return 0; }
    }

    private static double dblOf(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return 0;
        try { return o.get(k).getAsDouble(); } catch (RuntimeException e) { return 0; }
    }

    private static String strOf(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return null;
        try { return o.get(k).getAsString(); } catch (RuntimeException e) { return null; }
    }

    private static boolean boolOf(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return false;
        try { return o.get(k).getAsBoolean(); } catch (RuntimeException e) { return false; }
    }
}
