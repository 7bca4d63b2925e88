// Stand-in for Mojang's brigadier's Suggestions: the completions offered for a command line.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = suggestions;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** Merges several results: one entry per text, sorted case-insensitively. */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        // Drops duplicates by text alone and keeps the first, where brigadier compares whole
        // suggestions and widens them to one shared range; command is ignored here.
        for (Suggestions s : input) for (Suggestion one : s.getList()) byText.putIfAbsent(one.getText(), one);
        List<Suggestion> list = new ArrayList<>(byText.values());
        list.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(list);
    }

    @Override
    public String toString() {
        return suggestions.toString();
    }
}
