// Stand-in for Mojang's brigadier's Suggestion: one completion text and where it starts in the input.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    public int getStart() {
        return start;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // Only the text, where brigadier's Suggestion prints its range and tooltip as well.
        return text;
    }
}
