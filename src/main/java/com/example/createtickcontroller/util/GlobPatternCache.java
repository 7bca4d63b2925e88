package com.example.createtickcontroller.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.createmod.catnip.data.Glob;

/**
 * Comparaison d'adresses par glob, avec un cache {@code glob -> Pattern} en deux
 * générations pour ne pas recompiler la même regex à chaque appel.
 */
public final class GlobPatternCache {

  private GlobPatternCache() {}

  /** Taille de {@code young} au-delà de laquelle elle devient {@code old}. */
  public static final int GENERATION = 256;

  private static volatile ConcurrentHashMap<String, Pattern> young = new ConcurrentHashMap<>();
  private static volatile ConcurrentHashMap<String, Pattern> old = new ConcurrentHashMap<>();

  public static final StripedCounter HITS = new StripedCounter(), MISSES = new StripedCounter();

  /**
   * {@code true} si l'adresse de la boîte et l'adresse se correspondent : vides toutes
   * deux, l'une vaut {@code *}, égales, ou l'une correspond au glob de l'autre.
   */
  public static boolean matchAddress(String boxAddress, String address) {
    if (address.isBlank())
      return boxAddress.isBlank();
    if (address.equals("*") || boxAddress.equals("*"))
      return true;
    if (address.equals(boxAddress))
      return true;
    // Both directions are tried: either side may be the glob.
    return matches(address, boxAddress) || matches(boxAddress, address);
  }

  static boolean matches(String input, String glob) {
    Pattern p = pattern(glob);
    if (p == null)
      // regex refusée par Pattern : String.matches la recompile et propage l'erreur
      return input.matches(Glob.toRegexPattern(glob, ""));
    return p.matcher(input).matches();
  }

  static Pattern pattern(String glob) {
    // young d'abord, puis old ; un motif trouvé dans old ou compilé est remis dans young
    ConcurrentHashMap<String, Pattern> current = young;
    Pattern p = current.get(glob);
    if (p != null) {
      HITS.inc();
      return p;
    }
    p = old.get(glob);
    if (p != null) {
      HITS.inc();
    } else {
      MISSES.inc();
      String regex = Glob.toRegexPattern(glob, "");
      try {
        p = Pattern.compile(regex);
      } catch (RuntimeException e) {
        // A rejected glob is not cached, so it is recompiled, and fails again, on each call.
        return null;
      }
    }
    // Young rotates once it holds 256 entries and the previous old is discarded, so roughly 512
    // patterns at most are kept.
    if (current.size() >= GENERATION) {
      // young plein : il devient old et une nouvelle génération commence ; si un autre
      // thread a déjà fait la bascule, on écrit dans sa génération
      synchronized (GlobPatternCache.class) {
        if (young == current) {
          old = current;
          current = new ConcurrentHashMap<>();
          young = current;
        } else {
          current = young;
        }
      }
    }
    // Written outside the lock. A concurrent rotation can put this entry into the generation just
    // demoted to old, where it still hits.
    current.put(glob, p);
    return p;
  }

  public static int size() {
    // A glob present in both generations is counted twice.
    return young.size() + old.size();
  }

  public static void clear() {
    synchronized (GlobPatternCache.class) {
      young = new ConcurrentHashMap<>();
      old = new ConcurrentHashMap<>();
    }
  }
}
