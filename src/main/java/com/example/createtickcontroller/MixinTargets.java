package com.example.createtickcontroller;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.spongepowered.asm.service.MixinService;

/**
 * Bilan des classes cibles de mixin introuvables. Une cible externe absente n'empêche pas le
 * chargement : le mixin concerné est simplement écarté, et l'absence est notée ici pour être
 * résumée en une seule ligne au lieu d'un avertissement par mixin.
 *
 * <p>La détection se fait <b>avant</b> le chargement, dans {@link #check} : seules les classes
 * hors {@code net.minecraft.} / {@code com.mojang.} / {@code net.neoforged.} / {@code java.}
 * sont sondées.
 *
 * <p>Le bilan est rendu en TEXTE PLAT dans la propriété système {@value #ABSENT_PROPERTY},
 * lisible via {@link #status()}.
 */
public final class MixinTargets {
    private MixinTargets() {}

    /** classe cible -> présente ou non, mémorisé par nom de classe. */
    private static final Map<String, Boolean> CACHE = new ConcurrentHashMap<>();
    /** mixin -> classes cibles absentes, triées pour un bilan stable. */
    private static final Map<String, TreeMap<String, Boolean>> ABSENT = new TreeMap<>();
    /** Clé de la propriété système portant le bilan texte plat. */
    public static final String ABSENT_PROPERTY = "createtickcontroller.mixinTargets.absent";

    /**
     * Vérifie que la classe {@code targetClassName} (notation {@code .} ; un {@code /}
     * interne est normalisé) est disponible avant qu'un mixin ne la cible. {@code true} si
     * présente, sinon {@code false} et l'absence est notée sous le nom simple du mixin.
     *
     * <p>Les classes du jeu / bibliothèques ne sont pas sondées : on court-circuite
     * ({@code true}), un mixin ciblant une telle classe reste donc soumis au comportement
     * habituel. Seules les cibles d'autres mods sont sondées et apparaissent dans le bilan.
     */
    static boolean check(String targetClassName, String mixinClassName) {
        // Callers may pass internal names with slashes. Normalizing first makes the prefix tests
        // and the cache key agree, so "a/b/C" and "a.b.C" share one entry.
        String n = targetClassName.replace('/', '.');
        if (n.startsWith("net.minecraft.") || n.startsWith("com.mojang.")
                || n.startsWith("net.neoforged.") || n.startsWith("java.")) return true;
        // Memoised per normalized name, so later mixins on the same target reuse the first probe
        // result, including a true given when the probe failed.
        boolean present = CACHE.computeIfAbsent(n, MixinTargets::lookup);
        // Only the simple name is kept: "x.y.FooMixin" is reported as "FooMixin", and same-named
        // mixins from different packages merge into one entry.
        if (!present) noteAbsent(mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1), n);
        return present;
    }

    /**
     * Présence de la classe {@code n} dans les fichiers des mods chargés, puis via le
     * fournisseur de bytecode de Mixin. Par sécurité, tout échec du sondage donne {@code true}
     * (mieux vaut garder un mixin qu'on ne peut pas vérifier que de le retirer à tort) ; seul un
     * {@link ClassNotFoundException} du {@link MixinService} donne {@code false}.
     */
    private static boolean lookup(String n) {
        // Resource path inside a mod file, e.g. "a.b.C" becomes "a/b/C.class".
        String path = n.replace('.', '/') + ".class";
        try {
            LoadingModList list = LoadingModList.get();
            // With no mod list yet nothing can be checked, so the target counts as present.
            if (list == null) return true;
            for (ModFileInfo info : list.getModFiles()) {
                try {
                    Path p = info.getFile().findResource(path);
                    // A hit in any mod file is enough; the bytecode provider is asked only when no
                    // mod file holds the class.
                    if (p != null && Files.exists(p)) return true;
                } catch (Throwable ignored) {
                    // un fichier de mod illisible ne doit pas interrompre la recherche
                }
            }
        } catch (Throwable t) {
            return true;
        }
        try {
            // The returned node is discarded; only whether the call throws matters.
            MixinService.getService().getBytecodeProvider().getClassNode(n);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (Throwable t) {
            return true; // sondage impossible -> on ne risque pas de retirer le mixin
        }
    }

    /** Rend la propriété de statut en texte plat, une entrée par mixin absent, triée. */
    private static synchronized void noteAbsent(String mixin, String target) {
        // Keyed by target, so reporting the same mixin/target pair twice changes nothing.
        ABSENT.computeIfAbsent(mixin, k -> new TreeMap<>()).put(target, Boolean.TRUE);
        // The whole summary is rebuilt on each absence so it stays sorted, e.g. "A (x); B (y, z)".
        StringBuilder sb = new StringBuilder();
        for (var e : ABSENT.entrySet()) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(e.getKey()).append(" (");
            boolean first = true;
            for (String t : e.getValue().keySet()) {
                if (!first) sb.append(", ");
                first = false;
                sb.append(modHint(t));
            }
            sb.append(')');
        }
        System.setProperty(ABSENT_PROPERTY, sb.toString());
    }

    /**
     * Identifiant court du mod responsable, déduit du package ciblé. Une cible non reconnue
     * conserve son nom de classe brut.
     */
    static String modHint(String target) {
        if (target.startsWith("net.lulaboludo.createornithopterglider.")) return "createornithopterglider";
        if (target.startsWith("avionics.create_dupe_fix."))               return "create_dupe_fix";
        if (target.startsWith("top.ribs.scguns."))             return "scguns";
        if (target.startsWith("fuzs.strawstatues."))           return "strawstatues";
        if (target.startsWith("xaero."))                       return "xaerominimap";
        return target;
    }

    /** Bilan texte plat courant (ou "none" si aucun absent) — pour le diagnostic. */
    public static String status() {
        String v = System.getProperty(ABSENT_PROPERTY);
        // An empty property is treated the same as an unset one.
        return (v == null || v.isEmpty()) ? "none" : v;
    }
}
