/*
 * Collects per-window timings for frogports and belts, then turns the costliest ones into text
 * lines held in two volatile lists. Callers get a fresh Collector from collector(), feed it
 * offer() calls with measured nanoseconds during a window, then pass it to publish(). publish
 * sorts the entries, formats each one through frogportLine or beltLine, and replaces each list in
 * a single assignment. publish also sets the static flag that occupancy() reads, so inventory
 * scans follow the async state reported at the latest publish. clear() resets both lists to empty.
 */
package com.example.createtickcontroller.util;

import com.example.createtickcontroller.compat.TessellateRegionsCompat;
import com.example.createtickcontroller.mixindiag.BeltBlockEntityInventoryAccessor;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltHelper;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.logistics.funnel.BeltFunnelBlock;
import com.simibubi.create.content.logistics.funnel.FunnelBlockEntity;
import com.simibubi.create.content.logistics.packagePort.frogport.FrogportBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.InvManipulationBehaviour;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Diagnostic des frogports et des tapis roulants les plus coûteux, publié sous
 * forme de lignes de texte.
 */
public final class BlockDiag {

    /** Nombre de block entities retenues par type. */
    public static final int TOP = 5;

    /** Au-delà, l'occupation des cibles n'est pas scannée. */
    private static final int MAX_SCAN_SLOTS = 4096;

    private BlockDiag() {
    }

    /** Dernières lignes publiées, remplacées d'un seul tenant à chaque publication. */
    public static volatile List<String> frogportLines = List.of();
    /** Faux quand Tessellate fait tourner les régions en parallèle : les inventaires ne sont alors pas scannés. */
    private static boolean beltLines_RESCAN_POSSIBLE = true;

    /**
     * Belt lines from the latest publish. When async region loops were reported, this holds a
     * single explanatory line instead of per-belt entries.
     */
    public static volatile List<String> beltLines = List.of();

    /** Compteurs ajoutés aux frogports, décrivant la dernière poussée vers l'inventaire cible. */
    public interface FrogportDiag {
        /**
         * Read twice by frogportLine: once for the "dernier envoi" text, and once as the first
         * condition of the blocked verdict.
         */
        boolean createTickController$failedLastExport();

        long createTickController$diagPushNanos();

        int createTickController$diagAttempts();

        int createTickController$diagFails();

        int createTickController$diagSkipped();

        /** Nom simple du dernier inventaire cible, ou null avant toute poussée mesurée. */
        String createTickController$diagTarget();

        /** Nombre d'emplacements du dernier inventaire cible. */
        int createTickController$diagTargetSlots();

        /**
         * May return null or a cleared reference. In that case occupancy receives null and the
         * target's occupancy is left out of the line.
         */
        WeakReference<IItemHandler> createTickController$diagTargetRef();

        /**
         * frogportLine subtracts this from the level's current game time to print how many ticks
         * ago the push happened.
         */
        long createTickController$diagPushGameTime();
    }

    /** Compteurs d'insertions du comportement d'inventaire d'un entonnoir, par époque de mesure. */
    public interface InsertCounts {
        /**
         * funnelTarget uses the attempt and refusal counts only when this equals the epoch passed
         * to publish. Otherwise it prints 0/s, so counts left over from an older epoch are never
         * shown.
         */
        int createTickController$insertEpoch();

        int createTickController$insertAttempts();

        int createTickController$insertRefused();
    }

    /**
     * Accumule les temps mesurés pendant une fenêtre : les frogports les plus
     * coûteux et le temps cumulé par tapis.
     */
    public static final class Collector {
        /**
         * Parallel arrays of up to TOP frogports and their nanos. An unused slot has a null entity
         * and 0 nanos.
         */
        private final long[] frogNanos = new long[TOP];
        private final BlockEntity[] frogs = new BlockEntity[TOP];
        /**
         * Maps one representative segment per belt to a one-element array, so that time can be
         * added in place without re-boxing.
         */
        private final java.util.Map<BlockEntity, long[]> beltByController = new java.util.HashMap<>();
        /**
         * Maps a (level, controller position) pair to the first segment seen. All segments of the
         * same belt then add into one counter.
         */
        private final java.util.Map<BeltKey, BeltBlockEntity> beltControllers = new java.util.HashMap<>();

