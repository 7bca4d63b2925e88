/*
 * Compares GlobPatternCache.matchAddress with a direct match that compiles catnip Globs on every
 * call. The pairs cover blanks, a lone star, a glob on either side, regex metacharacters and
 * braces, and the test then checks that the second pass compiled nothing.
 */
package com.example.createtickcontroller.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.PatternSyntaxException;
import net.createmod.catnip.data.Glob;
import org.junit.jupiter.api.Test;

class GlobPatternCacheTest {
    /** The uncached match: both globs compiled on every call. */
    private static boolean plain(String box, String address) {
        // A blank address matches only a blank box, and a lone * on either side matches anything.
        // Otherwise either string may act as the glob.
        if (address.isBlank()) return box.isBlank();
        if (address.equals("*") || box.equals("*")) return true;
        return box.matches(Glob.toRegexPattern(address, "")) || address.matches(Glob.toRegexPattern(box, ""));
    }

    @Test
    void cachedMatchAgreesWithThePlainMatch() {
        GlobPatternCache.clear();
        String[][] pairs = {{"Usine A", "Usine*"}, {"Usine*", "Usine A"}, {"Usine A", "Ferme*"}, {"", ""},
                {"x", ""}, {"*", "abc"}, {"a.b", "a?b"}, {"axb", "a.b"}, {"Sud", "{Nord,Sud}"}, {"Est", "{Nord,Sud}"}};
        long misses = GlobPatternCache.MISSES.sum();
        for (int round = 0; round < 2; round++)
            for (String[] p : pairs)
                assertEquals(plain(p[0], p[1]), GlobPatternCache.matchAddress(p[0], p[1]), p[0] + " / " + p[1]);
        assertTrue(GlobPatternCache.matchAddress("Usine A", "Usine*"));
        assertFalse(GlobPatternCache.matchAddress("axb", "a.b"));
        // The second round compiled nothing new.
        long firstRound = GlobPatternCache.MISSES.sum() - misses;
        // Misses since the start equal the cache size, so each distinct glob was compiled once and
        // every later lookup hit the cache.
        assertEquals(GlobPatternCache.size(), firstRound);
        // A glob the regex engine refuses fails as the plain match does.
        assertThrows(PatternSyntaxException.class, () -> GlobPatternCache.matchAddress("x", "[z-a]"));
        GlobPatternCache.clear();
    }
}
