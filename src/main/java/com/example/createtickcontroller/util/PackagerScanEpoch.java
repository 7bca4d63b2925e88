package com.example.createtickcontroller.util;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

/**
 * Invalidation counters for the packager scan cache (setting {@code packagerScanTickCache}):
 * {@link #SOPHISTICATED} for Sophisticated content changes and {@link #PACKAGERS} for packager
 * changes. Both are process-wide and never reset.
 *
 * <p>The cache is only allowed for Sophisticated Core / Storage versions listed in
 * {@link #TESTED_SOPHISTICATED_CORE} / {@link #TESTED_SOPHISTICATED_STORAGE}.
 */
public final class PackagerScanEpoch {

  private PackagerScanEpoch() {}

  /**
   * These counters are only ever incremented. A changed value signals invalidation to readers of
   * the cache.
   */
  public static final AtomicInteger SOPHISTICATED = new AtomicInteger();
  public static final AtomicInteger PACKAGERS = new AtomicInteger();

  /** sophisticatedcore versions the cache was validated against */
  private static final Set<String> TESTED_SOPHISTICATED_CORE = Set.of("1.4.90");
  /** sophisticatedstorage versions the cache was validated against */
  private static final Set<String> TESTED_SOPHISTICATED_STORAGE = Set.of("1.5.91");

  /** Cached verdict of {@link #sophisticatedStorageValidated()}. */
  private static volatile Boolean storageAllowed = null;

  /**
   * Whether the installed Sophisticated Storage version (if any) is validated. Computed once; a
   * rejected version is logged once.
   */
  public static boolean sophisticatedStorageValidated() {
    // The verdict is computed on first use and kept for the process.
    Boolean cached = storageAllowed;
    if (cached != null) return cached;
    String version = "-";
    boolean ok;
    try {
      Optional<? extends ModContainer> container =
          ModList.get().getModContainerById("sophisticatedstorage");
      if (container.isPresent()) {
        version = container.get().getModInfo().getVersion().toString();
        ok = TESTED_SOPHISTICATED_STORAGE.contains(version);
      } else {
        // Unlike sophisticatedCacheAllowed, an absent Sophisticated Storage counts as validated.
        ok = true; // storage absent: nothing to validate
      }
    } catch (Throwable t) {
      ok = false; // version unknown
    }
    storageAllowed = ok;
    if (!ok) {
      LogUtils.getLogger().info(
          "[CTC] packagerScanTickCache: Sophisticated Storage {} not validated (validated: {});"
              + " same-tick reuse only",
          version, TESTED_SOPHISTICATED_STORAGE);
    }
    return ok;
  }

  /** Per-thread nesting depth counter, held in a one-element array. */
  private static final ThreadLocal<int[]> MONITOR = ThreadLocal.withInitial(() -> new int[1]);

  /**
   * The shared array is returned so callers can adjust the depth in place.
   */
  public static int[] monitorDepth() { return MONITOR.get(); }

  /** Bumps {@link #SOPHISTICATED}. */
  public static void bumpSophisticated() {
    SOPHISTICATED.incrementAndGet();
  }

  /** Bumps {@link #PACKAGERS}. */
  public static void bumpPackagers() {
    PACKAGERS.incrementAndGet();
  }

  /**
   * Bumps {@link #PACKAGERS} and, when the packager's target inventory is versioned, that
   * inventory's version too.
   */
  public static void bumpPackagers(PackagerBlockEntity packager) {
    PACKAGERS.incrementAndGet();
    try {
      // Only inventories implementing CtcVersioned get a version bump. Other inventories rely on
      // the PACKAGERS counter alone.
      if (packager.targetInventory != null && packager.targetInventory.getInventory() instanceof CtcVersioned v) {
        v.createTickController$bump();
      }
    } catch (RuntimeException ignored) {
      // the inventory lookup failing only skips the version bump
    }
  }

  /**
   * Whether the installed Sophisticated Core version is validated for the cache. Computed once;
   * the verdict is logged once when Sophisticated Core is present.
   */
  public static boolean sophisticatedCacheAllowed() {
    Boolean a = allowed;
    if (a != null) return a;
    String version = "-";
    // Sophisticated Core being absent leaves the cache disallowed. In that case nothing is logged,
    // since the version stays "-".
    boolean ok = false;
    try {
      Optional<? extends ModContainer> container =
          ModList.get().getModContainerById("sophisticatedcore");
      if (container.isPresent()) {
        version = container.get().getModInfo().getVersion().toString();
        ok = TESTED_SOPHISTICATED_CORE.contains(version);
      }
    } catch (Throwable t) {
      ok = false; // version unknown
    }
    allowed = ok;
    if (ok) {
      LogUtils.getLogger().info(
          "[CTC] packagerScanTickCache active for Sophisticated Core {}", version);
    } else if (!"-".equals(version)) {
      LogUtils.getLogger().info(
          "[CTC] packagerScanTickCache inactive: Sophisticated Core {} not validated"
              + " (validated: {}); packagers read Sophisticated storages the normal Create way",
          version, TESTED_SOPHISTICATED_CORE);
    }
    return ok;
  }

  /**
   * This caches the verdict of sophisticatedCacheAllowed. Null means not yet computed.
   */
  private static volatile Boolean allowed = null;
}