        public void offer(BlockEntity be, long nanos) {
            if (be == null || nanos <= 0L) return;
            if (be instanceof FrogportBlockEntity) {
                int min = 0;
                // Finds the slot with the smallest stored time; on ties the lowest index wins.
                // Stored times are always positive, so an empty slot (0) is picked before any
                // filled one.
                for (int i = 1; i < TOP; i++) if (frogNanos[i] < frogNanos[min]) min = i;
                // With stored times 10, 20, 30, 40 and 50, offering 25 replaces the 10, while
                // offering 5 is dropped. The same frogport offered twice takes two slots rather
                // than being summed.
                if (frogs[min] == null || nanos > frogNanos[min]) {
                    frogs[min] = be;
                    frogNanos[min] = nanos;
                }
                return;
            }
            if (be instanceof com.simibubi.create.content.kinetics.belt.BeltBlockEntity belt) {
                BlockPos c = belt.getController();
                // The position is made immutable so the key cannot change while it sits in the
                // map.
                BeltBlockEntity key = beltControllers.computeIfAbsent(new BeltKey(belt.getLevel(), c.immutable()), k -> belt);
                beltByController.computeIfAbsent(key, k -> new long[1])[0] += nanos;
            }
        }
    }

    /** Identifie un tapis par son contrôleur. */
    private record BeltKey(Level level, BlockPos pos) {
    }

    public static Collector collector() {
        return new Collector();
    }

    /**
     * sampledTicks turns window totals into microseconds per sampled tick. windowTicks turns
     * insertion counts into per-second rates at 20 ticks per second.
     */
    public static void publish(Collector c, int epoch, int windowTicks, long sampledTicks) {
        // Évite une division par zéro.
        long sampled = Math.max(1L, sampledTicks);
        boolean async = TessellateRegionsCompat.asyncRegionLoops();
        // Pas de scan des inventaires quand Tessellate fait tourner les régions en parallèle.
        beltLines_RESCAN_POSSIBLE = !async;
        // For example, windowTicks 200 gives 0.1, so 50 insertions in the window print as 5.0/s.
        double perSecond = 20.0 / Math.max(1, windowTicks);

        List<String> frogOut = new ArrayList<>();
        java.util.List<Integer> order = new java.util.ArrayList<>();
        // Collects the indices of filled slots and sorts them by descending time. The arrays
        // themselves stay unsorted.
        for (int i = 0; i < TOP; i++) if (c.frogs[i] != null) order.add(i);
        order.sort((a, b) -> Long.compare(c.frogNanos[b], c.frogNanos[a]));
        for (int i : order) {
            try {
                frogOut.add(frogportLine((FrogportBlockEntity) (Object) c.frogs[i], c.frogNanos[i] / 1000.0 / sampled));
            } catch (Throwable t) {
                frogOut.add(f("  %7.1f µs  %s  (diagnostic impossible : %s)",
                        c.frogNanos[i] / 1000.0 / sampled, pos(c.frogs[i].getBlockPos()), t.getClass().getSimpleName()));
            }
        }
        // An unmodifiable snapshot, published in one write, so readers see either the old list or
        // the complete new one.
        frogportLines = List.copyOf(frogOut);

        List<String> beltOut = new ArrayList<>();
        if (async) {
            beltOut.add("  (non échantillonnés : Tessellate asyncRegionLoops, les tapis peuvent tourner pendant la lecture)");
        } else {
            // Keeps the TOP belts with the highest accumulated time. Each key is a representative
            // segment, which beltLine resolves to the controller.
            List<java.util.Map.Entry<BlockEntity, long[]>> belts = new ArrayList<>(c.beltByController.entrySet());
            belts.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
            for (var e : belts.subList(0, Math.min(TOP, belts.size()))) {
                double us = e.getValue()[0] / 1000.0 / sampled;
                try {
                    beltOut.add(beltLine((BeltBlockEntity) e.getKey(), us, epoch, perSecond));
                } catch (Throwable t) {
                    beltOut.add(f("  %7.1f µs  %s  (diagnostic impossible : %s)",
                            us, pos(e.getKey().getBlockPos()), t.getClass().getSimpleName()));
                }
            }
        }
        beltLines = List.copyOf(beltOut);
    }

