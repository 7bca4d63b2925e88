package com.example.createtickcontroller.client.statue;

import com.example.createtickcontroller.client.replay.BeReplay;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.ResolvableProfile;

import org.slf4j.Logger;

// Client shortcuts for straw statues, each one self-checked: the shortcut is compared against the original code and switched off for the session as soon as the two differ. Called from the statue mixins.
//
//   bodyParts: the list of body pieces is kept between rebuilds of a statue.
//   renderTypeCache: the render type is remembered per model and texture.
//   nameCache: the rendered nametag text is remembered for components whose text cannot change.
//   skinCache: the looked-up skin is remembered per statue.
//
// The skin and render type caches share the skin switch. reset() clears all counters and verdicts.
public final class StatueFastPaths {

    private static final Logger LOGGER = LogUtils.getLogger();

    // How long a cached skin is returned without running the real lookup.
    private static final long SKIN_REFRESH_NANOS = 1_000_000_000L;
    // How old a cached skin may be and still be compared against a real result.
    private static final long SKIN_ENTRY_ALIVE_NANOS = 14_000_000_000L;
    // Interval between bodyParts self-checks.
    private static final long CHECK_NANOS = 1_000_000_000L;
    private static final int MAX_WARN_LINES = 20;

    static boolean skinBroken;
    static boolean renderTypeBroken;
    static boolean nameBroken;
    static boolean bodyPartsBroken;

    static long skinHits;
    static long skinReal;
    static long skinChecks;
    static long skinMismatches;
    static long rtHits;
    static long rtChecks;
    static long rtMismatches;
    static long nameHits;
    static long nameChecks;
    static long nameMismatches;
    static long bodyPartsHits;
    static long bodyPartsMisses;
    static long bodyPartsChecks;
    static long bodyPartsMismatches;

    private static int warnLines;

    // Pairs an uncached skin lookup with the result of the real lookup that follows it.
    private static boolean pendingActive;
    private static StatueState pendingState;
    private static Object pendingKey;
    private static SkinManager pendingManager;
    private static boolean pendingDone;
    private static long pendingNow;

    private static Component nameComponent;
    private static ComponentContents nameContents;
    private static Language nameLanguage;
    private static String nameString;

    private static long nextBodyPartsCheck;

    private StatueFastPaths() {
    }

    // skinCache query. Returns the cached skin, or null to let the real lookup run. Only a skin that was already loaded gets cached.
    public static Optional<PlayerSkin> skinLookup(Object statue, Optional<ResolvableProfile> profile) {
        // Any earlier lookup that got no result call is dropped here, so skinResult only ever
        // pairs with the latest skinLookup.
        pendingActive = false;
        if (!StatueSwitches.skin() || skinBroken || profile == null || profile.isEmpty()
                || !(statue instanceof StrawStatueHolder)
                || !RenderSystem.isOnRenderThread()) {
            return null;
        }
        StatueState cache = StatueState.of(statue);
        SkinManager manager = Minecraft.getInstance().getSkinManager();
        long now = System.nanoTime();
        // Key and manager are compared by identity: an equal profile wrapped in a new Optional, or
        // a new skin manager, misses and goes through the real lookup.
        if (cache.skin != null && cache.skinKey == profile && cache.skinManager == manager
                && now - cache.skinCheckedNanos < SKIN_REFRESH_NANOS) {
            skinHits++;
            return cache.skin;
        }
        // Whether the skin manager already has this profile's skin loaded.
        boolean done;
        try {
            // getNow(null) does not wait: non-null means the skin had finished loading. A load
            // that failed throws from getNow and counts as not loaded.
            done = manager.getOrLoad(profile.get().gameProfile()).getNow(null) != null;
        } catch (RuntimeException e) {
            done = false;
        }
        pendingState = cache;
        pendingKey = profile;
        pendingManager = manager;
        pendingDone = done;
        pendingNow = now;
        // Set last, once every pending field holds this call's values.
        pendingActive = true;
        return null;
    }

