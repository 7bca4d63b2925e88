/*
 * Decides whether a box address and an address filter match by turning each side into a Create
 * glob and testing it against the other, with three outcomes: YES, NO and SKIP. SKIP means the
 * pair was not checked because it was too long, too complex or ran past the step limit. test()
 * keeps an LRU cache of results per filter and a cache of compiled patterns. It also records
 * whether the last call missed the cache and how many characters it read, which lastWasMiss() and
 * lastCost() report. This state belongs to the instance and has no locking.
 */
package com.example.createtickcontroller.logistics;

import com.example.createtickcontroller.CreateTickController;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.createmod.catnip.data.Glob;

final class AddressMatch {

    // Cache size bounds: filters kept, addresses kept per filter, compiled patterns kept.
    static final int MAX_FILTERS = 1024;
    static final int MAX_PER_FILTER = 512;
    static final int MAX_PATTERNS = 4096;

    // Addresses or filters longer than this are not matched; the pair is reported as SKIP.
    static final int MAX_LEN = 256;

    // Character reads allowed per regex run before the pair is reported as SKIP.
    static final int STEP_LIMIT = 100_000;

    static final byte NO = 0, YES = 1, SKIP = 2;

    // Globs with more empty-able brace alternatives than this are treated as COMPLEX.
    static final int MAX_NULLABLE_PATHS = 16;

    // Per-filter result cache key; results also depend on the step limit.
    private record FKey(String filter, int limit) {}