    /**
     * Ligne de diagnostic d'un frogport : colis en attente, adresse, bloc dessous
     * et dernière poussée vers l'inventaire cible.
     */
    private static String frogportLine(FrogportBlockEntity frog, double us) {
        Level level = frog.getLevel();
        // A frogport without an inventory reports 0/0 waiting packages.
        int slots = frog.inventory == null ? 0 : frog.inventory.getSlots();
        int stuck = 0;
        // Counts non-empty slots as waiting packages.
        for (int i = 0; i < slots; i++) if (!frog.inventory.getStackInSlot(i).isEmpty()) stuck++;

        StringBuilder b = new StringBuilder();
        b.append(f("  %7.1f µs  %s  colis en attente %d/%d", us, pos(frog.getBlockPos()), stuck, slots));
        // The push counters exist only when the frogport implements FrogportDiag. Without it, the
        // line ends with the "no push measured yet" text.
        FrogportDiag d = frog instanceof FrogportDiag fd ? fd : null;
        if (d != null) b.append(" | dernier envoi ").append(d.createTickController$failedLastExport() ? "ÉCHOUÉ" : "réussi");
        String filter = frog.addressFilter;
        b.append(" | adresse « ").append(filter == null ? "" : cut(filter, 40)).append(" »");

        if (level != null) {
            BlockPos below = frog.getBlockPos().below();
            // Unloaded positions are reported the same way as positions without a block entity.
            BlockEntity be = level.isLoaded(below) ? level.getBlockEntity(below) : null;
            b.append(" | dessous : ").append(be == null ? "pas de block entity" : be.getClass().getSimpleName());
        }

        if (d != null && d.createTickController$diagTarget() != null) {
            // The handler is reached through the weak reference, so a collected target only loses
            // its occupancy text.
            IItemHandler h = d.createTickController$diagTargetRef() == null ? null : d.createTickController$diagTargetRef().get();
            b.append(" -> ").append(d.createTickController$diagTarget())
                    .append(" (").append(d.createTickController$diagTargetSlots()).append(" emplacements");
            String occ = occupancy(h);
            if (occ != null) b.append(", ").append(occ);
            b.append(")");
            // Âge de la dernière poussée, en ticks de jeu.
            long age = level == null ? -1L : level.getGameTime() - d.createTickController$diagPushGameTime();
            b.append(f(" | dernière poussée : %d essais, %d échecs, %d sautés (F1), %.1f µs%s",
                    d.createTickController$diagAttempts(), d.createTickController$diagFails(),
                    d.createTickController$diagSkipped(), d.createTickController$diagPushNanos() / 1000.0,
                    age >= 0 ? ", il y a " + age + " ticks" : ""));
            // Bloqué : envoi échoué, colis en attente et cible sans emplacement vide.
            if (d.createTickController$failedLastExport() && stuck > 0 && occ != null && (occ.startsWith("pleine") || occ.startsWith("plus d'"))) {
                b.append(" => bloqué : ").append(stuck).append(" colis, cible ")
                        .append(d.createTickController$diagTarget()).append(" pleine (aucun emplacement vide)");
            }
        } else {
            b.append(" | pas encore de poussée mesurée (poussée toutes les 11 ticks, seulement avec des colis)");
        }
        return b.toString();
    }

