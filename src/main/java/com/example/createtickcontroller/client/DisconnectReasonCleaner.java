/*
 * Turns a disconnect reason into something readable. clean() renders the reason to text first. If
 * looksLikeWebPage finds HTML markup or at least three CSS-like rules, webErrorMessage swaps in a
 * translatable message that carries the page title when the title is short enough. Other text
 * longer than MAX_CHARS is cut and marked. The whole path is skipped, and the reason returned
 * unchanged, when the system property turns it off or ExactOptimizations.clientDisabled is set.
 */
package com.example.createtickcontroller.client;

import com.example.createtickcontroller.config.ExactOptimizations;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Replaces web-page disconnect reasons with a short client-localized message and truncates other
 * oversized reasons.
 */
public final class DisconnectReasonCleaner {

    /**
     * Read once at class load; any value other than "false" (ignoring case), including an absent
     * property, leaves the cleaner on.
     */
    private static final boolean ENABLED = !"false".equalsIgnoreCase(
            System.getProperty("ctc.disconnectScreenFix", "true"));
    private static final int MAX_CHARS = 900;
    private static final String LOGIN_FAILED_KEY = "disconnect.loginFailedInfo";

    /**
     * Captures 1 to 200 non-'<' characters between title tags, so a title holding other tags or
     * longer text does not match.
     */
    private static final Pattern TITLE =
            Pattern.compile("<title[^>]*>([^<]{1,200})</title>", Pattern.CASE_INSENSITIVE);
    /**
     * Matches one brace block without nested braces that holds a colon followed later by a
     * semicolon, such as "{color:red;}".
     */
    private static final Pattern CSS_RULE = Pattern.compile("\\{[^{}]*:[^{}]*;[^{}]*\\}");

    private DisconnectReasonCleaner() {
    }

    public static boolean enabled() {
        return ENABLED && !ExactOptimizations.clientDisabled;
    }

    public static Component clean(Component reason) {
        if (!enabled() || reason == null) {
            return reason;
        }

        String text;
        // If getString throws, the original reason is returned untouched.
        try {
            text = reason.getString();
        } catch (RuntimeException ignored) {
            return reason;
        }

        if (looksLikeWebPage(text)) {
            Component msg = webErrorMessage(text);
            // keep vanilla's login-failed prefix, but never append the raw page body to it
            if (reason.getContents() instanceof TranslatableContents tc && LOGIN_FAILED_KEY.equals(tc.getKey())) {
                return Component.translatable(LOGIN_FAILED_KEY, msg);
            }
            return msg;
        }
        // Example: a 1000-character reason keeps its first 900 characters with trailing whitespace
        // stripped, then " [...]", in the original style.
        if (text.length() > MAX_CHARS) {
            return Component.literal(text.substring(0, MAX_CHARS).stripTrailing() + " [...]")
                    .withStyle(reason.getStyle());
        }
        return reason;
    }

    /** True when the text looks like an HTML document or contains several CSS rules. */
    static boolean looksLikeWebPage(String text) {
        // Texts shorter than 80 characters are never treated as web pages.
        if (text.length() < 80) {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.contains("<html") || lower.contains("<!doctype")
                || lower.contains("</body>") || lower.contains("</head>")
                || lower.contains("<style")) {
            return true;
        }
        Matcher m = CSS_RULE.matcher(text);
        int rules = 0;
        while (m.find()) {
            // In long text, "a{x:1;}b{y:2;}c{z:3;}" returns true on the third find.
            if (++rules >= 3) {
                return true;
            }
        }
        return false;
    }

    private static Component webErrorMessage(String page) {
        Matcher m = TITLE.matcher(page);
        if (m.find()) {
            // Whitespace runs collapse to one space; a title left empty or longer than 120
            // characters falls back to the untitled message.
            String title = m.group(1).replaceAll("\\s+", " ").strip();
            if (!title.isEmpty() && title.length() <= 120) {
                return Component.translatable(
                        "createtickcontroller.disconnect.web_error_titled", title);
            }
        }
        return Component.translatable("createtickcontroller.disconnect.web_error");
    }
}
