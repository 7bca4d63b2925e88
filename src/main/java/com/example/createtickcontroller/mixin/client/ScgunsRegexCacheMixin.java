package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * SCGUNS calls String.matches(regex) in its recursive per-part render traversal, recompiling the
 * Pattern every call. Cache compiled Patterns: String.matches(regex) ≡
 * Pattern.compile(regex).matcher(input).matches(), identical semantics, just hoisted — falls back
 * to raw input.matches when the config switch is off.
 *
 * <p>Pseudo-mixin: SCGUNS is optional, the mixin is not applied when absent; require=0 tolerates an
 * upstream rewrite dropping the String.matches INVOKE.
 */
@Pseudo
@Mixin(targets = "top.ribs.scguns.client.render.gun.animated.AnimatedGunRenderer", remap = false)
public abstract class ScgunsRegexCacheMixin {

    /**
     * Keyed by regex string and never evicted, so it grows with the number of distinct regexes
     * seen. It is shared across render threads.
     */
    @Unique
    private static final Map<String, Pattern> createTickController$patterns =
            new ConcurrentHashMap<>();

    @Redirect(method = {"renderRecursively", "checkAndHandleAnimations"},
            at = @At(value = "INVOKE", target = "Ljava/lang/String;matches(Ljava/lang/String;)Z"),
            require = 0)
    private boolean createTickController$cachedMatches(String input, String regex) {
        if (!TickControllerClientConfig.thirdPartyTickFixes) return input.matches(regex);
        // computeIfAbsent compiles each regex once. An invalid regex throws PatternSyntaxException
        // just as String.matches would, and no entry is stored for it.
        return createTickController$patterns.computeIfAbsent(regex, Pattern::compile)
                .matcher(input).matches();
    }
}