    /**
     * Ligne de diagnostic d'un tapis : vitesse, objets, passagers, entonnoirs posés
     * dessus et bloc au bout du tapis.
     */
    private static String beltLine(BeltBlockEntity anySegment, double us, int epoch, double perSecond) {
        // A segment resolves to its controller. Null means the controller's block entity is not
        // available, which yields a short line.
        BeltBlockEntity belt = anySegment.isController() ? anySegment : (BeltBlockEntity) anySegment.getControllerBE();
        if (belt == null) return f("  %7.1f µs  %s  (contrôleur non chargé)", us, pos(anySegment.getBlockPos()));
        Level level = belt.getLevel();
        int length = belt.beltLength;

        StringBuilder b = new StringBuilder();
        // At zero speed, the theoretical speed and the overstressed state are shown instead of the
        // actual speed.
        boolean stopped = belt.getSpeed() == 0f;
        if (stopped)
            b.append(f("  %7.1f µs  contrôleur %s  longueur %d, arrêté (vitesse théorique %.0f tr/min%s)",
                    us, pos(belt.getBlockPos()), length, belt.getTheoreticalSpeed(),
                    belt.isOverStressed() ? ", surmené" : ""));
        else
            b.append(f("  %7.1f µs  contrôleur %s  longueur %d, %.0f tr/min", us, pos(belt.getBlockPos()), length, belt.getSpeed()));

        // The inventory is read through the mixin accessor. A missing accessor and a
        // not-yet-created inventory give different messages.
        BeltInventory inv = belt instanceof BeltBlockEntityInventoryAccessor acc ? acc.createTickController$inventoryField() : null;
        if (!(belt instanceof BeltBlockEntityInventoryAccessor)) {
            b.append(" | objets ? (accesseur indisponible)");
        } else if (inv != null) {
            java.util.List<TransportedItemStack> items = inv.getTransportedItems();
            int n = items.size(), held = 0, fan = 0;
            for (int i = 0; i < n; i++) {
                TransportedItemStack t = items.get(i);
                if (t == null) continue;
                // An item can be counted as both held and fan-processed, so the two sub-counts may
                // add up to more or less than the total.
                if (t.locked) held++;        // tenus par une machine
                if (t.processingTime > 0) fan++; // en traitement par un ventilateur
            }
            b.append(f(" | objets %d (tenus par une machine %d, en traitement ventilateur %d)", n, held, fan));
        } else {
            b.append(" | objets ? (inventaire pas encore créé)");
        }
        b.append(" | passagers ").append(belt.passengers == null ? 0 : belt.passengers.size());

        // Without a level or with a non-positive length, the funnel and belt-end scans are
        // skipped.
        if (level == null || length <= 0) return b.toString();
        Direction movement = belt.getMovementFacing();
        // The sign of the direction-aware speed tells which end of the belt items leave from.
        boolean positive = belt.getDirectionAwareBeltMovementSpeed() > 0f;

        // Entonnoirs posés sur le tapis (64 segments au plus) : les trois premiers sont détaillés.
        int shown = 0, total = 0;
        StringBuilder fb = new StringBuilder();
        // Scans the block above each segment, up to 64 segments. total counts every funnel found,
        // but only the first three get a detailed description.
        for (int seg = 0; seg < length && seg < 64; seg++) {
            BlockPos fp = BeltHelper.getPositionForOffset(belt, seg).above();
            if (!level.isLoaded(fp)) continue;
            BlockState st = level.getBlockState(fp);
            if (!(st.getBlock() instanceof BeltFunnelBlock)) continue;
            total++;
            if (shown >= 3) continue;
            shown++;
            Direction facing = st.getValue(BeltFunnelBlock.HORIZONTAL_FACING);
            // A funnel facing the same way as the movement is reported as ignored, one facing the
            // opposite way as blocking, and any other facing as lateral.
            String kind = facing == movement ? "ignoré (même sens)"
                    : facing == movement.getOpposite() ? "bloquant" : "latéral";
            fb.append(fb.length() == 0 ? "" : " ; ").append("seg ").append(seg).append(' ').append(kind);
            fb.append(funnelTarget(level.getBlockEntity(fp), epoch, perSecond));
        }
        b.append(" | entonnoirs sur le tapis : ").append(total == 0 ? "aucun" : total + " (" + fb + (total > shown ? " ; ..." : "") + ")");

        // Bloc au bout du tapis, dans le sens de déplacement ; inconnu si le tapis est arrêté.
        if (stopped) {
            b.append(" | fin du tapis : sens inconnu (tapis arrêté)");
            return b.toString();
        }
        // For example, a 5-segment belt moving in the positive direction ends at segment 4, and
        // one moving negatively ends at segment 0. The checked block is one step further along the
        // movement direction.
        int lastSeg = positive ? length - 1 : 0;
        BlockPos end = BeltHelper.getPositionForOffset(belt, lastSeg).relative(movement);
        // If the end position is unloaded, the belt-end section is left out entirely.
        if (level.isLoaded(end)) {
            BlockEntity be = level.getBlockEntity(end);
            b.append(" | fin du tapis : ");
            if (be == null) b.append(level.getBlockState(end).isAir() ? "vide (les objets tombent)" : "bloc sans block entity");
            else b.append(be.getClass().getSimpleName()).append(funnelTarget(be, epoch, perSecond));
        }
        return b.toString();
    }