    /**
     * The access-order flag (true) makes get() move an entry to the end, so removeEldestEntry
     * drops the least recently used filter once there are more than 1024.
     */
    private final LinkedHashMap<FKey, LinkedHashMap<String, Byte>> cache = new LinkedHashMap<>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<FKey, LinkedHashMap<String, Byte>> e) {
            return size() > MAX_FILTERS;
        }
    };

    /**
     * Also caches the INVALID and COMPLEX sentinels, so a glob that failed or was rejected is not
     * compiled again.
     */
    private final LinkedHashMap<String, Pattern> patterns = new LinkedHashMap<>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Pattern> e) {
            return size() > MAX_PATTERNS;
        }
    };

    private boolean lastMiss = false;
    private int lastSteps = 0;

    boolean match(String boxAddress, String filter) {
        return test(boxAddress, filter) == YES;
    }

    byte test(String boxAddress, String filter) {
        return test(boxAddress, filter, STEP_LIMIT);
    }

    /**
     * A cache hit leaves lastMiss false and lastSteps 0. Null on either side returns NO without
     * touching the cache. A matcher failure is stored as NO, so the same pair is not retried.
     */
    byte test(String boxAddress, String filter, int limit) {
        lastMiss = false;
        lastSteps = 0;
        if (boxAddress == null || filter == null) return NO;
        FKey key = new FKey(filter, limit);
        LinkedHashMap<String, Byte> m = cache.get(key);
        if (m == null) {
            // Each filter gets its own access-ordered map that keeps the 512 most recently used
            // addresses.
            m = new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Byte> e) {
                    return size() > MAX_PER_FILTER;
                }
            };
            cache.put(key, m);
        }
        Byte b = m.get(boxAddress);
        if (b != null) return b;
        lastMiss = true;
        byte r;
        try {
            r = matchAddress(boxAddress, filter, limit);
        } catch (Throwable t) {
            r = NO;
            logOnce(t);
        }
        // Stores the shared boxed constants instead of boxing a new Byte for each result.
        m.put(boxAddress, r == YES ? B_YES : r == SKIP ? B_SKIP : B_NO);
        return r;
    }

    boolean lastWasMiss() {
        return lastMiss;
    }

    /**
     * One unit plus one per 1024 characters read. For example, 5000 steps gives 5000>>10 = 4, so
     * the cost is 5, and a full 100000-step run costs 98.
     */
    int lastCost() {
        return 1 + (lastSteps >> 10);
    }

    private byte matchAddress(String boxAddress, String filter, int limit) {
        // The cheap checks come before the length limit, so two identical strings longer than 256
        // still match as YES.
        if (filter.isBlank()) return boxAddress.isBlank() ? YES : NO;
        if (filter.equals("*") || boxAddress.equals("*")) return YES;
        if (filter.equals(boxAddress)) return YES;
        if (boxAddress.length() > MAX_LEN || filter.length() > MAX_LEN) return SKIP;
        // Match the box text as the glob against the filter text, then the filter as the glob against
        // the box. A SKIP from the first pass does not stop the second.
        Pattern pb = pattern(boxAddress);
        if (pb == INVALID) return NO;
        // Example: box "abc" with filter "a*". The pattern from "abc" does not match "a*", so the
        // second pass uses "a*" as the glob and matches "abc", giving YES.
        byte first = pb == COMPLEX ? SKIP : run(pb, filter, limit);
        if (first == YES) return YES;
        Pattern pf = pattern(filter);
        // An invalid filter glob still reports SKIP if the first pass was skipped, so an unchecked
        // pair is not turned into NO.
        if (pf == INVALID) return first == SKIP ? SKIP : NO;
        byte second = pf == COMPLEX ? SKIP : run(pf, boxAddress, limit);
        if (second == YES) return YES;
        return (first == SKIP || second == SKIP) ? SKIP : NO;
    }

    private byte run(Pattern p, String s, int limit) {
        Bounded in = new Bounded(s, limit);
        try {
            return p.matcher(in).matches() ? YES : NO;
        } catch (StepLimit e) {
            skipOnce();
            return SKIP;
        } finally {
            // left ends at -1 when the limit is hit, so the max keeps the count at exactly limit.
            // lastSteps adds up both passes.
            lastSteps += limit - Math.max(0, in.left);
        }
    }

    /**
     * Static entry point without the instance cache or logging. Any compile failure becomes
     * INVALID.
     */
    static Pattern compileGlob(String glob) {
        if (glob.length() > MAX_LEN) return COMPLEX;
        try {
            return compile(glob);
        } catch (Throwable t) {
            return INVALID;
        }
    }

    private static Pattern compile(String glob) {
        String rx = Glob.toRegexPattern(glob, "");
        Pattern p = Pattern.compile(rx);
        // The regex is compiled before the complexity check, so a malformed glob still throws and
        // becomes INVALID rather than COMPLEX. An empty regex is never marked COMPLEX.
        return !rx.isEmpty() && nullablePaths(glob) > MAX_NULLABLE_PATHS ? COMPLEX : p;
    }

    /**
     * Checks COMPLEX and input length before INVALID, so a long input against an invalid pattern
     * gives SKIP. It does not update the instance step count.
     */
    static byte runBounded(Pattern compiled, String s) {
        if (compiled == COMPLEX || s.length() > MAX_LEN) return SKIP;
        if (compiled == INVALID) return NO;
        Bounded in = new Bounded(s, STEP_LIMIT);
        try {
            return compiled.matcher(in).matches() ? YES : NO;
        } catch (StepLimit e) {
            skipOnce();
            return SKIP;
        }
    }

    // Sentinel for a glob that failed to compile.
    static final Pattern INVALID = Pattern.compile("(?!)");
    // Sentinel for a glob that is too long or has too many nullable paths; matching treats it as SKIP.
    static final Pattern COMPLEX = Pattern.compile("(?!)");

    /**
     * Suppression and stack-trace capture are disabled, so the single shared STEPS instance can be
     * thrown on each overrun at little cost.
     */
    private static final class StepLimit extends RuntimeException {
        StepLimit() {
            super(null, null, false, false);
        }
    }

    // Counts character reads so a runaway regex run is cut off after its step limit.
    private static final class Bounded implements CharSequence {
        private final String s;
        private int left;

        Bounded(String s, int limit) {
            this.s = s;
            this.left = limit;
        }

        @Override
        public int length() {
            return s.length();
        }

        @Override
        public char charAt(int i) {
            // With a limit L, read number L+1 throws, leaving left at -1.
            if (--left < 0) throw STEPS;
            return s.charAt(i);
        }

        @Override
        public CharSequence subSequence(int a, int b) {
            // Reads through the returned sequence go to the underlying string directly and are not
            // counted.
            return s.subSequence(a, b);
        }

        @Override
        public String toString() {
            return s;
        }
    }

    private static final StepLimit STEPS = new StepLimit();

    // Product of the counts of empty-able alternatives across brace groups, capped at Integer.MAX_VALUE.
    static int nullablePaths(String glob) {
        long prod = 1;
        boolean inGroup = false;
        boolean neg = false;
        boolean empty = true;
        int nb = 0;
        int n = glob.length();
        for (int i = 0; i < n; i++) {
            char c = glob.charAt(i);
            if (c == '\\') {
                i++;
                empty = false;
            } else if (c == '[') {
                int j = i + 1;
                while (j < n && glob.charAt(j) != ']') {
                    if (glob.charAt(j) == '\\') j++;
                    j++;
                }
                i = j;
                empty = false;
            } else if (!inGroup) {
                if (c == '{') {
                    inGroup = true;
                    // A "{!" opener marks the group as negated and skips the '!' so it does not
                    // count as content.
                    neg = i + 1 < n && glob.charAt(i + 1) == '!';
                    if (neg) i++;
                    nb = 0;
                    empty = true;
                }
            } else if (c == ',' || c == '}') {
                // A group is multiplied in only when at least two of its alternatives are empty; a
                // single empty alternative leaves prod unchanged.
                if (empty) nb++;
                empty = true;
                if (c == '}') {
                    inGroup = false;
                    // Negated groups are not counted.
                    if (!neg && nb >= 2) prod = Math.min(Integer.MAX_VALUE, prod * nb);
                }
            } else if (c != '*') {
                empty = false;
            }
        }
        return (int) prod;
    }

    /**
     * Unlike compileGlob, this has no length check of its own, because matchAddress rejects long
     * strings before calling it. A compile failure is logged and cached as INVALID.
     */
    private Pattern pattern(String glob) {
        Pattern p = patterns.get(glob);
        if (p != null) return p;
        try {
            p = compile(glob);
        } catch (Throwable t) {
            p = INVALID;
            logOnce(t);
        }
        patterns.put(glob, p);
        return p;
    }

    /**
     * The flag is static and never reset in this class, so it is shared by every instance.
     */
    private static void skipOnce() {
        if (!skipLogged) {
            skipLogged = true;
            CreateTickController.LOGGER.info("[CTC] Logistics view: an address pattern exceeded the matcher's step limit; that pair is shown as not checked (logged once)");
        }
    }

    private static volatile boolean failureLogged = false;

    private static volatile boolean skipLogged = false;

    private static void logOnce(Throwable t) {
        if (!failureLogged) {
            failureLogged = true;
            CreateTickController.LOGGER.warn("[CTC] Logistics view: Create address matcher failed on one filter (counted as no match; logged once): {}", t.toString());
        }
    }

    private static final Byte B_NO = (byte) 0, B_YES = (byte) 1, B_SKIP = (byte) 2;
}
