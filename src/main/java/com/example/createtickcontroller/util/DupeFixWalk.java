package com.example.createtickcontroller.util;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.mojang.logging.LogUtils;

import java.util.Iterator;
import java.util.Set;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

/**
 * Walk de pile utilisé par la vérification {@code canSurvive} de create_dupe_fix,
 * et état par thread permettant de différer cette vérification.
 */
public final class DupeFixWalk {

    private DupeFixWalk() {}

    public static final int IDLE = 0, ARMED = 1, DEFERRED = 2;

    /**
     * État par thread ({@link #IDLE}, {@link #ARMED} ou {@link #DEFERRED}).
     */
    public static final class Frame {
        public int state;
    }

    /**
     * Each thread gets its own Frame, starting at state 0 (IDLE), so state set on one thread is
     * never seen by another.
     */
    private static final ThreadLocal<Frame> FRAME = ThreadLocal.withInitial(Frame::new);

    public static Frame frame() {
        return FRAME.get();
    }

    /**
     * RETAIN_CLASS_REFERENCE is required: without it getDeclaringClass() throws
     * UnsupportedOperationException.
     */
    private static final StackWalker WALKER =
        StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /** Compteurs des walks effectués et des vérifications différées sautées ou marchées. */
    public static final StripedCounter WALKS = new StripedCounter(),
        DEFERRED_SKIPPED = new StripedCounter(), DEFERRED_WALKED = new StripedCounter();

    /**
     * null means not yet computed. Once set, the value is kept for the rest of the process, even
     * if it was false only because ModList was not ready yet.
     */
    private static volatile Boolean installed = null;
    private static volatile Boolean validated = null;

    /**
     * Versions de {@code create_dupe_fix} pour lesquelles le report est permis. Pour toute
     * autre version, sa vérification {@code canSurvive} marche comme avant.
     */
    public static final Set<String> VALIDATED_VERSIONS = Set.of("1.21.1-1.2");

    /**
     * {@code create_dupe_fix} est chargé à une version de {@link #VALIDATED_VERSIONS}.
     * Résultat mis en cache ; une version non validée est journalisée une fois.
     */
    public static boolean dupeFixValidated() {
        // The volatile field is read once, so the test and the return use the same value.
        Boolean b = validated;
        if (b == null) {
            // "-" means the mod container was not found. That case is not logged; only a loaded
            // but unlisted version is.
            String version = "-";
            try {
                ModContainer c = ModList.get() == null ? null
                    : ModList.get().getModContainerById("create_dupe_fix").orElse(null);
                if (c != null) version = c.getModInfo().getVersion().toString();
                b = c != null && VALIDATED_VERSIONS.contains(version);
            } catch (Throwable t) { b = false; }
            validated = b;
            if (!b && !"-".equals(version)) {
                LogUtils.getLogger().info(
                    "[CTC] dupeFixDeferCanSurvive inactive: create_dupe_fix {} not validated (validated: {}); "
                        + "its canSurvive check walks as before", version, VALIDATED_VERSIONS);
            }
        }
        return b;
    }

    /** {@code create_dupe_fix} est chargé (résultat mis en cache). */
    public static boolean dupeFixInstalled() {
        Boolean b = installed;
        if (b == null) {
            try { b = ModList.get() != null && ModList.get().isLoaded("create_dupe_fix"); }
            catch (Throwable t) { b = false; }
            installed = b;
        }
        return b;
    }

    /**
     * Le report n'est actif que si les deux options sont activées et que la version de
     * create_dupe_fix est validée ({@link #dupeFixValidated}).
     */
    public static boolean deferActive() {
        // Both config flags are tested first, so dupeFixValidated() (and its one-time log) only
        // runs once both options are on.
        return TickControllerConfig.dupeFixDeferCanSurvive
            && TickControllerConfig.dupeFixFastStackWalk
            && dupeFixValidated();
    }

    /**
     * {@code true} si la pile contient un frame de mod de navire (sable, aeronautics,
     * simulated, valkyrienskies) ET, si elle passe par la propagation cinétique de Create
     * ({@code RotationPropagator} ou {@code updateGeneratedRotation}), un frame de navire
     * dont le nom de classe ou de méthode contient {@code ssembl}.
     */
    public static boolean walk() {
        // The whole stack is scanned on every call, with no early exit, because an assembly frame
        // may sit below the kinetic one.
        WALKS.inc();
        return WALKER.walk(frames -> {
            boolean ship = false, kinetic = false, assembly = false;
            Iterator<StackWalker.StackFrame> it = frames.iterator();
            while (it.hasNext()) {
                StackWalker.StackFrame frame = it.next();
                String className = frame.getDeclaringClass().getName();
                // && binds tighter than ||: RotationPropagator matches in any method,
                // GeneratingKineticBlockEntity only in updateGeneratedRotation.
                if (className.equals("com.simibubi.create.content.kinetics.RotationPropagator")
                    || className.endsWith("GeneratingKineticBlockEntity")
                    && frame.getMethodName().equals("updateGeneratedRotation")) kinetic = true;
                // Substring test on the fully qualified name, so a package segment alone is enough
                // to match.
                if (className.contains("sable") || className.contains("aeronautics")
                    || className.contains("simulated") || className.contains("valkyrienskies")) {
                    ship = true;
                    // Only ship frames are checked. Case-sensitive "ssembl" matches assemble,
                    // Assembly and disassemble alike.
                    if ((className + frame.getMethodName()).contains("ssembl")) assembly = true;
                }
            }
            // Ship frame with no kinetic frame: true. Ship and kinetic without assembly: false. No
            // ship frame: always false.
            return ship && (!kinetic || assembly);
        });
    }
}
