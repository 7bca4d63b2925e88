package com.example.createtickcontroller.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.slf4j.Logger;

/**
 * Caches two repeated computations of AmbientSounds.
 *
 * <p>{@link #matches} replaces {@code String.matches}, which compiles its pattern on every call,
 * with a compiled {@link Pattern} cached per pattern string.
 *
 * <p>{@link #checkBiome} memoizes {@code BiomeArea.checkBiome} per condition array and biome. The
 * memo is dropped when the level changes or tags are updated.
 *
 * <p>Reflection is used only to discover {@code BiomeArea.checkBiome} and its biome field, once.
 */
public final class AmbientSoundsCaches {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String BIOME_AREA = "team.creative.ambientsounds.environment.BiomeEnvironment$BiomeArea";
    private static final String CONDITION_ARRAY = "[Lteam.creative.ambientsounds.condition.BiomeCondition;";

    /** Upper bound on memoized biome results before the memo is cleared. */
    private static final int MAX_ENTRIES = 16384;

    /**
     * One compiled pattern per distinct regex string, and no entry is ever removed. The map is
     * concurrent because this path is not limited to the render thread.
     */
    private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<>();

    /**
     * Both levels compare keys by identity: the outer key is the condition array, the inner key is
     * the biome holder. Two equal but distinct arrays get separate entries.
     */
    private static final IdentityHashMap<Object, IdentityHashMap<Object, Boolean>> MEMO = new IdentityHashMap<>();
    /**
     * Counts the results stored across all inner maps. It is reset whenever the memo is cleared.
     */
    private static int entries;
    private static ClientLevel memoLevel;
    private static volatile boolean tagsChanged;
    private static boolean listenerRegistered;

    private static MethodHandle checkBiome;
    private static MethodHandle biomeGetter;
    private static boolean memoBroken;

    private AmbientSoundsCaches() {}

    /** Replaces {@code String.matches} in the AmbientSounds conditions. */
    public static boolean matches(final String input, final String regex) {
        if (!ClientTickSwitches.ambientSoundsCaches) return input.matches(regex);
        return PATTERNS.computeIfAbsent(regex, Pattern::compile).matcher(input).matches();
    }

    /** Replaces {@code BiomeArea.checkBiome(BiomeCondition[])}. */
    public static boolean checkBiome(final Object area, final Object[] conditions) {
        // Resolving comes before the switch check so that invoke always has a handle, even with
        // caching off. If BiomeArea cannot be found, this first call throws IllegalStateException.
        if (checkBiome == null) resolve(area);
        // The memo is not synchronized, so it is only used on the render thread.
        if (!ClientTickSwitches.ambientSoundsCaches || memoBroken || conditions == null
                || !RenderSystem.isOnRenderThread()) return invoke(area, conditions);

        final Object biome;
        try {
            // invokeExact needs the call site type (Object)Object to match the adapted getter, so
            // the cast must stay.
            biome = (Object) biomeGetter.invokeExact(area);
        } catch (final Throwable t) {
            disable(t);
            return invoke(area, conditions);
        }
        // Without the biome the result has no key; compute it uncached.
        if (biome == null) return invoke(area, conditions);

        // Runs before the lookup so that an answer cached for an earlier level or tag set is never
        // returned.
        validate();
        IdentityHashMap<Object, Boolean> byBiome = MEMO.get(conditions);
        if (byBiome == null) MEMO.put(conditions, byBiome = new IdentityHashMap<>());
        final Boolean known = byBiome.get(biome);
        if (known != null) return known;

        final boolean result = invoke(area, conditions);
        // The result that pushes the count past MAX_ENTRIES empties the whole memo and is not
        // stored. For example, the 16385th new result triggers the clear.
        if (++entries > MAX_ENTRIES) {
            MEMO.clear();
            entries = 0;
        } else {
            byBiome.put(biome, result);
        }
        return result;
    }

    /** Drops the memo so answers from the last level are not reused. */
    public static void releaseLevel() {
        memoLevel = null;
        MEMO.clear();
        entries = 0;
    }

    /** Clears the memo when the level changed or tags were updated since the last call. */
    private static void validate() {
        if (!listenerRegistered) {
            listenerRegistered = true;
            // The event may fire off the render thread; the flag is volatile and read here.
            NeoForge.EVENT_BUS.addListener(TagsUpdatedEvent.class, event -> tagsChanged = true);
        }

        final ClientLevel level = Minecraft.getInstance().level;
        if (level != memoLevel || tagsChanged) {
            tagsChanged = false;
            memoLevel = level;
            MEMO.clear();
            entries = 0;
        }
    }

    private static boolean invoke(final Object area, final Object[] conditions) {
        try {
            // The boolean cast makes the call site (Object,Object[])boolean, the type that resolve
            // adapted the handle to.
            return (boolean) checkBiome.invokeExact(area, conditions);
        } catch (final RuntimeException | Error e) {
            throw e;
        } catch (final Throwable t) {
            throw new RuntimeException(t);
        }
    }

    private static synchronized void resolve(final Object area) {
        // This is checked again under the lock, so concurrent first calls resolve only once.
        if (checkBiome != null) return;

        final Class<?> areaClass;
        final Class<?> conditionArray;
        try {
            // The AmbientSounds classes are loaded through the area's own loader, since that
            // loader can see them. Passing false leaves static initializers unrun.
            ClassLoader loader = area.getClass().getClassLoader();
            areaClass = Class.forName(BIOME_AREA, false, loader);
            conditionArray = Class.forName(CONDITION_ARRAY, false, loader);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("[CTC] AmbientSounds BiomeArea not reachable", e);
        }

        // The handle is adapted to erased types so callers can pass Object without linking against
        // AmbientSounds classes.
        final MethodType wanted = MethodType.methodType(boolean.class, Object.class, Object[].class);
        try {
            checkBiome = MethodHandles.publicLookup()
                    .findVirtual(areaClass, "checkBiome", MethodType.methodType(boolean.class, conditionArray))
                    .asType(wanted);
        } catch (ReflectiveOperationException | RuntimeException e) {
            try {
                // This fallback is used when the public lookup fails, and it goes through
                // setAccessible and this class's lookup instead.
                Method m = areaClass.getMethod("checkBiome", conditionArray);
                m.setAccessible(true);
                checkBiome = MethodHandles.lookup().unreflect(m).asType(wanted);
            } catch (ReflectiveOperationException | RuntimeException e2) {
                e2.addSuppressed(e);
                throw new IllegalStateException("[CTC] AmbientSounds BiomeArea.checkBiome not reachable", e2);
            }
        }

        // Failing to find the biome field only turns the memo off. Calls still go to checkBiome
        // uncached.
        try {
            biomeGetter = MethodHandles.publicLookup()
                    .findGetter(areaClass, "biome", Holder.class)
                    .asType(MethodType.methodType(Object.class, Object.class));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Leaves the uncached path; the result is the same.
            disable(e);
        }
    }

    private static void disable(final Throwable t) {
        // Logs only the first failure. Later calls see memoBroken and take the uncached path.
        if (memoBroken) return;
        memoBroken = true;
        LOGGER.warn("[CTC] ambientSoundsCaches: biome memo disabled", t);
    }
}