    /**
     * Cible d'un entonnoir, son occupation et le débit d'insertion sur la fenêtre ;
     * chaîne vide si ce n'est pas un entonnoir.
     */
    private static String funnelTarget(BlockEntity be, int epoch, double perSecond) {
        if (be instanceof FunnelBlockEntity funnel) {
            InvManipulationBehaviour inv = funnel.getBehaviour(InvManipulationBehaviour.TYPE);
            // A funnel without an InvManipulationBehaviour gets a fixed note, and no target or
            // rate is shown.
            if (inv == null) return " (sans inventaire)";
            IItemHandler h = inv.getInventory();
            StringBuilder b = new StringBuilder(" -> ");
            if (h == null) {
                b.append("aucune cible");
            } else {
                b.append(h.getClass().getSimpleName()).append(" (").append(h.getSlots()).append(" emplacements");
                String occ = occupancy(h);
                if (occ != null) b.append(", ").append(occ);
                b.append(")");
            }
            if (inv instanceof InsertCounts ic && ic.createTickController$insertEpoch() == epoch)
                b.append(f(", insertions %.1f/s dont refusées %.1f/s", ic.createTickController$insertAttempts() * perSecond, ic.createTickController$insertRefused() * perSecond));
            else
                b.append(", insertions 0/s");
            return b.toString();
        }
        return "";
    }

    /** Occupation d'un inventaire, ou null s'il n'est pas scanné. */
    private static String occupancy(IItemHandler h) {
        // Returns null when the latest publish reported async region loops, so no inventory is
        // read during parallel region ticks.
        if (h == null || !beltLines_RESCAN_POSSIBLE) return null;
        try {
            int n = h.getSlots();
            // Empty handlers and handlers with more than MAX_SCAN_SLOTS slots are not counted, so
            // scan cost stays bounded.
            if (n <= 0 || n > MAX_SCAN_SLOTS) return null; // trop gros pour un compte
            int used = 0, full = 0;
            for (int i = 0; i < n; i++) {
                ItemStack s = h.getStackInSlot(i);
                if (s.isEmpty()) continue;
                used++;
                // Plein selon la pile et la limite de l'emplacement.
                if (s.getCount() >= Math.min(s.getMaxStackSize(), h.getSlotLimit(i))) full++;
            }
            // With every slot used, the result reads "pleine" if all slots are also full, and
            // otherwise "plus d'emplacement vide". frogportLine depends on both prefixes.
            if (used == n) return (full == n ? "pleine, " : "plus d'emplacement vide, ") + used + "/" + n + " occupés";
            return used + "/" + n + " occupés";
        } catch (Throwable t) {
            // Any failure from the handler results in no occupancy text rather than a broken line.
            return null;
        }
    }

    public static void clear() {
        frogportLines = List.of();
        beltLines = List.of();
    }

    private static String pos(BlockPos p) {
        return "(" + p.getX() + ", " + p.getY() + ", " + p.getZ() + ")";
    }

    /** Tronque à max caractères en remplaçant les caractères de contrôle et séparateurs de ligne par des espaces. */
    private static String cut(String s, int max) {
        // Control characters and Unicode line or paragraph separators become spaces, one for one.
        // For example, "a\nb" becomes "a b".
        StringBuilder b = new StringBuilder(Math.min(s.length(), max + 1));
        for (int i = 0; i < s.length() && b.length() < max; i++) {
            char ch = s.charAt(i);
            b.append(Character.isISOControl(ch) || ch == '\u2028' || ch == '\u2029' ? ' ' : ch);
        }
        // Because replacement keeps the length unchanged, a shorter result means the input was
        // cut. For example, a 50-character filter prints as 40 characters followed by an ellipsis.
        return b.length() < s.length() ? b + "\u2026" : b.toString();
    }

    private static String f(String fmt, Object... args) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
        return String.format(Locale.ROOT, fmt, args);
    }
}