    // skinCache store, after the real lookup. Only the call paired with the last lookup of this statue is taken; a cached skin is compared against the real one.
    public static void skinResult(Object statue, Optional<PlayerSkin> real) {
        if (!pendingActive) {
            return;
        }
        pendingActive = false;
        if (!(statue instanceof StrawStatueHolder)) {
            return;
        }
        StatueState cache = StatueState.of(statue);
        // A result for another statue than the pending lookup is ignored and stores nothing.
        if (cache != pendingState) {
            return;
        }
        skinReal++;
        // Only a skin that was loaded at lookup time, with a cache entry under 14 seconds old, is
        // compared. An older entry is overwritten without a check.
        if (cache.skin != null && cache.skinKey == pendingKey && cache.skinManager == pendingManager
                && pendingDone && pendingNow - cache.skinCheckedNanos < SKIN_ENTRY_ALIVE_NANOS) {
            skinChecks++;
            if (!cache.skin.equals(real)) {
                skinMismatches++;
                skinBroken = true;
                warn("skin cache: same profile, different skin (" + cache.skin + " -> " + real + "); statueSkinCache off for this session");
                cache.skin = null;
                return;
            }
        }
        // A skin still loading, or an empty result, clears the entry rather than caching a
        // placeholder.
        if (pendingDone && real != null && real.isPresent()) {
            cache.skin = real;
            cache.skinKey = pendingKey;
            cache.skinManager = pendingManager;
            cache.skinCheckedNanos = pendingNow;
        } else {
            cache.skin = null;
            cache.skinKey = null;
        }
    }

    // renderTypeCache query. Only a type remembered for this model and this texture is returned. Every 256th hit falls through to the real lookup so the check keeps running.
    public static RenderType cachedRenderType(Object statue, Object m, ResourceLocation texture) {
        if (!(statue instanceof StrawStatueHolder) || !StatueSwitches.skin() || renderTypeBroken
                || !RenderSystem.isOnRenderThread()) {
            return null;
        }
        StatueState cache = StatueState.of(statue);
        if (cache.rtType == null || cache.rtModel != m || cache.rtTexture != texture) {
            return null;
        }
        // Per-statue counter; the mask sends every 256th hit to the real lookup, whose
        // storeRenderType call then runs the check. Wrapping of the int does not disturb the mask.
        if (((++cache.rtHits) & 0xff) == 0) {
            return null;
        }
        rtHits++;
        return cache.rtType;
    }

    // renderTypeCache store, after the real lookup.
    public static void storeRenderType(Object statue, Object m, ResourceLocation texture, RenderType type) {
        if (!(statue instanceof StrawStatueHolder) || !StatueSwitches.skin() || renderTypeBroken
                || !RenderSystem.isOnRenderThread()) {
            return;
        }
        StatueState cache = StatueState.of(statue);
        if (cache.rtType != null && cache.rtModel == m && cache.rtTexture == texture) {
            rtChecks++;
            // Render types are compared by identity, not equals.
            if (cache.rtType != type) {
                rtMismatches++;
                renderTypeBroken = true;
                warn("render type cache: same texture " + texture + ", different render type; off for this session");
                cache.rtType = null;
                return;
            }
        }
        // A new model or texture replaces the entry without a check.
        cache.rtModel = m;
        cache.rtTexture = texture;
        cache.rtType = type;
    }

    // nameCache query. A hit needs the very same component (same identity, same contents, same language, no siblings). Every 1024th hit falls through to the real computation so the check keeps running.
    public static String cachedName(Component component) {
        if (!StatueSwitches.name() || nameBroken || component == null || !RenderSystem.isOnRenderThread()) {
            return null;
        }
        // One entry for the whole client: a hit needs the very component that was stored last.
        if (component == nameComponent && component.getContents() == nameContents
                && component.getSiblings().isEmpty() && Language.getInstance() == nameLanguage) {
            nameHits++;
            // The counter rises before the test, so the pass that falls through is counted as a
            // hit too.
            if ((nameHits & 0x3ff) == 0) {
                return null;
            }
            return nameString;
        }
        return null;
    }

    // nameCache store, after the real computation.
    public static void storeName(Component component, String text) {
        if (!StatueSwitches.name() || nameBroken || component == null || !RenderSystem.isOnRenderThread()) {
            return;
        }
        Language lang = Language.getInstance();
        if (component == nameComponent && component.getContents() == nameContents && lang == nameLanguage) {
            nameChecks++;
            if (!nameString.equals(text)) {
                nameMismatches++;
                nameBroken = true;
                warn("name cache: '" + nameString + "' kept, original gives '" + text + "'; off for this session");
                // Clearing the single entry empties the cache; nameBroken keeps it off.
                nameComponent = null;
                return;
            }
        }
        // Text is kept only for components without siblings and with static contents.
        if (text != null && component.getSiblings().isEmpty() && staticContents(component.getContents())) {
            nameComponent = component;
            nameContents = component.getContents();
            nameLanguage = lang;
            nameString = text;
        }
    }

