/*
 * Each of the four statue optimisations is on only when its public config flag and its
 * JVM-property default are both true. The properties are read once at class load, and
 * ctc.statues=false forces every default off. The state methods report which of the two settings
 * turned a switch off.
 */
package com.example.createtickcontroller.client.statue;

/** Statue rendering switches, each settable by config and by JVM property. */
public final class StatueSwitches {
    public static boolean bodyPartsCache = true;
    public static boolean skinCache = true;
    public static boolean nameCache = true;
    /** Replays recorded vertices instead of re-running the renderer. */
    public static boolean bodyReplay = true;

    // Resolved once; the default path never reads one per frame.
    private static boolean on(String key) {
        // Any value but "false" in any case, including an unset property, counts as on.
        return !"false".equalsIgnoreCase(System.getProperty(key, "true"));
    }

    /**
     * When this is false, all four defaults below are false regardless of their own properties.
     */
    private static final boolean ALL = on("ctc.statues");
    private static final boolean D_BODY_PARTS = ALL && on("ctc.statueBodyPartsCache");
    private static final boolean D_SKIN = ALL && on("ctc.statueSkinCache");
    private static final boolean D_NAME = ALL && on("ctc.statueNameCache");
    private static final boolean D_REPLAY = ALL && on("ctc.statueBodyReplay");

    private StatueSwitches() {
    }

    public static boolean bodyParts() {
        return bodyPartsCache && D_BODY_PARTS;
    }

    public static boolean skin() {
        return skinCache && D_SKIN;
    }

    public static boolean name() {
        return nameCache && D_NAME;
    }

    public static boolean replay() {
        return bodyReplay && D_REPLAY;
    }

    /** Describes a switch's state and which setting turned it off. */
    static String describe(boolean config, boolean jvm, String property) {
        // The JVM setting is checked first, so with -Dctc.statues=false a switch reads "off
        // (-Dctc.statues=false)" even if its config flag is also off.
        if (!jvm) return "off (-D" + property + "=false)";
        return config ? "on" : "off (config)";
    }

    static String bodyPartsState() {
        return describe(bodyPartsCache, D_BODY_PARTS, ALL ? "ctc.statueBodyPartsCache" : "ctc.statues");
    }

    static String skinState() {
        return describe(skinCache, D_SKIN, ALL ? "ctc.statueSkinCache" : "ctc.statues");
    }

    static String nameState() {
        return describe(nameCache, D_NAME, ALL ? "ctc.statueNameCache" : "ctc.statues");
    }

    static String replayState() {
        return describe(bodyReplay, D_REPLAY, ALL ? "ctc.statueBodyReplay" : "ctc.statues");
    }
}
