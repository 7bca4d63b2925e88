/*
 * Cross-checks both mixin JSON configs against the source tree. Each config must be named in
 * neoforge.mods.toml and must use CtcMixinPlugin and JAVA_21. Every listed name must be a loadable
 * class, with client classes exactly those under mixin.client. The sorted list of names must then
 * equal the .java files under the mixin folders, so an unlisted, duplicated or stale entry fails.
 */
package com.example.createtickcontroller.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class MixinConfigsTest {
    /**
     * The path is relative to the working directory, so the test must run from the project root.
     */
    private static final Path SRC = Path.of("src/main/java/com/example/createtickcontroller");

    @Test
    void everyMixinClassIsListedOnceAndEveryListedNameIsAClass() throws Exception {
        String mods = new String(getClass().getResourceAsStream("/META-INF/neoforge.mods.toml").readAllBytes(),
                StandardCharsets.UTF_8);
        List<String> listed = new ArrayList<>();
        for (String name : List.of("createtickcontroller.mixins.json", "createtickcontroller.mixindiag.mixins.json")) {
            assertTrue(mods.contains("config = \"" + name + "\""), name);
            JsonObject cfg;
            try (var in = new InputStreamReader(getClass().getResourceAsStream("/" + name), StandardCharsets.UTF_8)) {
                cfg = JsonParser.parseReader(in).getAsJsonObject();
            }
            assertEquals("com.example.createtickcontroller.CtcMixinPlugin", cfg.get("plugin").getAsString());
            assertEquals("JAVA_21", cfg.get("compatibilityLevel").getAsString());
            String pkg = cfg.get("package").getAsString();
            for (String side : List.of("mixins", "client")) {
                if (!cfg.has(side)) continue;
                for (var e : cfg.getAsJsonArray(side)) {
                    String cls = pkg + "." + e.getAsString();
                    // Passing false loads the class without initializing it, so a listed name with
                    // no class throws ClassNotFoundException without running any mixin's static
                    // code.
                    Class.forName(cls, false, getClass().getClassLoader());
                    assertEquals("client".equals(side), cls.contains(".mixin.client."), cls);
                    listed.add(cls);
                }
            }
        }
        List<String> inTree;
        try (Stream<Path> files = Files.walk(SRC)) {
            inTree = files.filter(p -> p.toString().endsWith(".java"))
                    .filter(p -> SRC.relativize(p).toString().startsWith("mixin"))
                    .map(p -> "com.example.createtickcontroller." + SRC.relativize(p).toString()
                            .replace('/', '.').replaceAll("\\.java$", ""))
                    .sorted().toList();
        }
        assertEquals(inTree, listed.stream().sorted().toList());
    }
}
