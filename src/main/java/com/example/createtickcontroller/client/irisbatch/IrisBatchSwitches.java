package com.example.createtickcontroller.client.irisbatch;

// runtime switches for the iris batching features
public final class IrisBatchSwitches {
    private IrisBatchSwitches() {
    }

    public static volatile boolean sameTypeFastPath = true;
    public static volatile boolean fastQuadSort = true;
    public static volatile boolean stateTransitions = true;

    // system properties; each must read "ok" for its feature to run
    public static final String FAST_PATH_PROPERTY = "createtickcontroller.irisbatch.fastPath";
    public static final String HOLDER_PROPERTY = "createtickcontroller.irisbatch.holder";
    public static final String SORT_PROPERTY = "createtickcontroller.irisbatch.sort";
    public static final String TRANSITIONS_PROPERTY = "createtickcontroller.irisbatch.transitions";
    /** getBuffer check, needed by the same-type fast path */
    public static final String SBB_PROPERTY = "createtickcontroller.irisbatch.sbbGetBuffer";

    // 0 = not yet read, -1 = off, 1 = ready
    private static int fastPathReady;
    private static int sortReady;
    private static int transitionsReady;

    // 1 only if every property reads "ok", else -1
    private static int read(String... properties) {
        // A missing property fails the same way as a wrong value.
        for (String p : properties) {
            if (!"ok".equals(System.getProperty(p))) return -1;
        }
        return 1;
    }

    /** true once all three fast-path checks read ok */
    public static boolean fastPathReady() {
        int r = fastPathReady;
        if (r == 0) {
            fastPathReady = r = read(FAST_PATH_PROPERTY, HOLDER_PROPERTY, SBB_PROPERTY);
        }
        return r > 0;
    }

    public static boolean sortReady() {
        int r = sortReady;
        if (r == 0) sortReady = r = read(SORT_PROPERTY);
        return r > 0;
    }

    /** true once the transitions check reads ok */
    public static boolean transitionsReady() {
        int r = transitionsReady;
        if (r == 0) transitionsReady = r = read(TRANSITIONS_PROPERTY);
        return r > 0;
    }

    public static String describe() {
        return "irisBatch: sameTypeFastPath=" + sameTypeFastPath
                + state(FAST_PATH_PROPERTY, HOLDER_PROPERTY, SBB_PROPERTY)
                + ", fastQuadSort=" + fastQuadSort + state(SORT_PROPERTY)
                + (IrisQuadSort.disabledReason() != null ? " [" + IrisQuadSort.disabledReason() + "]" : "")
                + ", stateTransitions=" + stateTransitions + state(TRANSITIONS_PROPERTY);
    }

    /**
     * For example, values ok, unset and ok give " (ok/pending/off/ok)".
     */
    private static String state(String... properties) {
        StringBuilder sb = new StringBuilder(" (");
        for (int i = 0; i < properties.length; i++) {
            String v = System.getProperty(properties[i]);
            sb.append(i == 0 ? "" : "/").append(v == null ? "pending/off" : v);
        }
        return sb.append(')').toString();
    }
}