    // Only contents whose visible text cannot change: plain text, and a language key without arguments.
    private static boolean staticContents(ComponentContents contents) {
        if (contents instanceof PlainTextContents) {
            return true;
        }
        // Arguments are left out because they can carry text that changes.
        return contents instanceof TranslatableContents en && en.getArgs().length == 0;
    }

    // bodyPartsCache: whether the kept list should be compared against the original now; at most once per second.
    public static boolean bodyPartsCheckDue() {
        long now = System.nanoTime();
        // nanoTime values are compared by their difference, which stays correct if the counter
        // wraps.
        if (now - nextBodyPartsCheck < 0L) {
            return false;
        }
        // The next check is due one second after this one, however often this is called.
        nextBodyPartsCheck = now + CHECK_NANOS;
        return true;
    }

    // bodyPartsCache: verdict of the self-check; a difference switches the cache off for the session.
    public static void bodyPartsChecked(boolean same) {
        bodyPartsChecks++;
        if (!same) {
            bodyPartsMismatches++;
            bodyPartsBroken = true;
            warn("bodyParts cache: kept list differs from the original; statueBodyPartsCache off for this session");
        }
    }

    /**
     * The switch alone is not enough: a self-check difference keeps the cache off until reset().
     */
    public static boolean bodyPartsActive() {
        return StatueSwitches.bodyParts() && !bodyPartsBroken;
    }

    public static void countBodyPartsHit() {
        bodyPartsHits++;
    }

    public static void countBodyPartsMiss() {
        bodyPartsMisses++;
    }

    static void warn(String line) {
        // Post-increment: the first 20 warnings are logged, later ones are only counted. reset()
        // sets the count back to zero, which allows 20 more.
        if (warnLines++ < MAX_WARN_LINES) {
            LOGGER.warn("[CTC] Straw Statues self-check: {}", line);
        }
    }

    // Status report: state, hits, checks and differences of each shortcut.
    public static List<String> statusLines() {
        List<String> lines = new ArrayList<>();
        lines.add("bodyParts cache: " + StatueSwitches.bodyPartsState() + (bodyPartsBroken ? " - OFF after a self-check difference" : "")
                + " | hits " + bodyPartsHits + ", rebuilds " + bodyPartsMisses
                + ", checks " + bodyPartsChecks + ", differences " + bodyPartsMismatches);
        lines.add("skin cache: " + StatueSwitches.skinState() + (skinBroken ? " - OFF after a self-check difference" : "")
                + " | hits " + skinHits + ", real calls " + skinReal
                + ", checks " + skinChecks + ", differences " + skinMismatches);
        // Reports the skin switch, which also governs this cache.
        lines.add("render type cache: " + StatueSwitches.skinState() + (renderTypeBroken ? " - OFF after a self-check difference" : "")
                + " | hits " + rtHits + ", checks " + rtChecks + ", differences " + rtMismatches);
        lines.add("name cache: " + StatueSwitches.nameState() + (nameBroken ? " - OFF after a self-check difference" : "")
                + " | hits " + nameHits + ", checks " + nameChecks + ", differences " + nameMismatches);
        lines.addAll(StatueBodyReplay.statusLines());
        lines.add("1.7.20 decorations: " + DecoEntities.state());
        lines.addAll(BeReplay.statusLines());
        lines.addAll(StatueBake.statusLines());
        lines.addAll(StatueReplay.statusLines());
        return lines;
    }

    public static void reset() {
        // Re-enables every shortcut that a difference switched off. Per-statue skin and render
        // type entries are not cleared here.
        bodyPartsBroken = renderTypeBroken = nameBroken = skinBroken = false;
        skinHits = skinReal = skinChecks = skinMismatches = rtHits = rtChecks = rtMismatches = 0;
        nameHits = nameChecks = nameMismatches = bodyPartsHits = bodyPartsMisses = bodyPartsChecks = bodyPartsMismatches = 0;
        // Empties the name cache, so a name kept before the reset is not served afterwards.
        nameComponent = null;
        warnLines = 0;
        StatueBodyReplay.reset();
        StatueBake.reset();
        StatueReplay.reset();
    }
}
